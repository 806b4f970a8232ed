package com.ralsarex.toptea.sysmgr.agent.data;

/**
 * 一个数据文件的内容和处理信息. 也用于记录读取和处理线程的进度(ThreadMap).
 */
public class DataInfo
{
	private String hostId;

	private String sourceId;

	private String topicId;

	private String data;

	private String fileName;

	private long time;

	private String processTime;

	private String threadName;

	/** 0 处理中, 1 处理完毕 */
	private int type;

	private long len;

	private int topicStatus;

	private String processString;

	private int pmCount;

	private int fmCount;

	public String getHostId()
	{
		return hostId;
	}

	public void setHostId(String hostId)
	{
		this.hostId = hostId;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	public String getTopicId()
	{
		return topicId;
	}

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public String getProcessTime()
	{
		return processTime;
	}

	public void setProcessTime(String processTime)
	{
		this.processTime = processTime;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public void setThreadName(String threadName)
	{
		this.threadName = threadName;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getLen()
	{
		return len;
	}

	public void setLen(long len)
	{
		this.len = len;
	}

	public void setTopicStatus(int topicStatus)
	{
		this.topicStatus = topicStatus;
	}

	public void setProcessString(String processString)
	{
		this.processString = processString;
	}

	public void setPmCount(int pmCount)
	{
		this.pmCount = pmCount;
	}

	public void setFmCount(int fmCount)
	{
		this.fmCount = fmCount;
	}
}
