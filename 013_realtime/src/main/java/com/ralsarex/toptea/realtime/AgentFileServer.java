/*
 * Holds the watched path, error path and message sink, and starts the file-polling thread and the
 * action-ID timeout thread.
 */
package com.ralsarex.toptea.realtime;

/**
 * 读取文件的服务，启动读取文件的线程和检查actionID的线程
 *
 */
public class AgentFileServer {
	private String path;
	private String error_path;
	private MessageInToptea mit;

	public void setPath(String _path) {
		path = _path;
	}
	public void setMit(MessageInToptea _mit){
		mit =_mit;
	}
	public void init() {
			// AgentFile copies these values when it is constructed, so all setters must run before
			// init.
			new AgentFile(path,mit,error_path).start();
			new CheckActionIDMap().start();
	}
	public void setError_path(String error_path) {
		this.error_path = error_path;
	}
	

}
