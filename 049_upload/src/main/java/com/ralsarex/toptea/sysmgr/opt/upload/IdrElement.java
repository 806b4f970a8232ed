/*
 * Builds JDOM elements that are given the idr namespace by every constructor, whatever namespace
 * argument is passed, and writes a dash in place of empty text content.
 */
package com.ralsarex.toptea.sysmgr.opt.upload;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

public class IdrElement extends Element {
	private static final long serialVersionUID = 8416611842920401798L;
	public static final Namespace idrNs = Namespace.getNamespace("idr",
			"http://www.cmcc.com/namespaces/IDR");
	public static final Namespace xsiNs = Namespace.getNamespace("xsi",
			"http://www.w3.org/2001/XMLSchema-instance");

	protected IdrElement() {
		this.setNamespace(idrNs);
	}

	public IdrElement(String name) {
		this(name, idrNs);
	}

	public IdrElement(String name, String ns) {
		this(name, idrNs);
	}

	public IdrElement(String name, String id, String ns) {
		this(name, idrNs);
	}

	public IdrElement(String name, Namespace namespace) {
		super(name, idrNs);
	}

	/**
	 * Null or empty text becomes "-". The recursive call passes "-", which is not empty, so it
	 * takes the Text branch and the recursion stops after one step.
	 */
	public Element addContent(String child) {
		if (StringUtils.isEmpty(child)) {
			return this.addContent("-");
		}
		return this.addContent(new Text(child));
	}
}
