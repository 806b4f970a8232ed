/*
 * Static helpers for the action module. They convert Parameter lists to and from XML with dom4j
 * and render them as JSON-like text. They read the class, topic and script from a trigger's define
 * XML, make id strings, and replace ${mo.x} macros with attributes of a MoInfo. They also get the
 * current user id, turn stack traces into text, escape text for HTML, and re-decode strings.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ActionUtils {
	/**
	 * A single UUIDFactory is created once and shared by every createUUID call.
	 */
	private static UUIDFactory UUID = UUIDFactory.create();
	/**
	 * getLevelDesc returns this array itself, so a caller that writes into it changes the labels
	 * for every later caller.
	 */
	private static String[] levelDesc = new String[] { "一般", "严重", "危险" };

	/**
	 * 将一个Parameter类型List转换成一个XML参数
	 * 
	 * @param parameters
	 *            -- 待转换的Parameter List
	 * @return 返回一个XML格式的String
	 */
	public static String parseParamToXml(List parameters) {
		// A null or empty list gives null rather than an empty parameters document.
		if (parameters == null || parameters.size() == 0)
			return null;

		Document doc = DocumentHelper.createDocument();
		Element rootElem = doc.addElement("parameters");
		for (int i = 0; i < parameters.size(); i++) {
			Parameter p = (Parameter) parameters.get(i);
			Element elem = rootElem.addElement("parameter");
			elem.addAttribute("name", p.getName());
			elem.addAttribute("type", p.getType());
			elem.addAttribute("mandatory", String.valueOf(p.isMandatory()));
			// A null or empty value writes no text, so both cases produce the same element.
			if (p.getValue() != null && p.getValue().length() > 0)
				elem.addText(p.getValue());
		}
		return doc.asXML();
	}

	/**
	 * 将一个formated的XML转换为List
	 * 
	 * @param xml
	 *            -- 待解析的XML
	 */
	public static List parseXmlToParam(String xml) {
		// A null or empty input gives null, not an empty list.
		if (xml == null || xml.length() == 0)
			return null;

		List l = new ArrayList(8);
		try {
			Document doc = DocumentHelper.parseText(xml);
			Element rootElem = doc.getRootElement();
			// This throw is inside the try, so the catch below wraps it as the cause of a "解析失败"
			// RuntimeException.
			if (!"parameters".equals(rootElem.getName())) {
				throw new RuntimeException("解析错误：无法定位根节点parameters");
			}
			for (Iterator iter = rootElem.elementIterator(); iter.hasNext();) {
				Element elem = (Element) iter.next();
				// Child elements with any other name are skipped without error.
				if ("parameter".equals(elem.getName())) {
					Parameter p = new Parameter(elem.attributeValue("name"),
							elem.attributeValue("type"));
					boolean mandatory = false;
					// If the mandatory attribute is missing, the value stays false.
					// Boolean.valueOf is true only for "true", in any letter case.
					if (elem.attributeValue("mandatory") != null)
						mandatory = Boolean.valueOf(elem
								.attributeValue("mandatory"));
					p.setMandatory(mandatory);
					p.setValue(elem.getText());
					l.add(p);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException("解析失败", ex);
		}
		return l;
	}

	/**
	 * 将Paramter Lst转换成json
	 */
	public static String parseParamToJson(List parameters) {
		// Keys are written unquoted and values are inserted as they are. For example, name a, type
		// string, a null value and mandatory true give
		// [{name:"a",type:"string",value:"",mandatory:true}]. A null or empty list gives [].
		StringBuffer buff = new StringBuffer("[");
		if (parameters != null && parameters.size() > 0) {
			for (int i = 0; i < parameters.size(); i++) {
				Parameter p = (Parameter) parameters.get(i);
				if (i != 0)
					buff.append(",");
				buff.append("{name:\"").append(p.getName());
				buff.append("\",type:\"").append(p.getType());
				buff.append("\",value:\"").append(
						(p.getValue() != null ? p.getValue() : ""));
				buff.append("\",mandatory:").append(p.isMandatory()).append("}");
			}
		}
		buff.append("]");
		return buff.toString();
	}

	/**
	 * Returns the root element's class attribute, or null if the attribute is absent or the input
	 * is empty. XML that fails to parse throws a RuntimeException whose message contains the
	 * input.
	 */
	public static String getTriggerClassName(String defineXml) {
		if (defineXml == null || defineXml.length() == 0)
			return null;
		try {
			Document doc = DocumentHelper.parseText(defineXml);
			return doc.getRootElement().attributeValue("class");
		} catch (Exception ex) {
			throw new RuntimeException("解析失败:" + defineXml, ex);
		}
	}

	/**
	 * Same rules as getTriggerClassName, but reads the root element's topic attribute.
	 */
	public static String getTriggerTopic(String defineXml) {
		if (defineXml == null || defineXml.length() == 0)
			return null;
		try {
			Document doc = DocumentHelper.parseText(defineXml);
			return doc.getRootElement().attributeValue("topic");
		} catch (Exception ex) {
			throw new RuntimeException("解析失败:" + defineXml, ex);
		}
	}

	/**
	 * Returns the root element's data as text, or null when there is none. Parse failures are
	 * wrapped the same way as in the methods above.
	 */
	public static String getTriggerScript(String defineXml) {
		if (defineXml == null || defineXml.length() == 0)
			return null;
		try {
			Document doc = DocumentHelper.parseText(defineXml);
			Element rootElem = doc.getRootElement();
			if (rootElem.getData() == null)
				return null;
			return rootElem.getData().toString();
		} catch (Exception ex) {
			throw new RuntimeException("解析失败:" + defineXml, ex);
		}
	}

	/**
	 * 创建一个UUID.
	 * 
	 * @return 返回一个UUID String
	 */
	public static String createUUID() {
		// The bytes of a new UUID go through StringUtil.encodeBase64, and then every '+' becomes
		// '@' and every '/' becomes '$'.
		return StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace(
				'+', '@').replace('/', '$');
	}

	/**
	 * 返回告警级别描述资源数组
	 */
	public static String[] getLevelDesc() {
		return levelDesc;
	}

	/*
	 * 替换参数值中的mo宏
	 */
	public static void replaceMoMacro(MoInfo mo, List params)
			throws RemoteActionException {
		// The mo check comes before the params check, so a null mo throws even when params is null
		// or empty.
		if (mo == null)
			throw new RemoteActionException("对象不能为空");

		if (params == null)
			return;

		for (int i = 0; i < params.size(); i++) {
			Parameter p = (Parameter) params.get(i);
			if (p.getValue() == null)
				continue;
			// The macro runs from the first "${mo." to the last "}". For "x${mo.name}y", beginPos
			// is 1 and endPos is 10, so the name is substring(6,10), which is "name". The whole
			// value, including "x" and "y", is then replaced. With two macros in one value, the
			// name spans from the first macro to the last closing brace.
			int beginPos = p.getValue().indexOf("${mo.");
			int endPos = p.getValue().lastIndexOf("}");
			if (endPos > beginPos && beginPos != -1) {
				String macroName = p.getValue().substring(
						beginPos + "${mo.".length(), endPos);
				String macroValue = null;
				try {
					// Any exception from getAttribute becomes a RemoteActionException that names
					// the attribute and the mo id.
					macroValue = mo.getAttribute(macroName);
				} catch (Exception ex) {
					throw new RemoteActionException("属性：" + macroName + "在mo："
							+ mo.getId() + "上不存在");
				}
				// A null attribute value is an error only for a mandatory parameter. Otherwise the
				// value is simply set to null.
				if (macroValue == null && p.isMandatory())
					throw new RemoteActionException("参数" + p.getName() + "值不能为空");
				// The Parameter is changed in place, so the caller's list holds the substituted
				// values afterwards.
				p.setValue(macroValue);
			}
		}//end for
	}//end method

	/**
	 * Any failure while reading the context is ignored. If no user is found, the id "system" is
	 * returned.
	 */
	public static String fetchUserId() {
		User user = null;
		try {
			user = (User) Context.getContext()
					.getAttribute(Context.USER);
		} catch (Exception e) {
		}
		if (user == null)
			return "system";
		return user.getId();
	}

	/**
	 * 获取异常堆栈
	 * 
	 * @param ex
	 */
	public static String exceptionToString(Exception ex) {
		// Prints the full stack trace into an in-memory writer. If that fails, an empty string is
		// returned.
		StringWriter writer = null;
		StringBuffer exceptionString = null;
		try {
			writer = new StringWriter(1024);
			ex.printStackTrace(new PrintWriter(writer));
			exceptionString = writer.getBuffer();
			return exceptionString.toString();
		} catch (Exception e) {
			return "";
		} finally {
			BeanUtil.closeResource(writer);
		}
	}

	/**
	 * 将js的String转化成html的String
	 * 
	 * @param str
	 */
	public static String escapeJsonToHtml(String str) {
		if (str != null) {
			// "\r\n" has to be replaced before "\n"; in the other order a CRLF would leave a stray
			// "\r" in front of the <BR/>.
			str = str.replaceAll("\r\n", "<BR/>");
			str = str.replaceAll("\n", "<BR/>");
			str = str.replaceAll(" ", "&nbsp;");
			str = str.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
			str = str.replaceAll("'", "&acute;");
			// In the replacement string, "\\\\" is a literal backslash, so each double quote
			// becomes \".
			str = str.replaceAll("\"", "\\\\\"");
			return str;
		} else {
			return "";
		}
	}

	public static String decode(String str) {
		if (str == null || "" == str) {
			return str;
		} else {
			try {
				// Each char is taken as its ISO-8859-1 byte and the bytes are decoded as GB2312.
				// If decoding throws, the input is returned unchanged.
				return new String(str.getBytes("iso-8859-1"), "gb2312");
			} catch (Exception e) {
				return str;
			}
		}
	}

}
