/*
 * A JDOM element that always uses the idr namespace and writes "-" in place of empty text content.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

public class IdrElement extends Element{

	private static final long serialVersionUID = 8416611842920401798L;
	
	public final static Namespace idrNs = Namespace.getNamespace("idr",
	"http://www.cmcc.com/namespaces/IDR");
	
	public final static Namespace xsiNs = Namespace.getNamespace("xsi",
	"http://www.w3.org/2001/XMLSchema-instance");
	
	protected IdrElement(){
		this.setNamespace(idrNs);
	}
	
	public IdrElement(String name){
		this(name,idrNs);
	}

	public IdrElement(String name, String uri){
		this(name,idrNs);
	}
	
	public IdrElement(String name, String prefix, String uri){
		this(name,idrNs);
	}
	
	/**
	 * Every constructor ends here, so any given uri, prefix or namespace is ignored in favour of
	 * idrNs.
	 */
	public IdrElement(String name, Namespace namespace){
		super(name,idrNs);
	}
	
	/** 空内容以"-"代替 */
	public Element addContent(String content){
		// Null or empty content recurses once with "-", which is not empty, so a "-" text node is
		// added.
		if (StringUtils.isEmpty(content))
			return addContent("-");
		
		return addContent(new Text(content));
	}
}
