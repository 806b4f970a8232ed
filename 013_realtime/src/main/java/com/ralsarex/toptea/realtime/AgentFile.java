/*
 * Polls a directory once a second, reads each listed file whole into a byte array and hands it to
 * MessageInToptea.pushBytes. A file whose read throws is renamed into the error directory;
 * otherwise it is deleted. Progress is tracked in static counters on MessageInToptea that other
 * code can read. File paths are built by plain string concatenation, so both directory paths must
 * end with a separator.
 */
package com.ralsarex.toptea.realtime;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 轮询目录，读取文件内容并推送，处理失败的文件移到错误目录
 */
class AgentFile extends Thread {
	private Log logger = LogFactory.getLog(AgentFile.class);
	private String path = "";
	private MessageInToptea mit;
	private String error_path = "";

	public AgentFile(String _path, MessageInToptea _mit, String e_path) {
		path = _path;
		mit = _mit;
		error_path = e_path;
		try {
			File errFileDir = new File(error_path);
			if (!errFileDir.exists()) {
				boolean created = errFileDir.mkdirs();
				if (!created) {
					System.out.println("目录创建失败");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (true) {
			try {
				File dir = new File(path);
				String[] children = dir.list();
				if (null != children && children.length > 0) {
					// Reset to the listing size on each poll, then decremented, never below zero,
					// for each file deleted or moved.
					MessageInToptea.toDealFileNum = children.length;
					for (int i = 0; i < children.length; i++) {
						RandomAccessFile in = null;
						boolean iserr = false;
						try {
							try {
								in = new RandomAccessFile(path + children[i], "r");
								byte[] content = new byte[(int) in.length()];
								in.readFully(content);
								// 将文件内容推入字节数组队列
								if (null != mit && content != null) {
									mit.pushBytes(content);
									MessageInToptea.hasDealFileNum++;
								} else {
									logger.error("读取文件为空！");
									MessageInToptea.excFileNum++;
								}
							} catch (Exception e) {
								iserr = true;
								e.printStackTrace();
							} finally {
								if (in != null) {
									in.close();
								}
							}
							// If the rename into the error directory fails, the file stays in
							// place and is read again on the next poll.
							File oldFile = new File(path + children[i]);
							if (oldFile.exists()) {
								if (!iserr) {
									oldFile.delete();
									if (MessageInToptea.toDealFileNum > 0) {
										MessageInToptea.toDealFileNum--;
									}
								} else {
									File errFile = new File(error_path + children[i]);
									boolean rem = oldFile.renameTo(errFile);
									if (!rem) {
										logger.error("错误文件：" + children[i] + "移动失败");
									} else {
										if (MessageInToptea.toDealFileNum > 0) {
											MessageInToptea.toDealFileNum--;
										}
									}

								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				// Waits one second between polls, including after an empty listing.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
