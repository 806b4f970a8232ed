/*
 * Declares a user with id, mail, mobile, name, password and effective date, each readable and
 * settable, plus a link to its OrganizationDomain. It extends raw Comparable, so users can be
 * sorted.
 */
package com.ralsarex.toptea.auc;

import java.util.Date;

public interface User extends Comparable
{
    String getId();
    
    String getMail();
    
    String getMobile();
    
    String getName();
    
    String getPassword();
    
    void setId(final String id);
    
    void setMail(final String mail);
    
    void setMobile(final String mobile);
    
    void setName(final String name);
    
    void setPassword(final String password);
    
    void setOrganizationDomain(final OrganizationDomain domain);
    
    OrganizationDomain getOrganizationDomain();
    
    Date getEffectiveDate();
    
    void setEffectiveDate(final Date effectiveDate);
}
