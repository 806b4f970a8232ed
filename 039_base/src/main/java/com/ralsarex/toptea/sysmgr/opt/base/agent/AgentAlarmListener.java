/*
 * Turns agent alarm packets into alarm events. Once init registers it on the "agent.alarm" topic,
 * each Packet it accepts is matched by host id to a configured agent MO. The packet data is parsed
 * by the XML result processor into EventInfo objects, which are stamped with the MO's dot id and
 * raised through the alarm manager. The four collaborators are injected through setters and must
 * be set before init and before any event arrives; events from a host with no matching MO are only
 * logged.
 */
package com.ralsarex.toptea.sysmgr.opt.base.agent;

import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.base.xml.XmlResultProcessor;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentAlarmListener extends AbstractListener {
    private static Log logger = LogFactory.getLog(AgentAlarmListener.class);

    private TopicEventCenter eventCenter;
    private AlarmManager alarmManager;
    private ConfigManager configManager;
    private XmlResultProcessor processor;
    
    public void init() {
        // Registration depends on eventCenter already being injected; without init no packets are
        // delivered to this listener.
        eventCenter.addListener("agent.alarm", this);
    }

    public void destroy() {
    }

    public void onEvent(EventObject event) {
        Packet pk = (Packet) event;
        String hostId = pk.getHostId();
        String dn = null;//moId
        // Linear search over the agent MOs: the first whose "host" attribute equals the packet's
        // host id wins, and dn stays null if none match or the lookup returns null.
        MoInfo[] moArray = configManager.findMoByType("toptea_agent");
        for(int i=0;moArray!=null&&i<moArray.length;i++){
        	if (hostId.equals(moArray[i].getAttribute("host"))) {
            	dn = moArray[i].getDotId();
    			break;
            }
        }
        

        List<EventInfo> result = new ArrayList<EventInfo>(4);
        try {
            // The processor fills result in place; an empty list means there is nothing to report,
            // so the method returns before touching the alarm manager.
            this.processor.processResult(pk.getData(), result);
            if (result.size() == 0) return;            
        
            EventInfo[] events = result.toArray(new EventInfo[result.size()]);

            if(dn != null) {
            	for (int i = 0; i < events.length; i++) {
                    events[i].setMoId(dn);
                    events[i].setCreatorId("agent@" + dn);
                    events[i].setCreatorType(2);
                }

            	this.alarmManager.alert(events);
            } else {
            	for (int i = 0; i < events.length; i++) {
                   logger.error("主机("+hostId+"):" + events[i].getContent());
                }
            }   
        } catch (Exception e) {
        	// Any exception from parsing or alerting is logged here and not rethrown to the
        	// caller.
        	logger.error("处理Agent告警失败", e);
        }
    }

    public boolean accepts(EventObject event) {
        // Only Packet instances pass, and the cast at the top of onEvent relies on this.
        if (event instanceof Packet) return true;
        else return false;
    }

    /**
     * Setter for property 'alarmManager'.
     *
     * @param alarmManager Value to set for property 'alarmManager'.
     */
    public void setAlarmManager(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }


    /**
     * Setter for property 'eventCenter'.
     *
     * @param eventCenter Value to set for property 'eventCenter'.
     */
    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    /**
     * Setter for property 'configManager'.
     *
     * @param configManager Value to set for property 'configManager'.
     */
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }


    /**
     * Setter for property 'processor'.
     *
     * @param processor Value to set for property 'processor'.
     */
    public void setProcessor(XmlResultProcessor processor) {
        this.processor = processor;
    }


}
