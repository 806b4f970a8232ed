/*
 * Stores process records and reads them back by DN and id, with paged detail lookup and Table
 * accessors per DN.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

import java.util.List;

public interface ProcessManager {
	public Process getProcess(String id,String dn);
	public List getProcessDetails(String dn,String pid,int start,int limit);	
	public void insertProcess(List processes);
	public void insertProcess(Process process);
	public Table getProcessTable(String dn); 
	public Table getDetailTable(String dn,String id) ;  
}
