/*
 * Mutable holder for one assessment table: its names, project name, enable and last flags, the
 * users and entries arrays, and an ib user id and type. The setters store the arrays as passed and
 * the getters return them as stored, so no copy is made. Changing an element through a caller's
 * reference changes this table too. toString builds a one-line summary that nests each
 * IBAssessUser and IBAssessEntry through their own toString.
 */
package com.ralsarex.toptea.swp.iba;

/**
 * 协同创建考评表
 * 
 */
public class IBAssessTable {
    private String id;
    private String tid;

    private String name;
    private String iBName;

    private String projectName;
    /**
     * May be null or empty, and toString handles both the same way.
     */
    private IBAssessUser[] users;
    private IBAssessEntry[] ibaes;
    private String ibUserId;
    private String ibType;

    private boolean enable;
    private boolean last;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getIBName() {
        return iBName;
    }

    public String getTid() {
        return tid;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isLast() {
        return last;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * Returns the stored array itself, so writes to its elements are visible through this table.
     */
    public IBAssessUser[] getUsers() {
        return users;
    }

    public IBAssessEntry[] getIbaes() {
        return ibaes;
    }

    public String getIbUserId() {
        return ibUserId;
    }

    public String getIbType() {
        return ibType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIBName(String iBName) {
        this.iBName = iBName;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setUsers(IBAssessUser[] users) {
        this.users = users;
    }

    public void setIbaes(IBAssessEntry[] ibaes) {
        this.ibaes = ibaes;
    }

    public void setIbUserId(String ibUserId) {
        this.ibUserId = ibUserId;
    }

    public void setIbType(String ibType) {
        this.ibType = ibType;
    }

    /**
     * A null or empty users or ibaes array is written as an empty list, e.g. "users=[],entry=[]".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The name field is printed under the label "caption". id, tid, projectName, last,
        // ibUserId and ibType are not printed at all.
        buffer.append("caption=").append(name);
        buffer.append(",ib=").append(iBName);
        buffer.append(",enable=").append(enable);
        buffer.append(",users=[");
        // The bracket is closed here for the empty case because the loop below then runs zero
        // times and never reaches its closing branch.
        if (users == null || users.length == 0) {
            buffer.append("]");
        }
        // Checking users for null inside the loop condition keeps users.length from being read on
        // a null array.
        for (int i = 0; users != null && i < users.length; i++) {
            buffer.append(users[i]);
            // Commas separate elements and the last element closes the list. Two users give
            // "users=[userId=a,manager=true,userId=b,manager=false]".
            if (i < users.length - 1) {
                buffer.append(",");
            } else {
                buffer.append("]");
            }
        }
        buffer.append(",entry=[");
        // Same null-or-empty handling as for users, yielding "entry=[]".
        if (ibaes == null || ibaes.length == 0) {
            buffer.append("]");
        }
        for (int i = 0; ibaes != null && i < ibaes.length; i++) {
            buffer.append(ibaes[i]);
            if (i < ibaes.length - 1) {
                buffer.append(",");
            } else {
                buffer.append("]");
            }
        }
        return buffer.toString();
    }

}
