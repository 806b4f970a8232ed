/*
 * Loads the XML file of user-defined script beans into a static map keyed by each bean's script
 * class name. init must store the file path before getInstance, which creates the single instance
 * on its first call. The constructor reads each bean element and checks that its class is a
 * ScriptableObject. It instantiates the class to verify the property setters and records the
 * referenced context values in a BeanDefine. The lookup methods then read from that map.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionConfigException;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.mozilla.javascript.ScriptableObject;

public class Config {
	private static Config config;
	private static Log logger = LogFactory.getLog(Config.class);
	/**
	 * Set by init. getInstance throws ActionConfigException while it is null.
	 */
	private static String path;
	private static Map beanMap = new HashMap();
	
	public static void init(String path) {
		Config.path = path;
	}
	
	public static synchronized Config getInstance() throws ActionConfigException{
		if (path == null) {
			throw new ActionConfigException("初始化失败,未设置配置文件路径");
		}
		
		if (config == null) {
			config = new Config();
		}
		
		return config;
	}
	
	private Config() throws ActionConfigException {
		// The map is cleared and refilled under its own lock. A missing file leaves the map empty
		// and only logs a warning.
		synchronized (beanMap) {
			beanMap.clear();
			File file = new File(path);
			if (file.isFile()) {
				Document doc = null;			
				try {
					SAXReader saxReader = new SAXReader();
					// 禁止解析外部实体
					saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					doc = saxReader.read(file);
				} catch (Exception ex) {
					throw new ActionConfigException("配置文件解析失败",ex);
				}							
				Element root = doc.getRootElement();
				if (!root.getName().equals("beans")) {
					throw new ActionConfigException("配置文件解析错误,根元素不是beans");
				}
				for (Iterator iter = root.elementIterator();iter.hasNext();) {
					Element e = (Element)iter.next();
					if (e.getName().equals("bean")) {
						saveActionBean(e);
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("加载自定义bean数量："+beanMap.size());
				}
			} else {
				logger.warn("配置文件不存在，配置文件路径："+path);
			}
		}
	}
	
	private void saveActionBean(Element beanElem) throws ActionConfigException {		
		String beanClass = beanElem.attributeValue("class");
		if (beanMap.containsKey(beanClass)) {
			throw new ActionConfigException("类型重复定义:"+beanClass);
		}
		
		Class clazz = null;
		try {
			clazz = Class.forName(beanClass);
		} catch (ClassNotFoundException ex){
			throw new ActionConfigException("找不到指定的class",ex);
		}
		
		if (!ScriptableObject.class.isAssignableFrom(clazz)) {
			throw new ActionConfigException(beanClass+"没有继承ScriptableObject类型");
		}
		/**
		 * 解析配置文件
		 */
		try {
			BeanDefine beanDefine = new BeanDefine(clazz);
			beanDefine.setDescription(beanElem.attributeValue("description"));
			
			// This instance exists only to check for property setters and to read getClassName,
			// which becomes the bean id.
			Object beanObj = clazz.newInstance();
			List propElemList = beanElem.elements("property");
			String[] propNames = new String[propElemList.size()];
			Object[] propValues = new Object[propElemList.size()];
			
			for (int i = 0; i < propElemList.size();i++) {
				Element propElem = (Element)propElemList.get(i);
				String propName = propElem.attributeValue("name");
				if (!PropertyUtils.isWriteable(beanObj, propName)) {
					throw new ActionException("在类型"+beanObj.getClass()+
							"上不存在属性"+propName+"的setter方法");
				}
				// Only the first ref child is read. Its bean attribute names an entry in the
				// application context, and that entry's value becomes the property value.
				Element refElem = (Element)propElem.elementIterator("ref").next();
				Object propValue = com.ralsarex.toptea.context.Context.getContext()
				.getAttribute(refElem.attributeValue("bean"));
				
				propNames[i] = propName;
				propValues[i] = propValue;
			}
			
			beanDefine.setPropertyNames(propNames);
			beanDefine.setPropertyValues(propValues);
			String beanId = ((ScriptableObject)beanObj).getClassName();
			if (beanMap.containsKey(beanId)) {
				throw new ActionConfigException("类型重复定义:"+beanClass);
			}
			beanMap.put(beanId,beanDefine);
		} catch (Exception ex) {
			throw new ActionConfigException("bean校验失败",ex);
		}				
	}
	
	public BeanDefine getDefinedBeanById(String id) {
		return (BeanDefine)beanMap.get(id);
	}
	
	public BeanDefine[] getAllDefinedBean() {
		BeanDefine[] bds = new BeanDefine[beanMap.size()];		
		beanMap.values().toArray(bds);
		return bds;
	}
	
	public String getConfigFilePath(){
		return path;
	}
	
	/**
	 * The order follows the HashMap's iteration, so callers cannot rely on it.
	 */
	public Class[] getAllDefinedBeanClass() {
		Class[] classes = new Class[beanMap.values().size()];
		int i = 0;
		for (Iterator iter = beanMap.values().iterator();iter.hasNext();) {
			BeanDefine bean = (BeanDefine)iter.next();
			classes[i++] = bean.getBeanClass();
		}		
		return classes;
	}
}
