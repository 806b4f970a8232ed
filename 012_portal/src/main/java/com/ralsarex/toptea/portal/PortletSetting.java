package com.ralsarex.toptea.portal;

/**
 * 用户对一个portlet的设置：所在的列和列中的位置；列和位置为-1表示不显示。
 */
public class PortletSetting {
    private String id;
    private String userId;
    private String portletId;
    private int column;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPortletId() {
        return portletId;
    }

    public void setPortletId(String portletId) {
        this.portletId = portletId;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
