package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.sysmgr.script.Script;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 脚本池中的脚本。每个脚本存为一个XML文件（java.util.Properties 的XML格式，每个属性一项）。
 */
public class ScriptInfo implements Script {

	private String id;
	private String name;
	private String catagory;
	private String script;
	private String additionalInfo;

	public static ScriptInfo read(InputStream is) throws IOException {
		Properties p = new Properties();
		p.loadFromXML(is);
		ScriptInfo si = new ScriptInfo();
		si.setId(p.getProperty("id"));
		si.setName(p.getProperty("name"));
		si.setCatagory(p.getProperty("catagory"));
		si.setScript(p.getProperty("script"));
		si.setAdditionalInfo(p.getProperty("additionalInfo"));
		return si;
	}

	public static void write(OutputStream os, ScriptInfo si) throws IOException {
		Properties p = new Properties();
		put(p, "id", si.getId());
		put(p, "name", si.getName());
		put(p, "catagory", si.getCatagory());
		put(p, "script", si.getScript());
		put(p, "additionalInfo", si.getAdditionalInfo());
		p.storeToXML(os, null, "UTF-8");
	}

	private static void put(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCatagory() {
		return catagory;
	}

	public void setCatagory(String catagory) {
		this.catagory = catagory;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
