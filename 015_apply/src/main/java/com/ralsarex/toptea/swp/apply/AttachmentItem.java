/*
 * Item kind for a file attached to an application, with four fields held in the inherited map:
 * name, path, size and content type.
 */
package com.ralsarex.toptea.swp.apply;

public class AttachmentItem extends ApplyItem {
    
    public static final String ATTR_NAME = "name";
    
    public static final String ATTR_PATH = "path";
    
    public static final String ATTR_SIZE = "size";
    
    public static final String ATTR_CONTENTTYPE = "contenttype";

    /**
     * The instance and static name lookups both return this same array.
     */
    private static String[] ALL = {ATTR_NAME, ATTR_PATH, ATTR_SIZE, ATTR_CONTENTTYPE};
    
    public String getType() {
        
        return TYPE_ATTACHMENT;
    }
    
    protected String[] AllAttributes() {
        return ALL;
    }
    
    public static String[] getAllAttributeNames() {
        return ALL;
    }

}
