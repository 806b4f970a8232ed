/*
 * Static helpers for the action module. They turn Parameter lists into a stored <parameters> XML
 * form and back, and into a script-literal array for pages. They read trigger definition XML (the
 * class and topic attributes of the root, its script text, and property maps for each kind of
 * trigger), substitute ${mo.} attribute macros, and supply small utilities for IDs, the calling
 * user, stack traces and text encoding. Every XML read goes through parseXml, and parse errors are
 * rethrown as RuntimeException. Each trigger-map parser first checks the class attribute of the
 * root through getTriggerClassName and returns null for any other kind of trigger.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.AlarmTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.ConfigTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.CustomEventTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.ManualTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.PerformanceTrigger;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>类说明：动作管理模块的公用函数集
 */
public class Utils {
    /**
     * One shared factory, used by createUUID for every generated ID.
     */
    private static UUIDFactory UUID = UUIDFactory.create();
    /**
     * Level descriptions by index 0 to 2; getLevelDesc hands out this same array, not a copy.
     */
    private static String[] levelDesc = { "一般", "严重", "危险" };

    /**
     * 解析XML文本，禁止DOCTYPE声明以防止外部实体注入
     * @param xml XML文本
     * @return Document
     */
    private static Document parseXml(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        // With this feature set, any document that contains a DOCTYPE fails to parse, and every
        // caller turns that into a RuntimeException.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader.read(new StringReader(xml));
    }

    /**
	 * 解析动作执行语句参数集，转换为XML表示
	 * @param parameters 参数为Parameter,参见Parameter类的getValue()说明
	 * 由于执行动作语句参数需要保存到数据库,所以保存为XML格式
	 * @return 参数集的XML表示，此XML若不为空，则为"&lt;parameters&gt;&lt;parameter name=&quot;xxx&quot; type=&quot;xxx&quot;
	 * mandatory=&quot;xxx&quot;&gt;value&lt;/parameter&gt;...&lt;/parameters&gt;" <br>
	 * <pre>
	 * name 指定参数名
	 * type 指定参数类型
	 * mandatory 指定参数是否为强制的
	 * value 指定参数的值，其宏有两种：
	 *       1) 个人变量宏:设置动作执行sql变量语句时指定
	 *       2) 事件属性宏:格式为"${ev."+变量名+"}"
	 * </pre>
	 * @see com.ralsarex.toptea.sysmgr.actionmgmt.Parameter
	 */
    public static String parseParamToXml(List parameters) {
        // Null or empty input gives null rather than an empty <parameters/> document.
        if (parameters == null || parameters.size() == 0) {
            return null;
        }

        Document doc = DocumentHelper.createDocument();
        Element rootElem = doc.addElement("parameters");
        for (int i = 0; i < parameters.size(); i++) {
            Parameter p = (Parameter) parameters.get(i);
            Element elem = rootElem.addElement("parameter");
            elem.addAttribute("name", p.getName());
            elem.addAttribute("type", p.getType());
            // The mandatory flag is stored as the text "true" or "false".
            elem.addAttribute("mandatory", String.valueOf(p.isMandatory()));

            // A null or empty value leaves the element with no text, which parseXmlToParam reads
            // back as an empty string.
            if (p.getValue() != null && p.getValue().length() > 0) {
                elem.addText(p.getValue());
            }
        }
        return doc.asXML();
    }

    /**
	 * 把用parseParamToXml()函数处理输出的XML解析回com.linkage.toptea.sysmgr.actionmgmt.Parameter集合
	 * @param xml 参数集的XML表示
	 * @return List 参数集合
	 * @see com.ralsarex.toptea.sysmgr.actionmgmt.Parameter
	 */
    public static List parseXmlToParam(String xml) {
        if (xml == null || xml.length() == 0) {
            return null;
        }

        List l = new ArrayList(8);
        try {
            Document doc = parseXml(xml);
            Element rootElem = doc.getRootElement();
            // Thrown inside the try, so the catch below wraps it in a second RuntimeException with
            // this one as its cause.
            if (!"parameters".equals(rootElem.getName())) {
                throw new RuntimeException("解析错误：无法定位根节点parameters");
            }
            for (Iterator iter = rootElem.elementIterator(); iter.hasNext();) {
                Element elem = (Element) iter.next();
                // Child elements with any other name are skipped.
                if (!"parameter".equals(elem.getName()))
                    continue;

                Parameter p = new Parameter(elem.attributeValue("name"), elem.attributeValue("type"));
                boolean mandatory = false;
                // A missing mandatory attribute means false; Boolean.valueOf is true only for
                // "true" in any letter case.
                if (elem.attributeValue("mandatory") != null) {
                    mandatory = Boolean.valueOf(elem.attributeValue("mandatory")).booleanValue();
                }
                p.setMandatory(mandatory);
                p.setValue(elem.getText());
                l.add(p);
            }
            return l;
        } catch (Exception ex) {
            throw new RuntimeException("解析失败", ex);
        }
    }
    
	/**
	 * 告警和自定义事件触发器定义XML解析成Map
	 * @param xml 定义XML
	 * @return Map类型的属性集合
	 */
    public static Map parseXmlToMap(String xml) {
        if (xml == null || xml.length() == 0) {
            return null;
        }
        // Each getTriggerClassName call parses the document, so the definition is read up to three
        // times here.
        if(!AlarmTrigger.class.getName().equals(getTriggerClassName(xml)) && 
        		!CustomEventTrigger.class.getName().equals(getTriggerClassName(xml))){
        	return null;
        }
        Map map = null;
        String key = "";
        String value = "";
        try {
            Document doc = parseXml(xml);
            Element rootElem = doc.getRootElement();
            if (!"trigger".equals(rootElem.getName())) {
                 throw new RuntimeException("解析错误：无法定位根节点property");
            }
            
            map = new HashMap();
            for (Iterator iter = rootElem.elementIterator(); iter.hasNext();) {
                Element elem = (Element) iter.next();
                // Only property children count; ones without a name are dropped, and when names
                // repeat the later value replaces the earlier one.
                if ("property".equals(elem.getName())) {
                    key = elem.attributeValue("name");
                    value = elem.getText();
                    // 若不等于空则存放至Map
                    if(key != null){
                        value = (value == null) ? "" : value;
                    	map.put(key, value);
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("解析失败", ex);
        }
        return map;
    }
    
    /**
     * 阀值和性能触发器定义XML解析成Map
     * @param xml 定义XML
     * @return Map
     */
    public static Map thresholdTriggerParseXmlToMap(String xml){
        if (xml == null || xml.length() == 0) {
            return null;
        }
        if(!ConfigTrigger.class.getName().equals(getTriggerClassName(xml)) && 
        		!PerformanceTrigger.class.getName().equals(getTriggerClassName(xml))){
        	return null;
        }
        Map map = null;
        try {
            Document doc = parseXml(xml);
            Element rootElem = doc.getRootElement();
            if (!"trigger".equals(rootElem.getName())) {
                 throw new RuntimeException("解析错误：无法定位根节点property");
            }
            
            // The map is built only after the root check passes, so a wrong root never returns a
            // partial map.
            map = new HashMap();
            Element elem = null;
            Element e = null;
            Iterator it = null;
            for (Iterator iter = rootElem.elementIterator(); iter.hasNext();) {
            	int i = 0;
                elem = (Element) iter.next();
                // Only metadata children are read: their type attribute goes under the key "type",
                // and each child is stored by its id attribute. For example, <metadata
                // type="t"><item id="cpu">90</item></metadata> gives {type=t, cpu=90}, and later
                // metadata overwrite earlier keys.
                if(!"metadata".equals(elem.getName())){
                	continue;
                }
                if(elem.attributeValue("type") != null){
                	map.put("type", elem.attributeValue("type"));
                }
                for(it = elem.elementIterator(); it.hasNext();){
                	e = (Element)it.next();
                    // 存放至Map
                	map.put(e.attributeValue("id"), e.getText());
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("解析失败", ex);
        }
        return map;
    }
    
    /**
     * 手工触发器定义XML解析成Map
     * @param xml 定义XML
     * @return Map
     */
    public static Map manualTriggerParseXmlToMap(String xml){
        if (xml == null || xml.length() == 0) {
            return null;
        }
        if(!ManualTrigger.class.getName().equals(getTriggerClassName(xml))){
        	return null;
        }
        Map map = null;
        try {
            Document doc = parseXml(xml);
            Element rootElem = doc.getRootElement();
            if (!"trigger".equals(rootElem.getName())) {
                 throw new RuntimeException("解析错误：无法定位根节点property");
            }
            
            map = new HashMap();
            Element elem = null;
            Element e = null;
            Iterator it = null;
            for (Iterator iter = rootElem.elementIterator(); iter.hasNext();) {
                elem = (Element) iter.next();
                // Only userList children are read; the text of allow and deny goes under those
                // keys, and with repeats the last one wins.
                if(!"userList".equals(elem.getName())){
                	continue;
                }
                for(it = elem.elementIterator(); it.hasNext();){
                	e = (Element)it.next();
                    if("allow".equals(e.getName())){
                    	// 存放至Map
                    	map.put("allow", e.getText());
                    }
                    if("deny".equals(e.getName())){
                    	// 存放至Map
                    	map.put("deny", e.getText());
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("解析失败", ex);
        }
        return map;
    }
   /**
   	* 解析动作执行语句参数集，转换为Json表示
   	* @param parameters 参数为Parameter,参见Parameter类的getValue()说明
   	* @return 参数集的Json表示，形如"[{name:"xxx",type:"xxx",value:"xxx",mandatory:xxx},...]"
   	* @see com.ralsarex.toptea.sysmgr.actionmgmt.Parameter
   	*/
    public static String parseParamToJson(List parameters){
        StringBuffer buff = new StringBuffer().append("[");
        // Null or empty input yields "[]".
        if(parameters == null || parameters.size() <= 0) {

        } else {
            for(int i = 0; i < parameters.size(); i++) {
                Parameter p = (Parameter)parameters.get(i);
                // A comma goes before every entry except the first.
                if(i != 0)buff.append(",");
                buff.append("{").append("name:\"").append(escapeJsString(p.getName()));
                buff.append("\",type:\"").append(escapeJsString(p.getType()));
                // A null value becomes an empty string; the keys are left unquoted, so the output
                // is a script object literal.
                buff.append("\",value:\"").append(p.getValue() != null ? escapeJsString(p.getValue()) : "");
                buff.append("\",mandatory:").append(p.isMandatory());
                buff.append("}");
            }
        }
        buff.append("]");
        return buff.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escape characters are not
     * doubled again; for example, a"b\c becomes a\"b\\c. Null passes through unchanged.
     */
    private static String escapeJsString(String s) {
        if (s == null) {
            return s;
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    /**
	 * 根据触发器定义XML获取其触发器的类名
     * @param defineXml 定义XML
     * @return String 类名
	 */
    public static String getTriggerClassName(String defineXml){
    	if (defineXml == null || defineXml.length() == 0) {
    		return null;
        }
    	try{
    		Document doc = parseXml(defineXml);
            Element rootElem = doc.getRootElement();
            // Returns null when the root has no class attribute.
            return rootElem.attributeValue("class");
    	}catch(Exception ex){
    		throw new RuntimeException("解析失败:" + defineXml, ex);
    	}
    }

	/**
     * 得到触发器绑定的topic
     * @param defineXml xml文件
     */
    public static String getTriggerTopic(String defineXml){
    	if(defineXml == null || defineXml.length() == 0){
    		return null;
    	}
    	try{
    		Document doc = parseXml(defineXml);
            Element rootElem = doc.getRootElement();
            return rootElem.attributeValue("topic");
    	}catch(Exception ex){
    		throw new RuntimeException("解析失败:" + defineXml, ex);
    	}
    }
    
    /**
     * 得到javaScript放到触发器中的<![CDATA[]]>的脚本
     */
    public static String getTriggerScript(String defineXml){
    	if(null == defineXml || defineXml.length() == 0){
    		return null;
    	}
    	try{
    		Document doc = parseXml(defineXml);
    		Element rootElem = doc.getRootElement();
    		// The data of the root element is taken as the script, which holds the CDATA content
    		// placed directly in the root.
    		if (rootElem.getData() == null){
    			return null;
    		}
    		return rootElem.getData().toString();
    	}catch(Exception ex){
    		throw new RuntimeException("解析失败:" + defineXml, ex);
    	}
    }

	/**
	 * 生成UUID
	 * @return UUID
	 */
    public static String createUUID() {
    	// Base64 of the UUID text with '+' changed to '@' and '/' changed to '$', so neither of
    	// those two characters appears in the result.
    	return StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace('+', '@').replace('/',
    			'$');
    }
    
    /**
     * 获取警告级别描述
     * @return String[] 警告级别描述数组
     */
    public static String[] getLevelDesc() {
        return levelDesc;
    }

    /**
     * 替换平台对象宏：对象属性宏
     * @param mo 平台对象
     * @param params 执行动作语句参数组
     * @throws ActionException 平台对象为空
     */
    public static void replaceMoMacro(MoInfo mo, List params)
            throws ActionException {
        if (mo == null) {
            throw new ActionException("对象不能为空");
        }
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Parameter p = (Parameter) params.get(i);
            final String head = "${mo.";
            if (p.getValue() == null)
                continue;
            // The macro is the part between the first "${mo." and the last "}". For
            // "host=${mo.ip}", beginPos is 5 and endPos is 12, so macroName is "ip", and the whole
            // value, including "host=", is replaced by the attribute value.
            int beginPos = p.getValue().indexOf(head);
            int endPos = p.getValue().lastIndexOf("}");
            if(endPos > beginPos && beginPos != -1){
                String macroName = p.getValue().substring(beginPos + head.length(),
                        endPos);
                String macroValue = null;
                try {
                    macroValue = mo.getAttribute(macroName);
                } catch (Exception ex) {
                    // Any failure in the attribute lookup is reported as a missing attribute on
                    // this object; the original exception is not attached.
                    throw new ActionException("属性：" + macroName + "在mo：" + mo.getId()
                            + "上不存在");
                }
                // A missing value is an error only for mandatory parameters; otherwise the value
                // becomes null.
                if (macroValue == null && p.isMandatory()) {
                    throw new ActionException("参数" + p.getName() + "值不能为空");
                }
                p.setValue(macroValue);
            }
        }
    }
    
    /**
     * 获取调用线程的登录用户
     * @return 用户帐号
     */
    public static String fetchUserId() {
        // Gets user from current context
        User user = null;
        // Any failure while reading the context is treated as having no user, so the ID falls back
        // to "system".
        try {
            user = (User) Context.getContext().getAttribute(Context.USER);
        } catch (Exception e) {
        }
        if (user == null) {
            return "system";
        }
        return user.getId();
    }
    
    /**
     * 把异常堆栈转换成字符串
     * @param ex 异常
     * @return 异常堆栈字符串表示
     */
    public static String exceptionToString(Exception ex) {
        StringWriter writer = null;
        StringBuffer exceptionString = null;
        try {
            writer = new StringWriter(1024);
            ex.printStackTrace(new PrintWriter(writer));
            exceptionString = writer.getBuffer();
            return exceptionString.toString();
        } catch (Exception e) {

        } finally {
            BeanUtil.closeResource(writer);
        }
        // Reached only if writing the stack trace throws.
        return "";
    }
    
    /**
     * 格式化JSON字符串成HTML输出
     * @param str 字符串
     * @return String
     */
    public static String escapeJsonToHtml(String str) {
        if(str != null){
        	// The "\r\n" pair is replaced before a lone "\n", so a Windows line break becomes a
        	// single <BR/>.
        	str = str.replaceAll("\r\n","<BR/>");
        	str = str.replaceAll("\n","<BR/>");
            str = str.replaceAll(" ","&nbsp;"); 
            str = str.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
            str = str.replaceAll("'", "&acute;");
            // In the regex replacement "\\\\\"" stands for a backslash followed by a quote, so
            // say"hi" becomes say\"hi\".
            str = str.replaceAll("\"", "\\\\\"");
            return str;
        } else {
			return "";
        }
    }
    
    /**
     * 编码:ISO-8859-1->GB2312
     * @param str 需要编码的字符串
     * @return 编码后的字符串
     */
    public static String decode(String str){
    	if(str == null || ""==str){
    		return str;
    	}
    	try{
	    	// Turns each character back into a single ISO-8859-1 byte, then decodes those bytes as
	    	// GB2312, which restores Chinese text that was read as Latin-1. On any failure the
	    	// input is returned as it was.
	    	return new String(str.getBytes("iso-8859-1"), "gb2312");
    	}catch(Exception ex){
    		return str;
    	}
    }
}
