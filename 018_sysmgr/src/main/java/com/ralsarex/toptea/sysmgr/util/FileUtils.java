package com.ralsarex.toptea.sysmgr.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 描述: 文件的辅助类。
 */
public class FileUtils
{
	/**
	 * 把流的内容写入文件，需要时创建文件所在的目录，写完后关闭流
	 * 
	 * @param fileName
	 *            文件的路径
	 * @param in
	 *            输入流
	 * @throws IOException
	 */
	public static void createFile(String fileName, InputStream in) throws IOException
	{
		File file = new File(fileName);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			IOUtils.copy(in, out);
		}
		finally
		{
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}
}
