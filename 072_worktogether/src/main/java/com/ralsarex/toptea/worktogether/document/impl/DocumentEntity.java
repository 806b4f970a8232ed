/*
 * Implements Document as a bean whose text is held either as a String or as a Clob, and
 * getHypertext reads the Clob when the String is unset. The full constructor sets up a new
 * document: it stamps created and modified time with one instant and sets version 1 and active.
 * The no-argument constructor only creates an empty attachment list, and the boolean one also
 * stamps the created time when asked. clone builds a copy with cloned attachments. equals,
 * hashCode and toString work by reflection over the fields rather than by id.
 */
package com.ralsarex.toptea.worktogether.document.impl;

import com.ralsarex.toptea.worktogether.document.Attachment;
import com.ralsarex.toptea.worktogether.document.Document;

import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.hibernate.Hibernate;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  class DocumentEntity implements Document, Cloneable {
	/**
	 * Per-instance logger; clone shares it with the copy, and the reflective equals and hashCode
	 * treat it as an ordinary field.
	 */
	private Log logger =LogFactory.getLog(this.getClass()) ;
	/**
	 * 所属管理器（代理管理器实例）
	 */
	private DocumentManagerImpl manager;
	/**
	 * 文档的id
	 */
	private String id;
	private String serialNumber;
	/**
	 * 文档的标题
	 */
	private String title;

	/**
	 * 文档文本
	 */
	private String hypertext;

	/**
	 * Large-object form of the text, read by getHypertext only while hypertext is null.
	 */
	private Clob text;

	/**
	 * 审阅者（途中审阅者，非作者）
	 */
    private String revisorId;
    /**
     * Filled from the operator argument of the full constructor.
     */
    private String authorId;
	/**
	 * 文档版本的属性
	 */
	private int version=1;

	/**
	 * 文档的保密权限设置
	 */
	private String secrecy;

	/**
	 * 文档的创建时间
	 */
	private Timestamp createdTime;

	/**
	 * 文档的最后修改时间
	 */
	private Timestamp modifiedTime;

	/**
	 * 文档的激活状态属性
	 */
	private boolean active;

	/**
	 * 所属文档id
	 */
	private String parentId;

	/**
	 * 文档的附件对象列表。
	 */
	private List attachments;
	/**
	 * 文档的用途分类
	 */
	private String usage;

	/**
	 * 文档路径
	 */
    private String path;
    private boolean audited;
    private String auditorId;
    private Timestamp auditTime;

    private Timestamp validTime;

	/**
	 * Built by the no-argument constructor, so it holds only an empty attachment list.
	 */
	public static DocumentEntity  validateObject=new DocumentEntity();//用于验证是否实现了某一接口的虚拟实例

	/**
	 * 缺省构造函数
	 */
	public DocumentEntity() {
		// Every constructor except the full one starts with its own empty list, so addAttchment
		// works at once.
		attachments = new java.util.ArrayList();
	}
	/**
	 * When isnew is false, createdTime stays null, and modifiedTime is left null in either case.
	 */
	public DocumentEntity(boolean isnew){
		attachments = new java.util.ArrayList();
		if(isnew){
			long currentTime = System.currentTimeMillis();
			Timestamp time = new Timestamp(currentTime);
			this.setCreatedTime(time);
		}
	}

	/**
	 * 新建文档的构造函数
	 * @param hypertext 文档的文本超文本
	 */
	public DocumentEntity(String parentId,String usage, String secrecy, String operator, String revisior, String title,
						  String hypertext, String path, List attachments) {
		this.parentId=parentId;
		this.usage=usage;
		this.secrecy = secrecy;
		this.revisorId = revisior;
		this.authorId = operator;
		this.title = title;
		this.hypertext = hypertext;
		this.path=path;
		// Both timestamps come from a single clock reading, so a new document's created and
		// modified times are equal.
		long currentTime = System.currentTimeMillis();
		Timestamp time = new Timestamp(currentTime);
		this.setCreatedTime(time);
		this.setModifiedTime(time);
		this.setVersion(1);
		this.setActive(true);
        // The list is stored by reference, not copied, so later adds and removes also change the
        // caller's list; a null list here makes addAttchment throw.
        this.attachments = attachments;
	}

	public String getName() {
		return getTitle();
	}

	/**
	 * 获得文档的标题属性,无标题的方式应该由上层处理
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置文档标题
	 * @param title String
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取hypertext，未设置时从clob中读取
	 */
	public String getHypertext() {
        // Clob positions start at 1, so getSubString(1, length) reads the whole text; the int cast
        // truncates a length over Integer.MAX_VALUE.
        if (hypertext == null && text != null) {
            try {
                return getText().getSubString(1, (int) text.length());
            } catch (SQLException e) {
                // The failure is only logged at debug level, and the method falls through to
                // return hypertext, which is null here.
                if(logger.isDebugEnabled())
                  logger.debug("从clobText中得到字符串失败", e);
            }
        }
        return hypertext;
	}

	public Clob getText() {
		return text;
	}
	public void setText(Clob clobText) {
		this.text = clobText;
	}

	/**
	 * 设置hypertext
	 * @param hypertext String
	 */
    public void setHypertext(String hypertext) {
        this.hypertext = hypertext;
    }

	/**
	 * 获得文档附件列表
	 * @return List
	 */
	public List getAttachments() {
		return attachments;
	}

	/**
	 * 增加一个附件到attachments中
	 * @param attachment
	 */
	public void addAttchment(Attachment attachment) {
		// Adds to whatever list is current, whether a fresh list, the constructor's argument or
		// one given to setAttachments.
		attachments.add(attachment);
	}

	/**
	 * 删除一个附件
	 * @param attachment
	 */
	public void removeAttachment(Attachment attachment) {
		// List.remove uses equals, which for AttachmentEntity compares ids, so a different object
		// with the same id is removed.
		attachments.remove(attachment);
	}

	public String getSecrecy() {
		return this.secrecy;
	}

	public void setSecrecy(String secrecy) {
		this.secrecy = secrecy;
	}

	public int getVersion() {
		return version;
	}

	public Date getCreatedTime(){
		return createdTime;
	}

	/**
	 * 获得最后修改时间
	 * @return Timestamp
	 */
	public Timestamp getModifiedTime() {
		return modifiedTime;
	}
	public String getId(){
		return id;
	}
	public boolean isActive(){
		return this.active;
	}
	public void setActive(boolean isActive){
		this.active=isActive;
	}
	/**
	 * 设置文档id
	 * @param oid String
	 */
	public void setId(String oid) {
		this.id = oid;
	}

	public void setModifiedTime(Timestamp modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

	/**
	 * Adds to the same list as addAttchment, but only accepts AttachmentEntity.
	 */
	public void addAttachment(AttachmentEntity attachment) {
		this.attachments.add(attachment);
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public boolean isAudited() {
		return audited;
	}

	public void setAudited(boolean audited) {
		this.audited = audited;
	}

    public Timestamp getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(Timestamp auditTime) {
        this.auditTime = auditTime;
    }

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getRevisorId() {
		return revisorId;
	}

	public void setRevisorId(String revisorId) {
		this.revisorId = revisorId;
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Compares every non-static, non-transient field, including the attachment list, the Clob and
	 * the logger, so two entities with the same id can still differ.
	 */
	public boolean equals(Object o) {
		return EqualsBuilder.reflectionEquals(this,o);
	}

	/**
	 * Built from the same fields as equals, so changing any field, such as the title, changes the
	 * hash of an entity already stored in a hash-based collection.
	 */
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * Object的clone函数为浅层拷贝，而此函数为其克隆拷贝
	 * 返回实例的复制
	 */
    public Object clone() {
      // The default constructor supplies the empty list the attachment copies go into. createdTime
      // and modifiedTime are shared rather than copied, as are auditTime and validTime.
      DocumentEntity proxy=new DocumentEntity();
      // The logger and manager are shared with the copy, not duplicated.
      proxy.logger = this.logger;
      proxy.manager = this.manager;
      proxy.id = this.id == null ? null : new java.lang.String(this.id);
      proxy.serialNumber = this.serialNumber == null ? null :
          new java.lang.String(this.serialNumber);
      proxy.title = this.title == null ? null : new java.lang.String(this.title);
      // The text is read through getHypertext, so a text held only in the Clob is kept. The copy
      // holds it in hypertext too, as the new Clob cannot be read back.
      String temp = this.getHypertext();
      proxy.hypertext = temp == null ? null : new java.lang.String(temp);
      // A Clob is made only if the source had one, holding the text or an empty string when there
      // was none.
      proxy.text = this.text == null ? null : Hibernate.createClob(temp == null ? "" : temp);
      proxy.revisorId = this.revisorId == null ? null :
          new java.lang.String(this.revisorId);
      proxy.authorId = this.authorId == null ? null : new java.lang.String(this.authorId);
      proxy.version = this.version;
      proxy.secrecy = this.secrecy == null ? null :
          new java.lang.String(this.secrecy);
      proxy.createdTime = this.createdTime;
      proxy.modifiedTime = this.modifiedTime;

      proxy.active = this.active;
      proxy.parentId = this.parentId == null ? null :
          new java.lang.String(this.parentId);
      // Each attachment is cast to AttachmentEntity, so a list holding another Attachment type
      // makes clone throw ClassCastException; each copy lacks the upload stream.
      for(int i=0;i<this.attachments.size();i++){
		  AttachmentEntity attEntity=(AttachmentEntity)this.attachments.get(i);
		  proxy.attachments.add(attEntity.clone());
      }
      proxy.usage = this.usage == null ? null :
            new java.lang.String(this.usage);
      proxy.path = this.path == null ? null :
              new java.lang.String(this.path);
      proxy.audited = this.audited;
      proxy.auditorId = this.auditorId;
      proxy.auditTime = this.auditTime;
      proxy.validTime = this.validTime;

      return proxy;
    }


    public java.sql.Timestamp getValidTime() {
        return validTime;
    }

    public void setValidTime(java.sql.Timestamp validTime) {
        this.validTime = validTime;
    }

	public List getChildren() {
		return null;
	}

	public Document getParent() {
		return null;
	}

	public List getVersionHistory() {
		return null;
	}

	public String getAuditorId() {
		return auditorId;
	}

	public void setAuditorId(String auditorId) {
		this.auditorId = auditorId;
	}

}
