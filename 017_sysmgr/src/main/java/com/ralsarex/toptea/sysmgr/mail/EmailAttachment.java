package com.ralsarex.toptea.sysmgr.mail;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.mail.ByteArrayDataSource;
import org.apache.log4j.Category;

/**
 * 邮件附件类，同一封邮件中包括多个EmailAttachment
 * 
 */
public class EmailAttachment {

	/**
	 * 编码后的文件名称
	 */
	private String name;
	/**
	 * 描述
	 */
	private String description;
	/**
	 * 邮件附件形式，分为内嵌和附件两种：inline,attachment
	 */
	private String disposition;
	/**
	 * 附件实体
	 */
	private ByteArrayDataSource fileAttachment;

    private Category logger=Category.getInstance(getClass());
	
	/**
	 * 构造方法
	 * 
	 * @param in
	 *            IO流
	 * @param contentType
	 *            内容类型
	 * @param fileName
	 *            文件名称
	 * @param desc
	 *            描述
	 * @param disp
	 *            邮件附件形式
	 * @throws IOException
	 *             IO异常
	 */
	public EmailAttachment(final InputStream in, final String contentType,
			final String fileName, final String desc, final String disp)
			throws IOException {
        try{
        	// The file name is B-encoded in gb2312 through the generated MimeUtility copy. That
        	// class exists only at runtime, so it is called by reflection. If encoding fails the
        	// error is only logged and name stays null.
        	name=(String)
        	MyMimeUtility.getOwnerClass().getMethod("encodeText",new Class[]{String.class,String.class,String.class}).invoke(null,fileName,"gb2312","B");
        }catch(Exception ex){
        	logger.error("编码错误",ex);
        }
		this.description = desc;
		this.disposition = disp;
		// The stream is read fully into memory here, so large files occupy heap for as long as the
		// message lives.
		fileAttachment = new ByteArrayDataSource(in,contentType);
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * @return 邮件附件形式
	 */
	public String getDisposition() {
		return this.disposition;
	}

	/**
	 * @return 编码后的文件名称
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return 附件实体
	 */
	public ByteArrayDataSource getFileAttachment() {
		return fileAttachment;
	}

	/**
	 * 输出字符串,打印文件名
	 * 
	 * @return String 文件名
	 */
	@Override
	public String toString() {
		return this.name;
	}
}
