/*
 * Answers per-field access questions for one application kind from two encoded strings. Each
 * string holds segments made of a type, a colon and digits, ended by a semicolon or the end of the
 * string. The digit at position i applies to the i-th name in that type's full attribute list. The
 * four query methods find the segment with getPlgStr and the names with getAllAttrs, and answer 0,
 * false or null when a step finds nothing. For the segment type "apply" the names depend on
 * applyType, so applyType must be set before the queries.
 */
package com.ralsarex.toptea.swp.apply;

import java.util.ArrayList;
import java.util.List;

public class ApplyPrivilege {
    public static final int OPERATION_ADD = 0;
    public static final int OPERATION_DELETE = 1;

    public static final int ACCESS_NO = 0; // 不可访问
    public static final int ACCESS_READONLY = 1; // 只读
    public static final int ACCESS_HIDDENANDSUBMIT = 2; // 隐藏可提交
    public static final int ACCESS_READANDSUBMIT = 3; // 显示并提交 
    public static final int ACCESS_WRITABLE = 4; // 可编辑
    public static final int ACCESS_SUBMIT = 5; // 可提交(隐藏可提交、显示并提交、可编辑)

    /**
     * ACCESSTYPE and ACCESSCAPTION are parallel: the caption at index i belongs to the code at
     * index i. ACCESS_SUBMIT is used only as a query argument and has no entry.
     */
    public static final int[] ACCESSTYPE = { ACCESS_NO, ACCESS_READONLY,ACCESS_HIDDENANDSUBMIT, ACCESS_READANDSUBMIT, ACCESS_WRITABLE };
    public static final String[] ACCESSCAPTION = { "不可访问", "只读", "隐藏可提交", "显示并提交", "可编辑" };

    private String applyType;

    /**
     * applyAction and applyStatus both stay at -1 until set.
     */
    private int applyAction = -1;

    private int applyStatus = -1;

    private String role;

    String privilege; // '角色特征值:apply:结果;basic1::

    String operation; // 此时的操作

    String nullable; // 角色特征值:apply:是否为空;basic1:

    /**
     * Returns the index of attr in attrs by exact match, or -1 when either is null or empty or
     * attr is absent. The index selects the matching digit in a segment.
     */
    private int getAttrPos(String attr, String[] attrs) {// 取得特征值的位置
        if (attr == null || attr.length() == 0 || attrs == null
                || attrs.length == 0)
            return -1;

        for (int i = 0; i < attrs.length; i++) {
            if (attr.equals(attrs[i]))
                return i;
        }
        return -1;
    }

    private String getAttrName(int pos, String[] attrs) {// 取得特征值的名称
        if (attrs == null && attrs.length == 0) {
            return null;
        }
        // A position past the end of the name list gives null, which lets
        // getAttributeNamesByAccess skip digits beyond the list.
        if (pos < 0 || pos >= attrs.length) {
            return null;
        }
        return attrs[pos];
    }

    /**
     * Finds the first place where type occurs in plg. It returns the text from the next colon
     * after that point up to the next semicolon, or to the end. Example: in
     * "apply:0134;bossact:21", "bossact" starts at 11, its colon is at 18 and no semicolon
     * follows, so the result is "21". "apply" gives "0134".
     */
    private String getPlgStr(String plg, String type) {// 取得该类型对应的特征串
        if (plg == null || plg.length() == 0 || type == null || type.length() == 0)
            return null;

        int pos = plg.indexOf(type); // 类型所在的位置
        if (pos == -1)
            return null;

        String result = plg.substring(plg.indexOf(":", pos) + 1,
                plg.indexOf(";", pos) != -1 ? plg.indexOf(";", pos)
                       : plg.length());
        return result;

    }

    /**
     * "apply" selects the application's own fields for applyType, and any other value is taken as
     * an item kind code. Unknown codes give null.
     */
    private String[] getAllAttrs(String type) {
        if (type == null || type.length() == 0) {
            return null;
        }
        
        String[] all = null;
        
        if (type.equals("apply")) {
            all = Apply.getAllAttributeNames(applyType);
        } else {
            all = com.ralsarex.toptea.swp.apply.ApplyItem.getAllAttributeNames(type);
        }
        
        return all;       
    }

    //  取得字段的访问类型
    public int getPrivilege(String type, String attr) {

        // Returns the access code digit for attr, or 0 for missing input, a missing segment, or an
        // unknown type or name. The segment needs a digit at the attribute's position: a shorter
        // segment or a non-digit character there throws. Digits above 4 are reduced to 0. Example:
        // with segment "0134", the third name gives 3, display and submit.
        int access = 0;
        if (type == null || type.length() == 0 || attr == null
                || attr.length() == 0)
            return 0;

        String plg = getPlgStr(privilege, type);
        if (plg == null || plg.length() == 0)
            return 0;

        String[] all = getAllAttrs(type);
        if (all == null || all.length == 0)
            return 0;

        int pos = getAttrPos(attr, all);
        if (pos == -1)
            return 0;

        access = Integer.parseInt(plg.charAt(pos) + "");
        
        if (access >= 0 && access <= 4)
            return access;
        else
            return 0;
    }

    //  是否支持该访问类型
    public boolean canAccess(String type, String attr, int access) {
        // Does the same lookup as getPrivilege, then an exact comparison, except that
        // ACCESS_SUBMIT matches any of codes 2, 3 and 4. Unlike getPrivilege, digits above 4 are
        // compared as they are.
        if (type == null || type.length() == 0 || attr == null
                || attr.length() == 0)
            return false;

        String plg = getPlgStr(privilege, type);
        if (plg == null || plg.length() == 0)
            return false;

        String[] all = getAllAttrs(type);
        if (all == null || all.length == 0)
            return false;

        int pos = getAttrPos(attr, all);
        if (pos == -1)
            return false;

        int tmp = Integer.parseInt(plg.charAt(pos) + "");

        if (access == ACCESS_SUBMIT) {
            if (tmp == ACCESS_HIDDENANDSUBMIT || tmp == ACCESS_READANDSUBMIT || tmp == ACCESS_WRITABLE)
                return true;
            else
                return false;
        }
        
        if (tmp == access)
            return true;
        else
            return false;
    }
    
    /**
     * Walks the digits of the segment, not the name list. It collects the name at each position
     * whose digit matches access, or any of 2, 3 and 4 for ACCESS_SUBMIT. Example: segment "0134"
     * with ACCESS_SUBMIT yields the third and fourth names. Digits past the end of the name list
     * are skipped, and every character must be a digit or parsing throws.
     */
    public String[] getAttributeNamesByAccess(String type, int access) {
        if (type == null || type.length() == 0)
            return null;

        String plg = getPlgStr(privilege, type);
        
        if (plg == null || plg.length() == 0)
            return null;

        String[] all = getAllAttrs(type);
        
        if (all == null || all.length == 0)
            return null;
        
        List list = new ArrayList();
        
        for (int i = 0; i < plg.length(); i++) {
            int tmp = Integer.parseInt(plg.charAt(i) + "");
            
            if (access == ACCESS_SUBMIT) {
                if (tmp == ACCESS_HIDDENANDSUBMIT || tmp == ACCESS_READANDSUBMIT || tmp == ACCESS_WRITABLE)
                    ;
                else
                    continue;
            } else if (tmp != access) continue;
            
            String attr = getAttrName(i, all);
            
            if ((attr != null) && (attr.length() > 0))
                list.add(attr);
        }
        
        String[] names = new String[list.size()];
        
        list.toArray(names);
        
        return names;
    }

    /**
     * Reads the nullable string instead. The field is required only when its digit is '1'; any
     * other character, or any failed lookup, gives false.
     */
    public boolean NotNull(String type, String attr) { // 该字段是否不可为空
        if (type == null || type.length() == 0 || attr == null
                || attr.length() == 0)
            return false;

        String plg = getPlgStr(nullable, type);
        if (plg == null || plg.length() == 0)
            return false;

        String[] all = getAllAttrs(type);
        if (all == null || all.length == 0)
            return false;

        int pos = getAttrPos(attr, all);
        if (pos == -1)
            return false;

        if (plg.charAt(pos) == '1')
            return true;
        else
            return false;
    }

    public int getApplyAction() {
        return applyAction;
    }

    public void setApplyAction(int applyAction) {
        this.applyAction = applyAction;
    }

    public int getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(int applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getApplyType() {
        return applyType;
    }

    public void setApplyType(String applyType) {
        this.applyType = applyType;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        // While privilege is null, getPlgStr returns null, so the access queries answer 0, false
        // or null.
        this.privilege = privilege;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getNullable() {
        return nullable;
    }

    public void setNullable(String nullable) {
        // While nullable is null, NotNull answers false for every field.
        this.nullable = nullable;
    }
}
