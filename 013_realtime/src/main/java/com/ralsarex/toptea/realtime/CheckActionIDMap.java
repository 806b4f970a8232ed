/*
 * Every two minutes, scans actionIDMap while holding the actionDelayMap lock. Each key whose last
 * reset time, stored as epoch seconds in a string, is at least 60 seconds old gets a timeout
 * ActionMessage sent through MessageInToptea.aec and is removed from actionIDMap.
 */
package com.ralsarex.toptea.realtime;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMessage;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 清除actionIDMap里的信息的
 * 
 *
 */
class CheckActionIDMap extends Thread {
	Log logger = LogFactory.getLog(AgentFile.class);

	public void run() {
		while (true) {
			synchronized (MessageInToptea.actionDelayMap) {
				logger.debug("~~~进入CheckActionIDMap线程~~~~检查是否有过期的actionID~~~");
				Iterator it = MessageInToptea.actionIDMap.keySet().iterator();
				while (it.hasNext()) {
					String id = (String) it.next();
					String lastResetTime = (String) MessageInToptea.actionDelayMap
							.get(id);
					// 当前时间
					int time = (int) (System.currentTimeMillis() / 1000);
					// 超过60秒视为超时
					if (lastResetTime != null && !lastResetTime.equals("")
							&& (time - Integer.parseInt(lastResetTime)) >= 60) {
						logger.debug("过期删除ActionID信息。唯一标识："+id+",当前时间："+time+",上次重置时间："+lastResetTime);
						String action_id = (String) MessageInToptea.actionIDMap
								.get(id);
						// 发送超时消息
						ActionMessage ams = new ActionMessage(this,action_id,"动作应答返回超时!");
						MessageInToptea.aec.sendMessage(ams);
						// 删除
						it.remove();
					}
				}

			}

			try {
				// With a 60-second threshold and a 120-second sleep, an entry can last up to about
				// 180 seconds after its last reset.
				Thread.sleep(1000 * 60 * 2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

}
