/*
 * Keeps scripts in an in-memory map keyed by id, mirrored as one XML file per script under
 * scriptHome. init must run after setScriptHome: it creates the directory if needed and loads
 * every readable .xml file into the map. Create and update write the file and then publish a
 * ScriptEvent through topicEventCenter, while lookups read only the map.
 */
package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.script.Script;
import com.ralsarex.toptea.sysmgr.script.ScriptEvent;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptManagerImpl implements ScriptManager {

	private HashMap scripts = new HashMap();
	private String scriptHome;
	
	private Log logger = LogFactory.getLog(getClass());
	
	private TopicEventCenter topicEventCenter;
	
	public void init(){
		//检查脚本目录是否存在,不存在则创建
		File scriptDir = new File(scriptHome);
		if(!scriptDir.exists()){
			scriptDir.mkdirs();
		}
		//加载所有的脚本
		loadAll();
	}
	
	private void loadAll(){
		File folder = new File(scriptHome);
		// The filter is used only for its side effect of parsing each .xml file into the map;
		// returning false keeps listFiles' result empty, and that result is discarded.
		folder.listFiles(new FileFilter(){

			public boolean accept(File pathname) {
				if(pathname.getName().endsWith(".xml")){
					InputStream is = null;
					try{
						is = new BufferedInputStream(new FileInputStream(pathname));
						ScriptInfo so = ScriptInfo.read(is);
						scripts.put(so.getId(),so);
					}catch(Exception e){
						// A file that fails to parse is logged and skipped, so the remaining
						// scripts still load.
						logger.error("读取服务单(ServiceOrder)失败",e);
					}finally{
						BeanUtil.closeResource(is);
					}
				}
				return false;
			}
			
		});
	}
	
	private synchronized void saveScript(ScriptInfo so){
		OutputStream os = null;
		try{
			// An id is generated only when absent; createScript already sets one, so this covers
			// callers passing an unsaved script.
			if(so.getId()==null){
				so.setId(StringUtil.uuid());
			}
			scripts.put(so.getId(), so);
			// The file name is id plus ".xml", the same name deleteScript removes and loadAll
			// picks up on the next start.
			File file = new File(scriptHome,so.getId()+".xml");
			os = new BufferedOutputStream(new FileOutputStream(file));
			ScriptInfo.write(os,so);
		}catch(IOException ex){
			logger.error("保存脚本(ScriptInfo)失败:",ex);
		}finally{
			BeanUtil.closeResource(os);
		}
	}
	
	public Script createScript(String catagory,String name, String script, String additionalInfo) {
		ScriptInfo si = new ScriptInfo();
		si.setName(name);
		si.setCatagory(catagory);
		si.setScript(script);
		si.setId(StringUtil.uuid());
		si.setAdditionalInfo(additionalInfo);
		saveScript(si);
		// The second ScriptEvent argument marks the change: 1 here for create, 2 in deleteScript,
		// 3 in updateScript.
		topicEventCenter.publishEvent(new ScriptEvent(si,1));
		return si;
	}

	public synchronized Script getScript(String id) {
		return (Script)scripts.get(id);
	}

	/**
	 * Returns a new list of scripts whose category equals the argument exactly, empty when none
	 * match.
	 */
	public synchronized List findScript(String catagory) {
		List rst = new ArrayList();
		for(Iterator it=scripts.values().iterator();it.hasNext();){
			Script si = (Script)it.next();
			if(si.getCatagory().equals(catagory)){
				rst.add(si);
			}
		}
		return rst;
	}

	public synchronized Script deleteScript(String id) {
		// The file is deleted before the map entry is removed, and the result of delete is not
		// checked.
		File file = new File(scriptHome,id+".xml");
		file.delete();
		Script s = (Script)scripts.remove(id);
		topicEventCenter.publishEvent(new ScriptEvent(s,2));
		return s;
	}

	public void updateScript(String id,String name, String script, String additionalInfo) {
		// Edits the cached object in place and rewrites its file; the category is left unchanged.
		ScriptInfo si = (ScriptInfo)getScript(id);
		si.setName(name);
		si.setAdditionalInfo(additionalInfo);
		si.setScript(script);
		saveScript(si);
		topicEventCenter.publishEvent(new ScriptEvent(si,3));
	}

	public void setScriptHome(String scriptHome) {
		this.scriptHome = scriptHome;
	}

	public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
		this.topicEventCenter = topicEventCenter;
	}

}
