package com.ailk.toptea.msgct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the message centre server of a separate product: each text published to a
 * destination is kept in memory, in order, with its headers.
 */
public class MemoryMessageCenter implements IMessageCenter
{
	private final Map messages = new HashMap();

	public void publishTextMessage(String destination, boolean persistent, String text)
	{
		publishTextMessage(destination, persistent, text, new MessagePublishProperty(), new Properties());
	}

	public synchronized void publishTextMessage(String destination, boolean persistent, String text,
			MessagePublishProperty property, Properties headers)
	{
		List list = (List) messages.get(destination);
		if (list == null)
		{
			list = new ArrayList();
			messages.put(destination, list);
		}
		Map message = new HashMap(headers);
		message.put("text", text);
		list.add(message);
	}

	/**
	 * The messages published to a destination: maps of the headers and "text".
	 */
	public synchronized List getMessages(String destination)
	{
		List list = (List) messages.get(destination);
		return list == null ? new ArrayList() : new ArrayList(list);
	}
}
