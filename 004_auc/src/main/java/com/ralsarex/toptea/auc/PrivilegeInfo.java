/*
 * Holds one privilege granted to a role within a named domain: an operations string and two string
 * lists, includes and excludes. Each list also has a single-string form. The get_..._str_ methods
 * escape each element with StringUtil and join the elements on ';', and the set_..._str_ methods
 * split and unescape in reverse.
 */
package com.ralsarex.toptea.auc;

import com.ralsarex.toptea.util.StringUtil;

public class PrivilegeInfo
{
    public String[] getExcludes() {
        return this.excludes;
    }
    
    public void setExcludes(final String[] excludes) {
        this.excludes = excludes;
    }
    
    public String[] getIncludes() {
        return this.includes;
    }
    
    public void setIncludes(final String[] includes) {
        this.includes = includes;
    }
    
    public String getDomainName() {
        return this.domainName;
    }
    
    public void setDomainName(final String domainName) {
        this.domainName = domainName;
    }
    
    public String getId() {
        return this.id;
    }
    
    public void setId(final String id) {
        this.id = id;
    }
    
    public String getOperations() {
        return this.operations;
    }
    
    public void setOperations(final String ops) {
        this.operations = ops;
    }
    
    public String getRoleId() {
        return this.roleId;
    }
    
    public void setRoleId(final String roleId) {
        this.roleId = roleId;
    }
    
    /**
     * A separator goes before every element but the first, so n elements yield n-1 separators and
     * an empty array yields an empty string. excludes must not be null here, or the loop throws
     * NullPointerException.
     */
    public String get_excludes_str_() {
        final StringBuffer out = new StringBuffer(256);
        for (int i = 0; i < this.excludes.length; ++i) {
            if (i != 0) {
                out.append(";");
            }
            out.append(StringUtil.escapeChar(this.excludes[i], PrivilegeInfo.ESC));
        }
        return out.toString();
    }
    
    public void set_excludes_str_(final String _excludes_str_) {
        // A null string leaves an empty array rather than null, which keeps get_excludes_str_
        // working.
        if (_excludes_str_ != null) {
            // Splits with splitIgnoreEscapeChar, then unescapes each piece in place, undoing
            // get_excludes_str_ in reverse order.
            this.excludes = StringUtil.splitIgnoreEscapeChar(_excludes_str_, ";");
            for (int i = 0; i < this.excludes.length; ++i) {
                this.excludes[i] = StringUtil.unescapeChar(this.excludes[i], PrivilegeInfo.ESC);
            }
        }
        else {
            this.excludes = new String[0];
        }
    }
    
    /**
     * Same join as get_excludes_str_, applied to includes.
     */
    public String get_includes_str_() {
        final StringBuffer out = new StringBuffer(256);
        for (int i = 0; i < this.includes.length; ++i) {
            if (i != 0) {
                out.append(";");
            }
            out.append(StringUtil.escapeChar(this.includes[i], PrivilegeInfo.ESC));
        }
        return out.toString();
    }
    
    public void set_includes_str_(final String _includes_str_) {
        if (_includes_str_ != null) {
            this.includes = StringUtil.splitIgnoreEscapeChar(_includes_str_, ";");
            for (int i = 0; i < this.includes.length; ++i) {
                this.includes[i] = StringUtil.unescapeChar(this.includes[i], PrivilegeInfo.ESC);
            }
        }
        else {
            this.includes = new String[0];
        }
    }
    
    @Override
    public String toString() {
        return this.domainName + " 操作:" + this.operations + " 允许:" + this.get_includes_str_() + " 禁止:" + this.get_excludes_str_();
    }
    
    /**
     * The escape argument passed to StringUtil is the same ';' used as the list separator.
     */
    private static String ESC = ";";
    private String id;
    private String roleId;
    private String domainName;
    private String[] includes;
    private String[] excludes;
    private String operations;
    
    /**
     * Both lists start empty, so the string getters and toString work on a fresh instance.
     */
    public PrivilegeInfo() {
        this.includes = new String[0];
        this.excludes = new String[0];
    }
}
