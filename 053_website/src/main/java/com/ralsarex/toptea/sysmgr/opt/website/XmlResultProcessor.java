/*
 * Turns text that wraps an XML document into WebModule objects, one for each "mo" child of the
 * root element. The file entry points read the whole file into one string and pass it to
 * paserXmlData. That method cuts out the XML span, parses it with a Xerces DOM parser and calls
 * processMo for each module. processMo fills a head map from the id attribute and the header
 * elements, and a data map from the "file" entries. Each result is appended to the list the caller
 * supplies.
 */
package com.ralsarex.toptea.sysmgr.opt.website;

import com.ralsarex.toptea.exception.BaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * <p>Title: 解析网管输出的Xml结果串</p>
 * <p>Description: 解析XMl输出结果，保存为WebModule 数据模型
 * </p>
 * @see WebModule 
 */
public class XmlResultProcessor {
	/**
	 * Header element names that processMo accepts, compared case-insensitively by isNodeName.
	 */
	private static String[] NODE_NAMES = { "date", "type", "webhome", "data",
			"identifier" };

	private static final int ATTRIBUTE = 0;

	private static final int PERFORMANCE = 1;

	private static final int ALARM = 2;

	private static final int INNER_GROUP = 3;

	/**
	 * Maps both numeric strings and severity names to the same integer grades, so "MAJOR" and "3"
	 * both give 3, and "CLEAR" and "-2" both give -2.
	 */
	private static Map GRADE_MAPPING = new HashMap();
	static {
		GRADE_MAPPING.put("-2", new Integer(-2));
		GRADE_MAPPING.put("1", new Integer(1));
		GRADE_MAPPING.put("2", new Integer(2));
		GRADE_MAPPING.put("3", new Integer(3));
		GRADE_MAPPING.put("4", new Integer(4));
		GRADE_MAPPING.put("CLEAR", new Integer(-2));
		GRADE_MAPPING.put("WARNING", new Integer(1));
		GRADE_MAPPING.put("MINOR", new Integer(2));
		GRADE_MAPPING.put("MAJOR", new Integer(3));
		GRADE_MAPPING.put("CRITICAL", new Integer(4));
	}

	/** 
	 * 记录本类中的日志信息 
	 */
	static final Category log = Category
			.getInstance(XmlResultProcessor.class);

	public static void paserXmlData(String data, ArrayList result) throws SAXException, IOException {
		String xml = null;
		// Keeps only the text from the first '<' to the last '>'; for example "OK <r/> end" is
		// reduced to "<r/>". Text with no bracket, or with the last '>' before the first '<',
		// throws BaseException carrying the raw text.
		int begin = data.indexOf('<');
		int end = data.lastIndexOf('>');
		if ((begin == -1) || (end == -1) || (end < begin)) {
			throw new BaseException("输出结果非法\n" + data);
		}
		xml = data.substring(begin, end + 1);
		
		Reader r = new StringReader(xml);
		DOMParser p = new DOMParser();
		// 禁止加载外部实体和外部DTD
		p.setFeature("http://xml.org/sax/features/external-general-entities", false);
		p.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		p.parse(new InputSource(r));
		Element root = p.getDocument().getDocumentElement();
		NodeList nl = root.getChildNodes();
		// Only direct children of the root named exactly "mo" (case-sensitive) become modules;
		// text nodes and other elements are skipped.
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if ((node.getNodeType() == Node.ELEMENT_NODE)
					&& "mo".equals(node.getNodeName())) {
				Element e = (Element) node;
				result.add(processMo(e));
			}
		}
	}
	
	public static WebModule processMo(Element moNode) {
		HashMap headMap = new HashMap();
		HashMap dataMap = new HashMap();
		WebModule wm = new WebModule(headMap,dataMap);
		String moId = getDomAttribute(moNode,"id");
		headMap.put("id",moId);
		NodeList nodeList = moNode.getChildNodes();
		// A mo with exactly one child node is treated as an error reply: that node's value goes
		// under "error" and the data map stays empty. If the single child is an element, its node
		// value is null.
		if (nodeList.getLength() == 1) {
			Node node = nodeList.item(0);
			headMap.put("error",node.getNodeValue());
			return wm;
		}
		// A header element that appears twice overwrites the earlier value, and an element with no
		// child text stores "".
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if ((node.getNodeType() == Node.ELEMENT_NODE) && isNodeName(node.getNodeName())) {
				Element e = (Element) node;
				if (e.getNodeName().equalsIgnoreCase("date")) {
					Node n = e.getFirstChild();
					headMap.put("date",(n == null) ? "" : n.getNodeValue());
				} else if (e.getNodeName().equalsIgnoreCase("type")) {
					Node n = e.getFirstChild();
					headMap.put("type",(n == null) ? "" : n.getNodeValue());
				} else if (e.getNodeName().equalsIgnoreCase("webhome")) {
					Node n = e.getFirstChild();
					headMap.put("webhome",(n == null) ? "" : n.getNodeValue());
				} else if (e.getNodeName().equalsIgnoreCase("identifier")) {
					Node n = e.getFirstChild();
					headMap.put("identifier",(n == null) ? "" : n.getNodeValue());
				} else if (e.getNodeName().equalsIgnoreCase("data")) {
					NodeList dataList = e.getChildNodes();
					for (int j = 0;j < dataList.getLength(); j++) {
						Node dataNode = dataList.item(j);
						// Each "file" element under "data" adds a name-to-value entry. A repeated
						// name keeps the last value, and a missing attribute reads as "" under DOM
						// rules.
						if ((dataNode.getNodeType() == Node.ELEMENT_NODE) && dataNode.getNodeName().equals("file")) {
							Element data = (Element) dataNode;
							dataMap.put(getDomAttribute(data,"name"),getDomAttribute(data,"value"));
						}
					}
				}
			}
		}
		return wm;
	}
	
	public static void paserXmlDataFromFile(File file, ArrayList result) throws SAXException, IOException {
		StringBuffer dataBuffer = new StringBuffer();
		BufferedReader br = null;
		// FileReader decodes the file with the platform default charset.
		br = new BufferedReader(new FileReader(file.getPath()));
		try {
			String line = "";
			// readLine strips line terminators, so lines are joined with no separator and text
			// that spans lines inside an element loses its line breaks.
			while ((line = br.readLine()) != null) {
				dataBuffer.append(line);
			}
		} finally {
			br.close();
		}
		paserXmlData(dataBuffer.toString(),result);
	}
	
	public static void paserXmlDataFromFile(String fileName, ArrayList result) throws SAXException, IOException {
		paserXmlDataFromFile(new File(fileName),result);
	}
	 	
	private static String getDomAttribute(Element e,String name) {
		return e.getAttribute(name);
	}

	private static boolean isNodeName(String nodeName) {
		for (int i = 0; i < NODE_NAMES.length; i++) {
			if (nodeName.equalsIgnoreCase(NODE_NAMES[i])) {
				return true;
			}
		}
		return false;
	}
	
	

	/**
	 * Prints each entry as key=value. The explicit "\n" plus println leaves a blank line after
	 * every entry, and the order follows HashMap iteration.
	 */
	public static void disPlayMapData(HashMap data) {
		for (Iterator iterData = data.entrySet().iterator();iterData.hasNext();) {
			Map.Entry entry = (Map.Entry)iterData.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			String line = key +"=" +val+"\n";
			System.out.println(line);
		}
	}
}
