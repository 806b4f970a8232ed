/*
 * Converts a list of Parameter objects to a parameters XML string and back with JDOM. Each
 * Parameter becomes a parameter element with its name, its type and description when set, and its
 * value as text. parseXmlToParam reads the same shape, and getXMLToElement parses the string with
 * external entities and DTD loading turned off.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import com.ralsarex.toptea.sysmgr.agent.Parameter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * parameter内容格式化工具类
 * 
 */
public class ParameterUtil
{
	/**
	 * 把Parameter对象的值转成Xml的文档格式,返回的是String
	 * 
	 */
	public static String parseParamToXml(List parameters)
	{
		// Null or empty input gives null, whereas a failure while building gives an empty string.
		if(parameters == null || parameters.size() == 0)
			return null;

		Document doc = new Document();
		Element rootElem;
		rootElem = new Element("parameters");
		try
		{
			doc.setRootElement(rootElem);

			for(int i = 0; i < parameters.size(); i++)
			{
				Parameter p = (Parameter) parameters.get(i);
				Element elem;
				elem = new Element("parameter");
				elem.setAttribute("name", p.getName());
				if(p.getType() != null)
					elem.setAttribute("type", p.getType());
				if(p.getDescription() != null)
					elem.setAttribute("description", p.getDescription());
				if(p.getValue() != null && p.getValue().length() > 0)
				{
					// Only the parameter named script stores its value as CDATA, so script text is
					// written unescaped inside the section.
					if("script".equals(p.getName()))
					{
						CDATA cData = new CDATA(p.getValue());
						elem.addContent(cData);
					}
					else
						elem.setText(p.getValue());
				}
				rootElem.addContent(elem);

			}
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
			return "";
		}

		XMLOutputter XMLOut = new XMLOutputter();
		// Raw format adds no indentation or line breaks, and the declaration names GB2312 even
		// though the result is a Java string.
		XMLOut.setFormat(Format.getRawFormat().setEncoding("GB2312"));

		return XMLOut.outputString(doc);
	}

	/**
	 * 把Xml的文档格式转成Parameter对象
	 * 
	 */
	public static List parseXmlToParam(String xml)
	{
		if(xml == null || xml.length() == 0)
			return null;

		List params = new ArrayList();
		try
		{
			Element rootElem = getXMLToElement(xml);
			if("parameters".equals(rootElem.getName()))
			{
				List childrenList = rootElem.getChildren();
				Iterator iter = childrenList.iterator();
				Element elem = null;
				while(iter.hasNext())
				{
					elem = (Element) iter.next();
					if("parameter".equals(elem.getName()))
					{
						Parameter p = new Parameter(
								elem.getAttributeValue("name"), elem
										.getAttributeValue("type"));
						// getText returns an empty string for an element with no content, so a
						// parameter written with a null or empty value comes back with an empty
						// value.
						p.setValue(elem.getText());
						if(elem.getAttributeValue("description") != null)
							p.setDescription(elem.getAttributeValue("description"));
						params.add(p);
					}
				}
			}
			else
			{
				// This is thrown inside the try, caught below and wrapped again, so callers see a
				// RuntimeException whose cause carries the message.
				throw new RuntimeException("解析错误：无法定位根节点parameters");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

		return params;
	}

	/**
	 * 把一个xml字符串转Element对象
	 * 
	 * @param xml
	 *            xml文本
	 * @return Element 根元素
	 */
	private static Element getXMLToElement(String xml)
	{
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document docxml = null;
		Element xmlroot = null;
		try
		{
			docxml = builder.build(new StringReader(xml));
			xmlroot = docxml.getRootElement();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return xmlroot;
	}
}
