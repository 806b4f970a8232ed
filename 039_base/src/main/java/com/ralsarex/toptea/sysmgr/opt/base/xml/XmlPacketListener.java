/*
 * Takes Packet events from two topics and turns each packet's XML data into a list of objects
 * through XmlResultProcessor. It splits that list into Performance and EventInfo arrays, sends
 * performances to PerformanceManager.updateSnap and events to AlarmManager.alert, and, when
 * collection is enabled, reports collection statistics to CcmAnalyzer. Between stages it writes a
 * status from 0 to 4 and a growing timing text into the DataInfo kept in ThreadMap under the
 * packet's thread name. All setters must be called, and init must run, before any event arrives.
 */
package com.ralsarex.toptea.sysmgr.opt.base.xml;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.data.DataInfo;
import com.ralsarex.toptea.sysmgr.agent.data.ThreadMap;
import com.ralsarex.toptea.sysmgr.ccm.CcmAnalyzer;
import com.ralsarex.toptea.sysmgr.ccm.RawDataInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.ArrayList;
import java.util.EventObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类XmlPacketListener.java的实现描述：XML作为通用的中间表示，将所有的中间数据分析
 * 转换为XML余，通过此listener将转入统一的流程。
 */
public class XmlPacketListener implements Listener {

    static Log logger =
            LogFactory.getLog(XmlPacketListener.class);

    /**
     * init subscribes to this class-name topic as well as to "stdxml".
     */
    public static String FTOPIC =XmlPacketListener.class.getName() ;
    public static String TOPIC = "stdxml";
    
    private  TopicEventCenter topicEventCenter ;
    
    private XmlResultProcessor processor;

    PerformanceManager performanceManager;

    AlarmManager alarmManager;

    CcmAnalyzer ccmAnalyzer;

    
    public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}

	public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
		this.topicEventCenter = topicEventCenter;
	}

	public void setCcmAnalyzer(CcmAnalyzer ccmAnalyzer) {
		this.ccmAnalyzer = ccmAnalyzer;
	}
	
	/**
	 * Needs topicEventCenter to be set first, otherwise a NullPointerException is thrown.
	 */
	public void init() {
		topicEventCenter.addListener(TOPIC, this);
		topicEventCenter.addListener(FTOPIC, this);
	}
	
	public void destroy() {
        topicEventCenter.removeListener(this);
    }
	
	public String getId() {
		return XmlPacketListener.class.getName();
	}

    /**
     * Casts without checking, so it relies on accepts having filtered the event; any other
     * EventObject causes a ClassCastException.
     */
    public void onEvent(EventObject event) {
    	Packet pkt = (Packet)event;
    	String sourceId= pkt.getSourceId() ;
        String data =pkt.getData();
        String threadName = pkt.getThreadName();
        DataInfo dataInfo = null;
        // timelen marks the start of the current stage, so each reported duration is the time
        // since the previous status update. It is reset only when a DataInfo exists for the
        // thread.
        long timelen = System.currentTimeMillis();
        String processStr = "";
        String processTime = pkt.getProcessTime();
        // 33: XML数据主题监听开始
        processTime = ProcessDuration.appendProcessTime(
                processTime, 33, System.currentTimeMillis());
        try {
            processStr = "XML解析开始\n";
            // Each stage fetches the DataInfo again, changes it and stores it back. A thread with
            // no entry in ThreadMap skips all status tracking but is still processed.
            dataInfo = ThreadMap.getParDataInfo(threadName);
            if(dataInfo != null){
                dataInfo.setTopicStatus(0);
                dataInfo.setProcessString(processStr);
                ThreadMap.addParDataInfo(threadName, dataInfo);
            }
        ArrayList<Object> result = new ArrayList<Object>();
        processor.processResult(data, result);
        dataInfo = ThreadMap.getParDataInfo(threadName);
        if(dataInfo != null){
            dataInfo.setTopicStatus(1);
            processStr = processStr+"解析XML更新CM,时长=" +(System.currentTimeMillis() - timelen) + "毫秒";
            dataInfo.setProcessString(processStr);
            ThreadMap.addParDataInfo(threadName, dataInfo);
            timelen = System.currentTimeMillis();
        }
        // When the processor returns nothing, the status stays at 1 and neither manager is called.
        if (result.size() == 0) return;

        //分离Performance和Event
        Performance[] pfms = null;
        EventInfo[] events = null;
        int pcount = 0, ecount = 0;
        RawDataInfo collectInfo = new RawDataInfo(sourceId);

        // The first pass only counts, so both arrays can be sized exactly. Example: [Performance,
        // "a@b", EventInfo, Performance] gives pcount=2 and ecount=1.
        for (Object item : result) {
            if (item instanceof Performance) {
                 ((Performance)item).setProcessTime(processTime);
                pcount++;
            } else if (item instanceof EventInfo) {
                ((EventInfo)item).setProcessTime(processTime);
                ecount++;
            }
        }
        pfms = new Performance[pcount];
        events = new EventInfo[ecount];

        // The counters are reset so they can serve as the next write position in each array during
        // the second pass.
        pcount = ecount = 0;
        for (Object item : result) {
            if (item instanceof Performance) {
                pfms[pcount] = (Performance) item;
                if (ccmAnalyzer.isCollectEnabled()) {
                    collectInfo.addPerformances(pfms[pcount].getMoId(),
                            pfms[pcount].getTable().getHead());
                }
                pcount++;
            } else if (item instanceof EventInfo) {
                events[ecount] = (EventInfo) item;
                if (ccmAnalyzer.isCollectEnabled()) {
                    collectInfo.addEvent(events[ecount].getMoId(), events[ecount].getSource(), events[ecount].getCode());
                }
                ecount++;
            } else if (item instanceof String) {
                if (ccmAnalyzer.isCollectEnabled()) {
                    String attrInfo = (String) item;
                    int pos = -1;
                    if ((pos = attrInfo.indexOf('@')) > 0) {
                        collectInfo.addAttribute(attrInfo.substring(0, pos), attrInfo.substring(pos + 1));
                    }
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("update performance:" + pfms.length);
            logger.debug("update alarm:" + events.length);
            for (int i = 0; i < pfms.length; i++) {
                logger.debug("pfms[" + i + "]:moId=" + pfms[i].getMoId());
            }

        }

        dataInfo = ThreadMap.getParDataInfo(threadName);
        if(dataInfo != null){
            dataInfo.setPmCount(pfms.length);
            dataInfo.setFmCount(events.length);
            ThreadMap.addParDataInfo(threadName, dataInfo);
        }


        // Each manager is called only when its array is non-empty.
        if (pfms.length > 0) {
            performanceManager.updateSnap(pfms);
        }

        dataInfo = ThreadMap.getParDataInfo(threadName);
        if(dataInfo != null){
            dataInfo.setTopicStatus(2);
            processStr = processStr+"性能入库,时长=" +(System.currentTimeMillis() - timelen) + "毫秒";
            dataInfo.setProcessString(processStr);
            ThreadMap.addParDataInfo(threadName, dataInfo);
            timelen = System.currentTimeMillis();
        }
        //处理告警
        if (events.length > 0) {
            alarmManager.alert(events);
        }
        dataInfo = ThreadMap.getParDataInfo(threadName);
        if(dataInfo != null){
            dataInfo.setTopicStatus(3);
            processStr = processStr+"告警入库,时长=" +(System.currentTimeMillis() - timelen) + "毫秒";
            dataInfo.setProcessString(processStr);
            ThreadMap.addParDataInfo(threadName, dataInfo);
            timelen = System.currentTimeMillis();
        }
        // A failure here is logged and swallowed, because the performances and alarms have already
        // been handed on. The packet therefore still counts as processed.
        if (ccmAnalyzer.isCollectEnabled()) {
            try{
                ccmAnalyzer.addCcmInfo(collectInfo);
            }catch(Exception ex){
                logger.error("采集信息统计错误",ex);
            }
        } else {
            collectInfo = null;
        }

        dataInfo = ThreadMap.getParDataInfo(threadName);
        if(dataInfo != null){
            dataInfo.setTopicStatus(4);
            processStr = processStr+"统计需要更新pm,时长=" +(System.currentTimeMillis() - timelen)+ "毫秒";
            dataInfo.setProcessString(processStr);
            ThreadMap.addParDataInfo(threadName, dataInfo);
        }

        }catch(Exception e) {
            // Logs the full XML, then rethrows runtime exceptions as they are and wraps checked
            // ones in BaseException. Stages that finished before the failure are not undone.
            logger.error("Xml采集数据处理错误:\n"+ data,e);
            if(e instanceof RuntimeException){
                throw (RuntimeException)e;
            }else{
                throw new BaseException(e);
            }
        }
    }

    /**
     * Only Packet events are accepted, which makes the cast in onEvent hold.
     */
    public boolean accepts(EventObject event) {
        return event instanceof Packet;
    }

	public void setProcessor(final XmlResultProcessor processor) {
		this.processor = processor;
	}

}
