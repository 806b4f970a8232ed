/*
 * Declares the contract for a stored document. It covers the title, hypertext, author, revisor,
 * auditor, secrecy, usage code, path and timestamps, plus a list of Attachment objects that can be
 * replaced, added to or removed from. It also gives read access to the parent, children and
 * version history. Most fields come as getter and setter pairs, but created time, modified time,
 * version and usage can only be read through this interface.
 */
package com.ralsarex.toptea.worktogether.document;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public interface Document{
	// 获得文档附件列表
	public List getAttachments();

	public void setAttachments(List attachments);

	public void addAttchment(Attachment attachment);

	public void removeAttachment(Attachment attachment);

	public List getChildren();

	// 创建时间
	public Date getCreatedTime();

	/**
	 * 获得文档的文本
	 * 
	 * @return String
	 */
	public String getHypertext();

	// 获得文档id
	public String getId();
	
	public void setId(String id);

	/**
	 * 最近修改时间
	 * 
	 * @return Timestamp
	 */
	public Timestamp getModifiedTime();

	public String getAuthorId();

	public Document getParent();

	// 审阅者
	public String getRevisorId();

	public String getSecrecy();

	// 标题
	public String getTitle();

	public String getUsage();

	/**
	 * Read-only here; DocumentEntity starts it at 1 and changes it only through its own setter.
	 */
	public int getVersion();

	public List getVersionHistory();

	public void setHypertext(String hypertext);

	public void setAuthorId(String authorId);

	public void setRevisorId(String revisorId);

	public void setSecrecy(String secrecy);

	public void setTitle(String title);

    public void setPath(String path);

    public String getPath();

    /**
     * 判断当前文档是否已经审核过
     * @return
     */
    public boolean isAudited();

    public void setAudited(boolean audited);
    
    public String getAuditorId();
    
    public void setAuditorId(String auditorId);
    
    public Timestamp getAuditTime();
    public void setAuditTime(Timestamp auditTime);
    public void setValidTime(Timestamp validTime);
    public Timestamp getValidTime();
}
