/*
 * Collects action output packets for the actionDefault topic and joins the chunks for each serial
 * number. Once a chunk with null data ends the stream, it publishes the joined result as a
 * MapEvent on actionTopic. Partial results live in resultMap, keyed by serial number, and are
 * removed after publishing. setEventCenter must run before init, which registers the listener.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 动作返回数据处理类
 */
public class DataAcceptListener implements Listener {
    private Log logger = LogFactory.getLog(DataAcceptListener.class);
    private TopicEventCenter eventCenter;
    /**
     * Holds one ResultInfo per serial number still being received; the synchronized wrapper guards
     * single map calls only.
     */
    private Map<String,ResultInfo> resultMap = Collections.synchronizedMap(new HashMap<String,ResultInfo>());

    public void init() {
        eventCenter.addListener("actionDefault", this);
    }
    
    public boolean accepts(EventObject event) {
        if(event instanceof Packet){
            return true;
        }else{
            return false;
        }
    }

    public String getId() {
        // The id combines the class name with this instance's hash code.
        return DataAcceptListener.class.getName()+"@"+hashCode();
    }

    public void onEvent(EventObject evt) {
        Packet p = (Packet)evt;
        String serialNo = p.getSourceId();
        String resourceId = p.getHostId();
        
        String data = p.getData();
        if (logger.isDebugEnabled()){
            logger.debug("receive data,serialNo="+serialNo+",data="+data);
        }
        // The first packet for a serial number creates its entry. A packet with null data marks it
        // complete, so a stream holding a single null packet publishes a null result.
        ResultInfo result = resultMap.get(serialNo);
        if(result==null){
            result = new ResultInfo(serialNo,resourceId);
            resultMap.put(serialNo,result);
            result.appendResult(data);
        }else{
            result.appendResult(data);
        }
        //数据接收完成后发布动作事件
        if(result.isCompleted()){
            Map info = new HashMap();
            // The map carries the serial number, the joined data, and the host id of the packet
            // that ended the stream.
            info.put("_type",5);
            info.put("serialNo", serialNo);
            info.put("_data",result.getResult());
            info.put("resourceId", resourceId);
            MapEvent mapEvent = new MapEvent(this,info);
            eventCenter.publishEvent("actionTopic", mapEvent);
            // Removing the entry lets a later packet with the same serial number start a fresh
            // result.
            resultMap.remove(serialNo);
        }
    }
    
    public void setEventCenter(TopicEventCenter eventCenter){
        this.eventCenter = eventCenter;
    }

}
