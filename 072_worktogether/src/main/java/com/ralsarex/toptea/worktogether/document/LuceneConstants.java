/*
 * Holds the field names and fixed strings for a Lucene full-text index of documents and
 * attachments. Each index entry has a type field whose value is either the document or the
 * attachment type string. The other field names start with document. or attachment. to show which
 * kind of entry they describe. Attachment entries also carry the id of the document they belong
 * to, which links the two kinds.
 */
package com.ralsarex.toptea.worktogether.document;

public class LuceneConstants{
    /**
     * lucene检索AND连词
     */
    public static final String LUCENE_CONJ_AND = "AND";
    /**
     * The left and right strings bracket a title, and the third reads as "no title".
     */
    public static final String LUCENE_TITLE_LEFT = "标题<";
    public static final String LUCENE_TITLE_RIGHT = ">";
    public static final String LUCENE_TITLE_NULL = "无标题";
    /**
     * 检索的关键字
     */
    public static final String LUCENE_DOCUMENT_CONTENTS = "contents";
    /**
     * 检索类型域
     */
    public static final String LUCENE_TYPE = "type";
    /**
     * 检索类型，普通的文档
     */
    public static final String LUCENE_DOCUMENT_TYPE = "document";
    /**
     * 检索类型，文档附件
     */
    public static final String LUCENE_ATTACHMENT_TYPE = "attachment";
    /**
     * 文章唯一id的域
     */
    public static final String LUCENE_DOCUMENT_ID = "document.id";
    /**
     * 文章类别的域
     */
    public static final String LUCENE_DOCUMENT_USAGE = "document.usage";
    /**
     * 文章创建者id的域
     */
    public static final String LUCENE_DOCUMENT_OPERATOR = "document.operator";
    /**
     * 文章标题域
     */
    public static final String LUCENE_DOCUMENT_TITLE = "document.title";
    /**
     * 附件唯一id的域
     */
    public static final String LUCENE_ATTACHMENT_ID = "attachment.id";
    /**
     * 所属文章id的域
     */
    public static final String LUCENE_ATTACHMENT_DOCUMENT_ID = "attachment.document.id";
    /**
     * 附件名称的域
     */
    public static final String LUCENE_ATTACHMENT_NAME = "attachment.name";
    /**
     * 附件路径的域
     */
    public static final String LUCENE_ATTACHMENT_PATH = "attachment.path";

}
