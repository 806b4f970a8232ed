/*
 * Maps a tree node to its identity, link URL, target and icon URL strings.
 */
package com.ralsarex.toptea.sysmgr.web;

public interface TreeRenderer {
	String getIdentity(Object node);
	String getLinkURL(Object node);
	String getTarget(Object node);
	String getIconURL(Object node);
}
