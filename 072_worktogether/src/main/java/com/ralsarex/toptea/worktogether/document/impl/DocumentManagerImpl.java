/*
 * Creates, updates, deletes and queries documents stored through Hibernate. It keeps attachment
 * files on disk under a static repository directory and keeps a Lucene index in step through
 * LuceneDocumentHelper. Every create overload funnels into create(Document), which saves
 * attachments and writes their files, stores the document with a placeholder Clob, then sets the
 * real text and indexes it. update loads the stored row under an upgrade lock, diffs its
 * attachments against the caller's, copies the caller's properties over and reindexes it. Deletion
 * removes the row, then the index entries, then writes a business log entry, while findDocuments
 * builds an HQL query from a filter and search delegates to Lucene.
 */
package com.ralsarex.toptea.worktogether.document.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.util.FileUtils;
import com.ralsarex.toptea.worktogether.document.Attachment;
import com.ralsarex.toptea.worktogether.document.Document;
import com.ralsarex.toptea.worktogether.document.DocumentFilter;
import com.ralsarex.toptea.worktogether.document.DocumentManager;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.LockMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.orm.hibernate.HibernateTemplate;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class DocumentManagerImpl extends HibernateDaoSupport implements DocumentManager {
	private Log log = LogFactory.getLog(this.getClass().getName());

	private BusinessLogger businessLogger;

	private LuceneDocumentHelper luceneHelper;

	//附件仓库位置
	static String formalRepository;

	/**
	 * Creates the attachment repository directory and any missing parents. formalRepository must
	 * be set through setFormalRepository first, since a null path makes the File constructor throw
	 * NullPointerException.
	 */
	public void init() {
		File file = new File(formalRepository);
		if(!file.exists()) {
			file.mkdirs();
		}
	}

	//---------------依赖注入方法------------------------
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

	public void setLuceneHelper(LuceneDocumentHelper luceneBuilder) {
		this.luceneHelper = luceneBuilder;
	}

	public void setFormalRepository(String formalRepository) {
		// Writes a static field through this, so the value is shared by every instance and is also
		// read directly by LuceneDocumentHelper's search results.
		this.formalRepository = formalRepository;
	}

	public String getFormalRepository() {
		return formalRepository;
	}

	//-----------------本类定义方法-----------------------

	public Document create(String usage, String operator, List attachments) {
		return create(null,usage, null, null, operator, null, null, null,attachments);
	}

	/**
	 * 根据指定的参数创建文档
	 * @param parentId
	 * @param usage
	 * @param operator
	 * @param title
	 * @param content
	 * @param attachments
	 * @return
	 */
	public Document create(String parentId,String usage, String operator, String title, String content,List attachments) {
	    // Leaves secrecy, revisor and path null, so the document carries only the parent, usage,
	    // author, title, content and attachments.
	    return create(parentId,usage, null, operator, null, title, content, null,attachments);
	}


	/**
	 * 根据指定的参数创建文档
	 * @param usage
	 * @param secrecy
	 * @param operator
	 * @param revisor
	 * @param title
	 * @param content
	 * @return
	 */
	public Document create(String usage, String secrecy,
			String operator, String revisor, String title, String content) {
		// Passes a null path and a null attachment list; create(Document) skips attachment saving
		// when the list is null.
		return create(usage, secrecy, operator, revisor, title, content, null, null);
	}

	/**
	 * 根据指定的参数创建文档
	 * @param usage
	 * @param secrecy
	 * @param operator
	 * @param revisor
	 * @param title
	 * @param content
	 * @param path
	 * @param attachments
	 * @return
	 */
	public Document create(
			String usage,
			String secrecy,
			String operator,
			String revisor,
			String title,
			String content,
			String path,
			List attachments) {
	    // Creates a top-level document, so the parent id is null.
	    return create(null, usage,
	    		secrecy,
	    		operator,
	    		revisor,
	    		title,
	    		content,
	    		path,
	    		attachments);
	}



	/**
	 * 新建一个文档
	 * @param parentId 父文档的id
	 * @param usage 文档用途
	 * @param secrecy 文档保密等级
	 * @param operator 作者
	 * @param revisor 修订者
	 * @param title 文档的题目
	 * @param content 文档的内容
	 * @param path 文档的路径
	 * @param attachments 文档的附件
	 * @return 返回新创建的文档
	 */
	public Document create(
			String parentId,
			String usage,
			String secrecy,
			String operator,
			String revisor,
			String title,
			String content,
			String path,
			List attachments) {

		Document document =
				new DocumentEntity(
						parentId,
						usage,
			    secrecy,
			    operator,
			    revisor,
			    title,
			    content,
			    path,
			    attachments);

		return create(document);
	}

	//先保存attachments,再将document保存到数据库；
	public Document create(Document document) {

		// Only DocumentEntity instances are accepted; any other Document implementation fails this
		// cast with ClassCastException.
		DocumentEntity doc = (DocumentEntity) document;

		// The creation time comes from the local clock, not from the database.
		long currentTime = System.currentTimeMillis();
		Timestamp time = new Timestamp(currentTime);
		doc.setCreatedTime(time);

		List attachments = doc.getAttachments();
		if (attachments != null && attachments.size() != 0) {
		    Iterator iter = attachments.iterator();
		    while (iter.hasNext()) {
		        AttachmentEntity attachment = (AttachmentEntity) iter.next();
				// Each attachment row is saved before its file is written from the attachment's
				// input stream to its attachment path. An IOException on any file stops the loop
				// and propagates as a RuntimeException, so later attachments in the list are
				// neither saved nor written.
				getHibernateTemplate().save(attachment);
		        try{
		        	FileUtils.createFile(attachment.getAttachmentPath(), attachment.getInputStream());
		        } catch(IOException e) {
		        	throw new RuntimeException("无法将上传附件写入磁盘", e);
		        }
		    }
		}

		//先用一个空白Clob占位,然后再把text内容写入该Clob，保存到数据库里。
		doc.setText(Hibernate.createClob(" "));
		getHibernateTemplate().save(doc);
		getHibernateTemplate().flush();
		// The flush forces the INSERT so refresh can re-read the row under LockMode.UPGRADE.
		getHibernateTemplate().refresh(doc, LockMode.UPGRADE);
		// The text replaces the placeholder as a new standard Clob, written when the transaction
		// is flushed; a Clob read from the database cannot be written into on every driver.
		if (document.getHypertext() != null)
			doc.setText(Hibernate.createClob(document.getHypertext()));

		// Indexing runs after the text is set, so the Lucene entry is built from the new
		// hypertext; the helper logs index failures itself, and they do not fail the create.
		luceneHelper.createNewEntry(doc);

		return doc;
	}

    /**
     * Cached DocumentEntity class shared by update, remove and findDocuments. Each of them fills
     * it lazily on first use and turns a ClassNotFoundException into NoClassDefFoundError.
     */
    private static Class documentEntityClass;

	public Document update(Document document) {
		DocumentEntity doc = (DocumentEntity) document;
		HibernateTemplate hibernateTemplate = getHibernateTemplate();
		if(documentEntityClass == null) {
	        try {
	          documentEntityClass = Class.forName("com.ralsarex.toptea.worktogether.document.impl.DocumentEntity");
	        } catch(java.lang.ClassNotFoundException e) {
	          throw new NoClassDefFoundError(e.getMessage());
	        }
		}
		// Loading under UPGRADE locks the stored row for the rest of the transaction. Apart from
		// its id, the caller's document only supplies new values and the wanted attachment list.
		DocumentEntity oldDocument = (DocumentEntity) hibernateTemplate.load(documentEntityClass, document.getId(), LockMode.UPGRADE);
		try {
			// The stored text is reset to the same one-space placeholder Clob as in create; the
			// real text is written only after the refresh below.
			oldDocument.setText(Hibernate.createClob(" "));
			List attachments = doc.getAttachments();

			List oldAttachments = oldDocument.getAttachments();
			// adds holds the caller's attachments that are absent from the stored list, and
			// removes holds the stored ones absent from the caller's. For stored [A,B] and caller
			// [B,C], adds is [C] and removes is [A].
			List adds = getNonExist(oldAttachments,attachments);
			List removes = getNonExist(attachments,oldAttachments);

			Iterator iter1 = adds.iterator();
			while (iter1.hasNext()) {
				AttachmentEntity attachment = (AttachmentEntity) iter1.next();
				// As in create, each new attachment is saved, then linked to the stored document,
				// then written to disk.
				getHibernateTemplate().save(attachment);
				oldDocument.addAttachment(attachment);
				try{
					FileUtils.createFile(attachment.getAttachmentPath(), attachment.getInputStream());
				} catch(IOException e) {
					throw new RuntimeException("无法将上传附件写入磁盘", e);
				}
			}

			Iterator iter2 = removes.iterator();
			while (iter2.hasNext()) {
				AttachmentEntity attachment = (AttachmentEntity) iter2.next();
				// A removed attachment is unlinked, and its file is deleted only if it exists; a
				// missing file is passed over without error.
				oldDocument.removeAttachment((Attachment) attachment);
				try{
					File fi = new File(attachment.getAttachmentPath());
					if(fi.exists()) {
						fi.delete();
					}
				} catch(Exception e) {
					throw new RuntimeException("无法将上传附件从磁盘删除", e);
				}
			}

		  try {
			// Copies the caller's properties onto the loaded entity; if copying fails, the update
			// is aborted.
			BeanUtils.copyProperties(document,oldDocument);
		  } catch (Exception e) {
			if(logger.isDebugEnabled())
			  logger.debug("无法存取Bean的属性", e);
			throw new RuntimeException("无法存取Bean的属性", e);
		  }
			// update, flush and refresh repeat the create sequence: the row is written, then
			// reread under the lock before the text Clob is replaced.
			getHibernateTemplate().update(oldDocument);
			getHibernateTemplate().flush();
			getHibernateTemplate().refresh(oldDocument, LockMode.UPGRADE);

			String text = document.getHypertext();
			if (text != null)
				oldDocument.setText(Hibernate.createClob(text));

			// The index is rebuilt from the updated stored entity, not from the caller's object.
			luceneHelper.updateEntry(oldDocument);
		} catch (Exception e) {
			// Every failure is logged here; a RuntimeException is rethrown as is, and a checked
			// exception is wrapped so the caller gets it unchecked.
			logger.error("", e);
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e.getMessage(), e);
		}
		return oldDocument;
	}

	/**
	 * Returns the elements of targets that do not equal, by equals, any element of sources, in
	 * targets' order and keeping duplicates. An empty targets list gives an empty result, and an
	 * empty sources list returns all of targets.
	 */
	private List getNonExist(List sources,List targets) {
		List nonExist = new ArrayList();
		Iterator iter = targets.iterator();
		while (iter.hasNext()) {
			Attachment target = (Attachment) iter.next();

			boolean exists = false;
			Iterator it = sources.iterator();
			while (it.hasNext()) {
				Attachment source = (Attachment) it.next();
				if (target.equals(source)) {
					exists = true;
					break;
				}
			}

			if (exists == false)
				nonExist.add(target);
		}
		return nonExist;
	}

	public void remove(String documentId) {

		HibernateTemplate hibernateTemplate = getHibernateTemplate();
		StringBuffer buffer = new StringBuffer("from ");
		if(documentEntityClass == null) {
	        try {
	          documentEntityClass = Class.forName("com.ralsarex.toptea.worktogether.document.impl.DocumentEntity");
	        } catch(java.lang.ClassNotFoundException e) {
	          throw new NoClassDefFoundError(e.getMessage());
	        }
		}
		// Finds the document by id through HQL. Only the first match is removed, and an unknown id
		// does nothing.
		List documents = hibernateTemplate.find(
				buffer.append(documentEntityClass.getName())
		      .append(" as document where document.id = ?").toString(),
				documentId, Hibernate.STRING);
		if (documents.size() >= 1) {
			DocumentEntity document = (DocumentEntity) documents.get(0);
			remove(document);
		}
	}

	public void remove(Document document) {
		// The row is deleted first, then the document's and its attachments' index entries, and
		// last the deletion is logged with the document's usage and title.
		getHibernateTemplate().delete(document);
		luceneHelper.removeEntry(document);
		businessLogger.log("document", document.getId(), new StringBuffer("删除").append(document.getUsage()).append(",标题为:").append(document.getTitle()).toString());
	}

	public List search(String keywords) {
		return luceneHelper.search(keywords);
	}

	public List search(String strAll, String strWhole, String strAny, String strNone) {
		return luceneHelper.search(strAll, strWhole, strAny, strNone);
	}

	public List findDocuments(DocumentFilter filter) {
		StringBuffer buffer = new StringBuffer("from ");
		if(documentEntityClass == null) {
	        try {
	          documentEntityClass = Class.forName("com.ralsarex.toptea.worktogether.document.impl.DocumentEntity");
	        } catch(java.lang.ClassNotFoundException e) {
	          throw new NoClassDefFoundError(e.getMessage());
	        }
		}
		StringBuffer sb = buffer.append(documentEntityClass.getName()).append(" as document");
		//查询条件的参数值，按占位符顺序绑定
		List values = new ArrayList();
		if (filter != null) {
			String conditions = getHQLString(filter, values);
			if (conditions.length() != 0) {
				// The always-true id condition lets every clause from getHQLString start with and.
				// With a null filter or no fields set there is no where clause, and all documents
				// are returned.
				sb.append(" where document.id is not null ").append(conditions);
			}
		}
		System.out.println(sb.toString());
		// values are bound to the question marks in the order getHQLString added them.
		return getHibernateTemplate().find(sb.toString(), values.toArray());
	}



	/**
	 * Appends one clause and one value for each non-null filter field. A non-null id returns at
	 * once, so the query then matches by id alone and every other field is ignored.
	 */
	private String getHQLString(DocumentFilter filter, List values) {
		StringBuffer sb = new StringBuffer();

		if (filter.getId() != null) {
			sb.append(" and document.id = ?");
			values.add(filter.getId());
			return sb.toString();
		}
		if (filter.getTitle() != null) {
			sb.append(" and document.title like ?");
			// Title and text match as substrings: a title of plan becomes the pattern %plan%.
			values.add("%" + filter.getTitle() + "%");
		}

		if (filter.getText() != null) {
			sb.append(" and document.text like ?");
			values.add("%" + filter.getText() + "%");
		}

		if (filter.getUsage() != null) {
			sb.append(" and document.usage = ?");
			values.add(filter.getUsage());
		}

		if (filter.getAuthorId() != null) {
			sb.append(" and document.authorId = ?");
			values.add(filter.getAuthorId());
		}

		if (filter.getAuditorId() != null) {
			sb.append(" and document.auditorId = ?");
			values.add(filter.getAuditorId());
		}

		return sb.toString();
	}

}
