package com.ralsarex.toptea.portal;

/**
 * 门户中的一个小窗口，由扩展点<code>com.ralsarex.toptea.portal</code>的portlet元素定义。
 */
public class Portlet {
    private String group;
    private String id;
    private String name;
    private String image;
    private String url;
    private String moreUrl;
    /** 缺省所在的列：0左，1中，2右 */
    private int position;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
