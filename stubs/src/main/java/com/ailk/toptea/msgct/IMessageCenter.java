package com.ailk.toptea.msgct;

import java.util.Properties;

/**
 * Stand-in for the message centre client of a separate product (com.ailk.toptea.msgct), which is
 * not served by any registry. Only the members 019_actionmgmt calls; MemoryMessageCenter keeps
 * what is published in memory.
 */
public interface IMessageCenter
{
	public void publishTextMessage(String destination, boolean persistent, String text);

	public void publishTextMessage(String destination, boolean persistent, String text,
			MessagePublishProperty property, Properties headers);
}
