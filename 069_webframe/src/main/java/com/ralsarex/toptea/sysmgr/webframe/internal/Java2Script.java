/*
 * Turns an object graph into JavaScript source by running a DWR servlet against a mock servlet
 * config. configure adds a DWR config that routes every class in this internal package through
 * WidgetConverter. WidgetConverter writes each readable bean property as an assignment, with
 * special forms for class, declares and URL. convert initialises the servlet on its first call and
 * returns the variable setup code followed by a return of the top-level variable.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import uk.ltd.getahead.dwr.Configuration;
import uk.ltd.getahead.dwr.ConversionException;
import uk.ltd.getahead.dwr.Converter;
import uk.ltd.getahead.dwr.ConverterManager;
import uk.ltd.getahead.dwr.DWRServlet;
import uk.ltd.getahead.dwr.OutboundContext;
import uk.ltd.getahead.dwr.OutboundVariable;
import uk.ltd.getahead.dwr.convert.BeanConverter;
import uk.ltd.getahead.dwr.util.JavascriptUtil;

public class Java2Script extends DWRServlet
{
	static Log log = LogFactory.getLog(WebFrameManager.class);
	private ConverterManager converter;
	
	public String convert(Object obj) throws Exception
	{
		// Only the first call runs servlet init, which in turn invokes configure; the converter
		// manager it yields is then reused.
		if(converter == null)
		{
			MockServletConfig sc = new MockServletConfig(new MockServletContext());
			sc.addInitParameter("skipDefaultConfig","true");
			
			init(sc);
			converter = (ConverterManager)container.getBean(ConverterManager.class.getName());
		}
		
		OutboundContext outboundcontext = new OutboundContext();
		OutboundVariable outbound = converter.convertOutbound(obj, outboundcontext);
		
		// Result shape: all declaration code, then "return <var>;", usable as a function body.
		return new StringBuffer(String.valueOf(outbound.getInitCode()))
			.append("return ").append(outbound.getAssignCode())
			.append(";").toString();
	}
	
	public static class WidgetConverter extends BeanConverter implements Converter
	{	
		private JavascriptUtil jsutil = new JavascriptUtil();
		
		/**
		 * Strings beginning with "function" are emitted raw as code; others are escaped and
		 * quoted, e.g. abc becomes "abc"; null becomes the null literal.
		 */
		private StringBuffer toJavaScript(StringBuffer buffer, String value)
		{
			if(value == null)
			{
				buffer.append("null");
			}
			else if(value.startsWith("function"))
			{
				buffer.append(value);
			}
			else
			{
				buffer.append("\"");
				buffer.append(jsutil.escapeJavaScript(value));
				buffer.append("\"");
			}
			
			return buffer;
		}
		
		public String convertOutbound(Object data, String varname, OutboundContext outctx) throws ConversionException
		{
			StringBuffer buffer = new StringBuffer();
			
			buffer.append("var ");
			buffer.append(varname);
			// Starts from an empty object literal so each property can then be assigned onto it.
			buffer.append("={};");
			
			try
			{
				BeanInfo info = this.getBeanInfo(data);
				PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
				
				for(int i=0;i<descriptors.length;i++)
				{
					PropertyDescriptor descriptor = descriptors[i];
					
					String name = descriptor.getName();
					
					try
					{
						Method getter = descriptor.getReadMethod();
						if(getter != null)
						{
							// The class property becomes a type field with the simple class name;
							// e.g. ...internal.Classic gives type="Classic".
							if(name.equals("class"))
							{
								// 类型
								buffer.append(varname);
								buffer.append(".type=\"");
								String className = data.getClass().getName();
								buffer.append(className.substring(className.lastIndexOf('.') + 1));
								buffer.append("\";");
							}
							else
							{
								Object value = getter.invoke(data);
								// Each Declare value in the map is written raw as code under its
								// id, without conversion.
								if(name.equals("declares"))
								{
									Map declares = (Map)value;
									Iterator it = declares.values().iterator();
									while(it.hasNext())
									{
										Declare dec = (Declare)it.next();
										buffer.append(varname);
										buffer.append('.');
										buffer.append(dec.getId());
										buffer.append("=");
										buffer.append(dec.getValue());
										buffer.append(';');
									}
								}
								else if(name.equals("URL"))
								{
									buffer.append(varname);
									buffer.append(".URL=");
									toJavaScript(buffer,(String)value);
									buffer.append(';');
								}
								else
								{
									// Other properties go through the DWR converter manager; its
									// init code must come before the assignment that uses its
									// variable.
									OutboundVariable nested = getConverterManager().convertOutbound(value, outctx);
									buffer.append(nested.getInitCode());
									buffer.append(varname);
									buffer.append('.');
									buffer.append(name);
									buffer.append('=');
									buffer.append(nested.getAssignCode());
									buffer.append(';');
									// Adds a line break after properties at index 0, 10, 20 and so
									// on.
									if(i % 10 == 0)buffer.append('\n');
								}
							}
						}
					}
					catch(Exception ex)
					{
						log.warn(new StringBuffer("Failed to convert ").append(name).toString(), ex);
					}
				}
			}
			catch (IntrospectionException ex)
			{
				throw new ConversionException(ex);
			}
			
			buffer.append('\n');
			return buffer.toString();
		}
	}
	
	public void configure(ServletConfig config, Configuration configuration) throws ServletException
	{
		super.configure(config, configuration);
		
		// Inline DWR config that registers WidgetConverter as "widget" and applies it to every
		// class in this package.
		String xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<!DOCTYPE dwr PUBLIC \"-//GetAhead Limited//DTD Direct Web Remoting 1.0//EN\" \"http://www.getahead.ltd.uk/dwr/dwr10.dtd\">")
			.append("<dwr>")
			.append("  <init>")
			.append("\t<converter id=\"widget\" class=\"").append(WidgetConverter.class.getName()).append("\"/>")
			.append("  </init>")
			.append("  <allow>")
			.append("\t<convert converter=\"widget\" match=\"com.ralsarex.toptea.sysmgr.webframe.internal.*\"/>")
			.append("  </allow>")
			.append("</dwr>").toString();
		
		try
		{
			configuration.addConfig(new ByteArrayInputStream(xml.getBytes()));
		}
		catch (Exception ex)
		{
			throw new ServletException(ex);
		}
	}
}
