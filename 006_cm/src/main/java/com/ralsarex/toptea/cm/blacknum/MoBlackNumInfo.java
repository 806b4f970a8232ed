package com.ralsarex.toptea.cm.blacknum;

import java.io.Serializable;

/**
 * 监控点黑号码实体类
 */
public class MoBlackNumInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 8922498806472321449L;

    /** 监控点路径 */
    private String path;
    /** 路径名称 */
    private String pathName;
    /** 是否监控 */
    private String isUsed;
    /** 子节点层次 */
    private String childLen;
    /** 责任人 */
    private String responsible;
    /** 责任人名称 */
    private String responsibleName;

    /**
     * @return path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path 要设置的 path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return isUsed
     */
    public String getIsUsed() {
        // Only "1" enables incident raising in addMoByBlackNum. Newly added points are stored with
        // "0".
        return isUsed;
    }

    /**
     * @param isUsed 要设置的 isUsed
     */
    public void setIsUsed(String isUsed) {
        this.isUsed = isUsed;
    }

    /**
     * @return responsible
     */
    public String getResponsible() {
        return responsible;
    }

    /**
     * @param responsible 要设置的 responsible
     */
    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    /**
     * @return childLen
     */
    public String getChildLen() {
        // This is held as text, but addMoByBlackNum parses it with Integer.valueOf, so it must be
        // a decimal number whenever isUsed is "1".
        return childLen;
    }

    /**
     * @param childLen 要设置的 childLen
     */
    public void setChildLen(String childLen) {
        this.childLen = childLen;
    }

    /**
     * @return pathName
     */
    public String getPathName() {
        return pathName;
    }

    /**
     * @param pathName 要设置的 pathName
     */
    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    /**
     * @return responsibleName
     */
    public String getResponsibleName() {
        return responsibleName;
    }

    /**
     * @param responsibleName 要设置的 responsibleName
     */
    public void setResponsibleName(String responsibleName) {
        this.responsibleName = responsibleName;
    }

}
