/*
 * Models an application of one of two kinds. The fixed common fields sit in typed members, and the
 * kind-specific fields sit by name in a map. Subclasses supply the kind code and the name lists
 * for all fields and for extra fields. The generic getAttribute and setAttribute send each name
 * either to a typed member or to the map. isAttribute and getAttributeNames sort names into
 * common, extra, filled or empty using those lists. Static helpers dispatch on a kind code to the
 * two subclasses, and any other code gets null or an empty string.
 */
package com.ralsarex.toptea.swp.apply;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses implement getType, AllAttributes and OtherAttributes. The name lookups below call the
 * two list methods again on every loop step rather than caching the result.
 */
public abstract class Apply {
    
    /**
     * Kind codes. createApply and every static lookup below compare against these with equals, so
     * an unknown or null code falls through to the default result.
     */
    public final static String TYPE_BOSS_ACCOUNT = "bossact";
    
    /**
     * Display caption that getTypeCaption returns for the matching kind code.
     */
    public final static String TYPE_CAPTION_BOSS_ACCOUNT = "信息技术系统应用帐号";
    
    public final static String TYPE_BOSS_ROLE = "bossrole";
    
    public final static String TYPE_CAPTION_BOSS_ROLE = "信息技术系统应用角色";
    
    /**
     * Status codes: 2 while the application is being edited, 1 after approval and 0 after
     * rejection. Each code has a caption constant beside it.
     */
    public static final int STATUS_EDIT = 2;
    
    public static final String STATUS_CAPTION_EDIT = "编写中";
    
    public static final int STATUS_AUDIT_SUCCESS = 1;
    
    public static final String STATUS_CAPTION_AUDIT_SUCCESS = "申请成功";
    
    public static final int STATUS_AUDIT_FAIL = 0;
    
    public static final String STATUS_CAPTION_AUDIT_FAIL = "审核不通过";
    
    /**
     * Selectors for isAttribute and getAttributeNames: all known names, names with a filled value,
     * names with an empty value, common names, extra names, and the names last passed to
     * setSubmitAttributes.
     */
    public static final int ATTR_TYPE_ALL = 0;
    
    public static final int ATTR_TYPE_NOTNULL = 1;
    
    public static final int ATTR_TYPE_NULL = 2;
    
    public static final int ATTR_TYPE_BASIC = 3;
    
    public static final int ATTR_TYPE_OTHER = 4;
    
    public static final int ATTR_TYPE_SUBMIT = 5;
    
    //  基本字段
    private static String[] BASIC = {"proposer", "status", 
        "applyDate", "closeDate", "type", "action", "nextAuditor", "aim"};
    
    /**
     * id is not in the common name list, so isAttribute does not count it unless a subclass lists
     * it. getAttribute and setAttribute still handle it by name.
     */
    protected String id;
    
    protected String proposer;
    
    /**
     * Holds one of the STATUS_ codes. setAttribute changes it only when given an Integer.
     */
    protected int status;
    
    private Date applyDate;
    
    private Date closeDate;
    
    protected int action;
    
    protected String nextAuditor;
    
    protected String aim;
    
    /**
     * Values of the extra fields, keyed by name. setAttribute stores only names found in
     * OtherAttributes, and getAttribute reads them back from here.
     */
    protected Map attrs = new HashMap();
    
    protected abstract String[] AllAttributes();

    /**
     * isAttribute and getAttributeNames both go through this method, so a subclass that overrides
     * it changes which names count as common.
     */
    protected String[] BasicAttributes() {
        return BASIC;
    }

    // 除了基本字段之外的字段
    protected abstract String[] OtherAttributes();
    
    //  审核备註
    protected Map audits = null;
    
    //  申请明细
    protected Map items = null;
    
    //  提交的字段
    protected String[] submitAttributes = null;
    
    //  新增附件
    protected List addAttach = null;
    
    //  删除附件 记录附件名字
    protected String[] deleteAttach = null;
    
    /**
     * Decides whether name belongs to the category attrType. For any selector other than
     * ATTR_TYPE_ALL, the name must first be a common or extra name, so an unknown name is false
     * for every selector. The filled and empty selectors then test the current value through
     * getAttribute and isNotNull. ATTR_TYPE_SUBMIT and unknown selectors end as false.
     */
    public boolean isAttribute(String name, int attrType) {
        
        //  如果既不是基本字段也不是其他字段
        if (attrType != ATTR_TYPE_ALL && !isAttribute(name, ATTR_TYPE_ALL))
            return false;   
        
        if (ATTR_TYPE_BASIC == attrType || attrType == ATTR_TYPE_ALL || ATTR_TYPE_OTHER == attrType) {
            
            //  name为基本字段的一个
            if (ATTR_TYPE_BASIC == attrType || attrType == ATTR_TYPE_ALL) {
                for (int i = 0; i < BasicAttributes().length; i++) {
                    if (BasicAttributes()[i].equals(name))
                        return true;
                }
            } 
            
            //  name为其他字段的一个
            if (ATTR_TYPE_OTHER == attrType || attrType == ATTR_TYPE_ALL) {
                for (int i = 0; i < OtherAttributes().length; i++) {
                    if (OtherAttributes()[i].equals(name))
                        return true;
                }
            }
        }
        
        //  name的值是否存在
        if (ATTR_TYPE_NOTNULL == attrType && isNotNull(getAttribute(name)))
            return true;
        
        //  name的值是否为空
        if (ATTR_TYPE_NULL == attrType && !isNotNull(getAttribute(name)))
            return true;
        
        return false;
    }
    
    /**
     * Common fields come from typed members, with ints boxed as Integer and "type" taken from
     * getType. Extra fields come from the map. Any other name gives null, and so does an extra
     * field that was never set.
     */
    public Object getAttribute(String name) {
        if ("id".equals(name))
            return id;
        
        else if ("action".equals(name))
            return new Integer(action);
        
        else if ("status".equals(name))
            return new Integer(status);
        
        else if ("type".equals(name))
            return getType();
        
        else if ("proposer".equals(name))
            return proposer;
        
        else if ("applyDate".equals(name))
            return applyDate;
        
        else if ("closeDate".equals(name))
            return closeDate;
        
        else if ("nextAuditor".equals(name))
            return nextAuditor;
        
        else if ("aim".equals(name))
            return aim;
        
        else if (isAttribute(name, ATTR_TYPE_OTHER)) 
            return attrs.get(name);
        
        return null;
    }
    
    /**
     * The common, extra and all selectors return the arrays from the list methods directly. For
     * the filled and empty selectors, it builds a new array from AllAttributes, keeping list order
     * and dropping names that isAttribute rejects. The submit selector returns the stored array,
     * which is null until setSubmitAttributes has been called. Other selectors give an empty
     * array.
     */
    public String[] getAttributeNames(int attrType) {
        if (ATTR_TYPE_BASIC == attrType) {
            return BasicAttributes(); 
        } if (ATTR_TYPE_OTHER == attrType) {
            return OtherAttributes();
        }  else if (attrType == ATTR_TYPE_ALL) {
            return AllAttributes();
        } else if (ATTR_TYPE_NULL == attrType || ATTR_TYPE_NOTNULL == attrType) {
            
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
     * Emptiness rule used by the filled and empty selectors. Null, an Integer equal to -1, an
     * empty String and a value of any other type count as empty. Any other Integer, a non-empty
     * String and any Date count as filled.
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
    
    /**
     * Sets a field by name from a loosely typed value. A null value is ignored, so this method
     * cannot clear a field. "type" cannot be set because it comes from getType. Each name check
     * runs on its own, so a name that is both common and listed in OtherAttributes would update
     * both places.
     */
    public void setAttribute(String name, Object value) {
        
        if (value == null)
            return;
        
        if ("id".equals(name))
            id = value.toString();
        
        if ("action".equals(name)) {
            // A non-Integer value, such as the text "1", leaves action unchanged and raises no
            // error.
            if (value instanceof Integer) {
                action = ((Integer)value).intValue();
            }
        }
        
        if ("status".equals(name)) {
            if (value instanceof Integer) {
                status = ((Integer)value).intValue();
            }
        }
        
        if ("proposer".equals(name))
            proposer = value.toString();
        
        if ("applyDate".equals(name)) {
            // A String is parsed by parseDate, a Date is stored as it is, and any other type is
            // ignored. A String that fails to parse sets the field to null.
            if (value.getClass().equals(String.class)) {
                applyDate = parseDate((String)value);
            } if (value instanceof Date) {
                applyDate = (Date) value;
            }
        }
        
        if ("closeDate".equals(name)) {
            // Same handling as applyDate: parse a String, store a Date, ignore other types.
            if (value.getClass().equals(String.class)) {
                closeDate = parseDate((String)value);
            } if (value instanceof Date) {
                closeDate = (Date) value;
            }
        }
        
        if ("nextAuditor".equals(name))
            nextAuditor = value.toString();
        
        if ("aim".equals(name))
            aim = value.toString();
        
        // Stores only names listed by OtherAttributes. A name that matches none of the checks
        // above is dropped without error.
        if (isAttribute(name, ATTR_TYPE_OTHER)) 
            attrs.put(name, value);
    }
    
    /**
     * The array is kept as given and returned by getAttributeNames for ATTR_TYPE_SUBMIT.
     */
    public void setSubmitAttributes(String[] submitAttributes) {
        this.submitAttributes = submitAttributes;
    }
    
    /**
     * Picks the pattern by length: exactly 10 characters uses the day-only pattern, and any other
     * length uses the pattern with time of day. On a ParseException it prints the stack trace and
     * returns null instead of throwing.
     */
    private Date parseDate(String value) {
        
        SimpleDateFormat sdf = new SimpleDateFormat();
        
        if (value.length() == 10)
            sdf.applyPattern("yyyy-MM-dd");
        else
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        
        try {
            return sdf.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns a new empty instance for a known kind code, and null for any other code, including
     * null.
     */
    public static Apply createApply(String type) {
        
        if (TYPE_BOSS_ACCOUNT.equals(type))
            return new BossAccountApply();
        else if (TYPE_BOSS_ROLE.equals(type))
            return new BossRoleApply();
        else
            return null;
    }
    
    /**
     * Gives the subclass's full name list, or null for an unknown kind. ApplyPrivilege treats that
     * null as no access for every field.
     */
    public static String[] getAllAttributeNames(String type) {
        
        if (TYPE_BOSS_ACCOUNT.equals(type)) {
            return BossAccountApply.getAllAttributeNames();
        } else if (TYPE_BOSS_ROLE.equals(type)) {
            return BossRoleApply.getAllAttributeNames();
        } else {
            return null;
        }
        
    }
    
    public static int[] getAllActions(String type) {
        
        if (TYPE_BOSS_ACCOUNT.equals(type)) {
            return BossAccountApply.getAllAction();
        } else if (TYPE_BOSS_ROLE.equals(type)) { 
            return BossRoleApply.getAllAction();
        }
        
        return null;
        
    }
    
    /**
     * Unknown kinds give an empty caption rather than null, unlike the array lookups here, which
     * give null.
     */
    public static String getActionCaption(String type, int action) {
        
        if (TYPE_BOSS_ACCOUNT.equals(type)) {
            return BossAccountApply.getActionCaption(action);
        } else if (TYPE_BOSS_ROLE.equals(type)) { 
            return BossRoleApply.getActionCaption(action);
        }
        
        return "";
        
    }
    
    public static int[] getAuditStatus(String type) {
        
        if (TYPE_BOSS_ACCOUNT.equals(type)) {
            return BossAccountApply.getAuditStatus();
        } else if (TYPE_BOSS_ROLE.equals(type)) {
            return BossRoleApply.getAuditStatus();
        }
        
        return null;
        
    }
    
    public static int[] getAllStatus(String type) {
        if (TYPE_BOSS_ACCOUNT.equals(type)) {
            return BossAccountApply.getAllStatus();
        } else if (TYPE_BOSS_ROLE.equals(type)) {
            return BossRoleApply.getAllStatus();
        }
        
        return null;
        
    }
    
    public static String getStatusCaption(String type, int status) {
        
        if (TYPE_BOSS_ACCOUNT.equals(type)) {
            return BossAccountApply.getStatusCaption(status);
        } else if (TYPE_BOSS_ROLE.equals(type)) {
            return BossRoleApply.getStatusCaption(status);
        }
        
        return "";
        
    }
    
    /**
     * Returns a new array on each call, with TYPE_BOSS_ACCOUNT first and TYPE_BOSS_ROLE second.
     */
    public static String[] getAllType() {
        
        return new String[]{TYPE_BOSS_ACCOUNT, TYPE_BOSS_ROLE};
    }
    
    public static String getTypeCaption(String type) {
        if (TYPE_BOSS_ACCOUNT.equals(type)) {
            
            return TYPE_CAPTION_BOSS_ACCOUNT;
        } else if (TYPE_BOSS_ROLE.equals(type)) {
            
            return TYPE_CAPTION_BOSS_ROLE;
        }
        
        return "";
    }
    
    /**
     * Kind code of the concrete subclass. getAttribute returns it for the name "type".
     */
    public abstract String getType();
    
    /**
     * @return Returns the addAttach.
     */
    public List getAddAttach() {
        return addAttach;
    }
    /**
     * @param addAttach The addAttach to set.
     */
    public void setAddAttach(List addAttach) {
        this.addAttach = addAttach;
    }
    /**
     * @return Returns the deleteAttach.
     */
    public String[] getDeleteAttach() {
        return deleteAttach;
    }
    /**
     * @param deleteAttach The deleteAttach to set.
     */
    public void setDeleteAttach(String[] deleteAttach) {
        this.deleteAttach = deleteAttach;
    }
    /**
     * @return Returns the action.
     */
    public int getAction() {
        return action;
    }
    /**
     * @param action The action to set.
     */
    public void setAction(int action) {
        // The typed setters store the value directly, without the null skipping and Integer check
        // that setAttribute applies.
        this.action = action;
    }
    /**
     * @return Returns the applyDate.
     */
    public Date getApplyDate() {
        return applyDate;
    }
    /**
     * @param applyDate The applyDate to set.
     */
    public void setApplyDate(Date applyDate) {
        // Unlike setAttribute, this accepts null and does no String parsing.
        this.applyDate = applyDate;
    }
    /**
     * @return Returns the closeDate.
     */
    public Date getCloseDate() {
        return closeDate;
    }
    /**
     * @param closeDate The closeDate to set.
     */
    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }
    /**
     * @return Returns the id.
     */
    public String getId() {
        return id;
    }
    /**
     * @param id The id to set.
     */
    public void setId(String id) {
        this.id = id;
    }
    /**
     * @return Returns the nextAuditor.
     */
    public String getNextAuditor() {
        return nextAuditor;
    }
    /**
     * @param nextAuditor The nextAuditor to set.
     */
    public void setNextAuditor(String nextAuditor) {
        this.nextAuditor = nextAuditor;
    }
    /**
     * @return Returns the proposer.
     */
    public String getProposer() {
        return proposer;
    }
    /**
     * @param proposer The proposer to set.
     */
    public void setProposer(String proposer) {
        this.proposer = proposer;
    }
    /**
     * @return Returns the status.
     */
    public int getStatus() {
        return status;
    }
    /**
     * @param status The status to set.
     */
    public void setStatus(int status) {
        this.status = status;
    }
    /**
     * @return Returns the aim.
     */
    public String getAim() {
        return aim;
    }
    /**
     * @param aim The aim to set.
     */
    public void setAim(String aim) {
        this.aim = aim;
    }
    /**
     * @return Returns the audits.
     */
    public Map getAudits() {
        return audits;
    }
    /**
     * @param audits The audits to set.
     */
    public void setAudits(Map audits) {
        this.audits = audits;
    }
    /**
     * @return Returns the items.
     */
    public Map getItems() {
        // items stays null until set, and getAttribute never looks inside it.
        return items;
    }
    /**
     * @param items The items to set.
     */
    public void setItems(Map items) {
        this.items = items;
    }
}
