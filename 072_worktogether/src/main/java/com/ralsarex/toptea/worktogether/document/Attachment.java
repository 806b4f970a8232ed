package com.ralsarex.toptea.worktogether.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A file attached to a document. getName() never includes a directory. open() gives raw bytes and
 * read() gives characters.
 */
public interface Attachment{
	
	/**
	 * 获取附件的id
	 * 
	 * @return 附件的id
	 */
	public String getId();
	
	/**
	 * 获取二进制流
	 * 
	 * @return InputStream 
	 * @throws IOException
	 */
	public InputStream open() throws IOException;

	/**
	 * 
	 * 读取字符流
	 * 
	 * @return Reader
	 * @throws IOException
	 */
	public Reader read() throws IOException;

	/**
	 * 
	 * 获取附件的字节数
	 * 
	 * @return long
	 */
	public long getSize();
	
	/**
	 * 获取附件的内容类型（由客户端指定）
	 * 
	 * @return String
	 */
	public String getContentType();
	
	/**
	 * 获取附件的名称，不包括附件的路径
	 * 
	 * @return String
	 */
	public String getName();

	/**
	 * 删除磁盘的文件
	 */
	public void destory();

}
