package com.ailk.toptea.msgct;

/**
 * Stand-in for the publish options of the message centre client (com.ailk.toptea.msgct); the
 * caller only creates it with its defaults.
 */
public class MessagePublishProperty implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
