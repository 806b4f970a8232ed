/*
 * Base for detail lines attached to an application, each carrying its own id and the id of the
 * application it belongs to. Field values live in a name-keyed map. Unlike Apply, every name
 * counts as a field under ATTR_TYPE_ALL, so getAttribute and setAttribute accept any name. Static
 * helpers create a subclass or return its name list from a kind code.
 */
package com.ralsarex.toptea.swp.apply;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ApplyItem {
	/**
	 * Kind codes. "attachment" has a branch in createApplyItem but none in getAllAttributeNames,
	 * which therefore returns null for it.
	 */
	public static final String TYPE_BOSS_ACCOUNT = "bossact";
	public static final String TYPE_ATTACHMENT = "attachment";
    public static final String TYPE_BOSS_ROLE = "bossrole";
        
    /**
     * Selectors like those in Apply, but submit is 3 here rather than 5, and there are no common
     * or extra selectors.
     */
    public static final int ATTR_TYPE_ALL = 0;
    
    public static final int ATTR_TYPE_NOTNULL = 1;
    
    public static final int ATTR_TYPE_NULL = 2;
    
    public static final int ATTR_TYPE_SUBMIT = 3;
    
    protected String id;
    
    protected String applyId;
    
    protected Map attrs = new HashMap();
    
    protected String[] submitAttributes;
    
    public abstract String getType();
    
    /**
     * applyId and id come from their members. Any other name, listed or not, is read from the map
     * and gives null when unset.
     */
    public Object getAttribute(String name) {
        if ("applyId".equals(name))
            return applyId;
        
        else if ("id".equals(name))
            return id;
        
        else if (isAttribute(name, ATTR_TYPE_ALL)) 
            return attrs.get(name);
        
        return null;
        
    }
    
    /**
     * Returns true for every name under ATTR_TYPE_ALL without checking AllAttributes. The filled
     * and empty selectors test the current value, and any other selector is false.
     */
    public boolean isAttribute(String name, int attrType) {
        if (attrType == ATTR_TYPE_ALL)
            return true;
        
        if (ATTR_TYPE_NOTNULL == attrType && isNotNull(getAttribute(name)))
            return true;
        
        if (ATTR_TYPE_NULL == attrType && !isNotNull(getAttribute(name)))
            return true;
        
        return false;
        
    }
    
    protected abstract String[] AllAttributes();
    
    /**
     * The filled and empty selectors filter AllAttributes, in order, into a new array. The submit
     * selector returns the stored array, which is null until setSubmitAttributes runs. Unknown
     * selectors give an empty array.
     */
    public String[] getAttributeNames(int attrType) {
        if (attrType == ATTR_TYPE_ALL)
            return AllAttributes();
        
        else if (ATTR_TYPE_NULL == attrType || ATTR_TYPE_NOTNULL == attrType) {
            
            List list = new ArrayList();
            
            for (int i = 0; i < AllAttributes().length; i++) {
                if (isAttribute(AllAttributes()[i], attrType)) {
                    list.add(AllAttributes()[i]);
                }
            }
            
            String[] temp = new String[list.size()];
            
            list.toArray(temp);
            
            return temp;
            
        } else if (ATTR_TYPE_SUBMIT == attrType) {
            
            return submitAttributes;
            
        } else
            return new String[0];
    }
    
    /**
     * Same emptiness rule as Apply. Null, Integer -1, an empty String and other types are empty;
     * other Integers, non-empty Strings and Dates are filled.
     */
    private boolean isNotNull(Object value) {
        
        if (value == null)
            return false;
        
        if (value instanceof Integer && (((Integer)value).intValue() != -1)) {
            return true;
        }
        
        if (value.getClass().equals(String.class) && (value.toString().length() > 0)) {
            return true;
        }
        
        if (value instanceof Date)
            return true;
        
        return false;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getApplyId() {
        return applyId;
    }
    
    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }
    
    /**
     * Null values are ignored. isAttribute accepts every name under ATTR_TYPE_ALL, so every
     * non-null value is also stored in the map. That includes values for "id" and "applyId", which
     * are copied as text into their members as well.
     */
    public void setAttribute(String name, Object value) {
        
        if (value == null)
            return;
        
        if ("applyId".equals(name))
            applyId = value.toString();
        
        if ("id".equals(name))
            id = value.toString();
        
        if (isAttribute(name, ATTR_TYPE_ALL)) 
            attrs.put(name, value);
    }
    
    /**
     * Unknown codes, and "attachment", give null.
     */
    public static String[] getAllAttributeNames(String type) {
        if (TYPE_BOSS_ACCOUNT.equals(type))
            return BossAccountItem.getAllAttributeNames();

        else if (TYPE_BOSS_ROLE.equals(type))
            return BossRoleItem.getAllAttributeNames();

        else
            return null;
    }
    
    public void setSubmitAttributes(String[] submitAttributes) {
        this.submitAttributes = submitAttributes;
    }
        
    /**
     * Returns a new empty item of the matching subclass, or null for an unknown code.
     */
    public static ApplyItem createApplyItem(String type) {
        
        if (TYPE_BOSS_ACCOUNT.equals(type))
            return new BossAccountItem();
        else if (TYPE_BOSS_ROLE.equals(type))
            return new BossRoleItem();
        else if (TYPE_ATTACHMENT.equals(type))
            return new AttachmentItem();
        else
            return null;
    }
}
