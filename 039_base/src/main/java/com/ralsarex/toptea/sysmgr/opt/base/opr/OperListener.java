/*
 * Collects output for one flow/object operation topic and records when that operation has
 * finished. An OperEventObject appends its message and finishes; a Packet appends its data, and a
 * Packet with null data finishes instead. It accepts every event.
 */
package com.ralsarex.toptea.sysmgr.opt.base.opr;

import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;

import java.util.EventObject;

public class OperListener extends LifeCycleListener {

	public OperListener(String listenerId){
		setId(listenerId);
	}

	
	StringBuffer change=new StringBuffer("");
	
	protected void setChangedString(String strchange){
		change.append(strchange);
	}
	
	/**
	 * Each read returns all text since the previous read, empties the buffer and calls
	 * resetCounter.
	 */
	public String getChangedString(){
		resetCounter();
		String temp;
		synchronized (change) {
			temp = change.toString();
			change.delete(0, change.length());
			change.append("");
		}
		return temp;
	}
	
	private String string = "";
	public String getString(){
		return string;
	}
	private volatile boolean finish = false;
	public boolean getFinish(){
		return finish;
	}
	public void onEvent(EventObject event) {
		if (event instanceof OperEventObject) {
			OperEventObject operEvent = (OperEventObject) event;
			setChangedString((String) operEvent.getMessage());
			finish = true;
		}else if ((Object) event instanceof Packet) {
			Packet packet = (Packet) (Object) event;
			String data = packet.getData();
			if (data == null)
				finish = true;
			else
				setChangedString(packet.getData());
		}
	}

	public boolean accepts(EventObject event) {
		return true;
	}
}
