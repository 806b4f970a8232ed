/*
 * Contract for one process record built from progress events in order. The events are begin; input
 * or output, or begin/end pairs, each with a source or target name and a count; and end. Link-outs
 * between ids can also be recorded. LogReceiverImpl builds one record per entry list and hands the
 * records to ProcessManager.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

//一次入口或调用调用保存一个流程记录
public interface Process {
	public String getId();
	public void setId(String id);
	public String getDn();
	public void setDn(String dn);
	
	public Timestamp getStartTime();
	public long getDuration();
	public long getTotalInput();
	public long getTotalOutput();
	public Map getFields();
	public void setFields(Map fields);
	
	public List getDetails();
	public void setDetails(List details);
	public List getLinks();
	public void setLinks(List links);
	//调用中的过程
	public void linkOut(String sourceId,String targetId);
	//流程开始
	public void begin(long time,Map extfields);
	public void input(long time,String source,long count,Map extfields);
	public void beginInput(long time,String source,Map extfields);
	public void endInput(long time,String source,long count,Map extfields);
	public void output(long time,String target,long count,Map extfields);
	public void beginOutput(long time,String target,Map extfields);
	public void endOutput(long time,String target,long count,Map extfields);
	//流程结束
	public void end(long time,Map extfields);
	public boolean isNull();
}
