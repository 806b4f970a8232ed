/*
 * Declares the document service. Several create overloads build a document from a parent id, a
 * usage code, secrecy, operator, optional revisor, title, hypertext, path and attachments. Another
 * create takes a prepared Document, and the service also offers update, removal by id or by
 * instance, filtered lookup and full-text search. The usage strings below are the values passed as
 * the usage argument of create and read back through Document.getUsage.
 */
package com.ralsarex.toptea.worktogether.document;

import java.util.List;

public interface DocumentManager{

    /**
     * A library root and two folder names; the methods below take no path built from them.
     */
    public static final String LIBRARY = "/library";
    public static final String PERFECT_DOCUMENT_DIRNAME = "document";
    public static final String PERFECT_TEMPLATE_DIRNAME = "template";

    /**
     * 用作粗分类的区别
     * 一般文档
     */
    public static final String USE_AS_DOCUMENT = "doc";
    /**
     * 作为公告
     */
    public static final String USE_AS_BULLETIN = "bul";
    /**
     * 用作讨论的区别
     */
    public static final String USE_AS_FORUM = "forum";
    /**
     * 调查
     */
    public static final String USE_AS_INVESTIGATION = "investigation";
    /**
     * 计划
     */
    public static final String USE_AS_PLAN = "plan";
    /**
     * 附件
     */
    public static final String USE_AS_ATTACHMENT = "attachment";
    /**
     * 为工作小组中的档案区分。
     */
    public static final String USE_AS_ROLL = "roll";
    /**
     * 为提醒（工作委派，指导等）模式的档案区分
     */
    public static final String USE_AS_ANNOUNCE = "announce";
    /**
     * Two more usage codes, passed to create and stored in the usage field just like the ones
     * above.
     */
    public static final String USE_AS_TROUBLE = "trouble";
    public static final String USE_AS_DISPATCH = "dispatch";







    /**
     * The overloads differ only in which fields the caller supplies; only the last two take
     * hypertext, and only the last one takes a path.
     */
    public Document create(String parentId,String usage,String secrecy, String operator, String revisior,String title);
    public Document create(String parentId,String usage,List attachments);
    public Document create(String parentId,String usage,String secrecy, String operator,String title,List attachments);
    public Document create(String parentId,String usage,String secrecy, String operator, String revisior,String title,String hypertext,List attachments);
    public Document create(String parentId,String usage,String secrecy, String operator, String revisior,String title,String hypertext, String path,List attachments);
    public Document create(Document document);
    public Document update(Document document);
    public void remove(String id);
    public void remove(Document document);
    public List findDocuments(DocumentFilter param);
    /**
     * Searches by free query text alone; the overload below narrows the same search by title,
     * usage and operator.
     */
    public List search(String queryText);
    //按检索关键字，标题，类型，操作者检索
    public List search(String queryText,String title,String usage,String operator);


}
