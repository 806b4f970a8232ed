/*
 * Observable base class whose subclasses return the XML elements registered under an extension
 * point id.
 */
package com.ralsarex.toptea.sysmgr.webframe;

import java.util.Observable;

import org.w3c.dom.Element;

public abstract class ExtensionRegistry extends Observable
{	
	public abstract Element[] getExtensionPoint(String id);
}
