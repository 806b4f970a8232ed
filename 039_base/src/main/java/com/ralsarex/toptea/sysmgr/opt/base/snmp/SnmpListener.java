/*
 * Receives SNMP messages on a UDP port and turns matching ones into alarm events. init loads a
 * condition map from conf/snmp_condition.xml beside the classpath root, then starts one thread
 * that opens the listener and parks, and another that reloads the conditions every five seconds
 * when the file's modification time grows. For each message, processPdu first offers it to a
 * TrapProcessor registered in Context whose enterprise matches the parsed one. Otherwise it
 * evaluates each condition as OGNL against the PduToMap view and, for the first true one,
 * evaluates its paired expression into a map describing the event. snmpport, configManager and
 * alarmManager must be set before init.
 */
package com.ralsarex.toptea.sysmgr.opt.base.snmp;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.fm.util.ChangeDateType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ognl.OgnlOps;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SnmpListener implements CommandResponder {
    private Log logger = LogFactory.getLog(this.getClass());
    private String snmpport;
    public String getSnmpport() {
        return snmpport;
    }
    public void setSnmpport(String snmpport) {
        this.snmpport = snmpport;
    }
    private ConfigManager configManager = null;
    private AlarmManager alarmManager = null;
    private MultiThreadedMessageDispatcher dispatcher;

    public void setAlarmManager(AlarmManager am) {
        this.alarmManager = am;
    }
    public AlarmManager getAlarmManager(){
        return this.alarmManager;
    }
    public void setConfigManager(ConfigManager cm) {
        this.configManager = cm;
    }
    public ConfigManager getConfigManager(){
        return this.configManager;
    }
    private Snmp snmp = null;
    private Address listenAddress;
    private ThreadPool threadPool;
    private int n = 0;
    private long start = -1;
    private void initMyself() throws UnknownHostException, IOException {
        String mAddress = "0.0.0.0";
        int mPort = 0;
        // snmpport must hold an integer text; otherwise parseInt throws and the listener thread
        // ends with a logged error.
        mPort = Integer.parseInt(this.snmpport);
        TransportMapping mServerSocket = null;
        mServerSocket = new DefaultUdpTransportMapping(new UdpAddress(
                InetAddress.getByName(mAddress), mPort));
        snmp = new Snmp(mServerSocket);
        // The responder is registered before listen() starts receiving, so each incoming message
        // reaches processPdu.
        snmp.addCommandResponder(this);
        mServerSocket.listen();
    }
    public void init(){
        this.initCondtion();
        new SNMPThread().start();
        new CheckFileThread().start();
    }
    
    /**
     * volatile so that a reload by the polling thread is seen by the receiving threads; null means
     * the file was missing at the last load, which makes processPdu ignore every message.
     */
    private volatile Map conds=new HashMap();
    /**
     * Opens the transport, then keeps this thread alive by waiting on SnmpListener.class, and the
     * loop goes back to waiting after any wake-up.
     */
    class SNMPThread extends Thread {
        public void run() {
            try {
                initMyself();
                while (true) {
                    synchronized (SnmpListener.class) {
                        try {
                            SnmpListener.class.wait();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("监听SNMP信息失败：" + ex);
            }
        }
    }
    
    private long conf_file_time=0;
    /**
     * Resolves ../conf/snmp_condition.xml relative to the given directory URL; if the URL cannot
     * become a URI its raw path is concatenated instead, so '/app/classes/' gives
     * '/app/classes/../conf/snmp_condition.xml'.
     */
    private File confFile(URL url) {
        try {
            return new File(new File(url.toURI()), "../conf/snmp_condition.xml");
        } catch (Exception e) {
            return new File(url.getPath()+"../conf/snmp_condition.xml");
        }
    }
    class CheckFileThread extends Thread{
        public void run(){
            while(true){
                try{
                    Thread.sleep(5000);
                }catch(Exception e){
                    
                }
                URL url =this.getClass().getClassLoader().getResource("");
                File file=confFile(url);
                if(file.exists()){
                    long t=file.lastModified();
                    // Only a newer timestamp triggers a reload; a file deleted after loading is
                    // not noticed here, so the old conditions stay in use.
                    if(t>conf_file_time){
                        initCondtion();
                    }
                }
            }
        }
    }
    public void initCondtion(){
        try{
            // A fresh map is filled and assigned to the field only once fully parsed, so readers
            // never see a half-built map, and a parse failure keeps the previous conditions.
            Map conds =new HashMap();
            URL url =this.getClass().getClassLoader().getResource("");
            File file=confFile(url);
            if(file.exists()){
                // Recorded before parsing, so a file that fails to parse is not retried by the
                // polling thread until it is modified again.
                this.conf_file_time=file.lastModified();
                String xml="";
                String linetxt="";
                FileReader fr=new FileReader(file.getPath());
                BufferedReader br=new BufferedReader(fr);
                // Lines are joined with no separator; an empty file gives a null first line, skips
                // parsing and installs an empty map.
                xml = br.readLine();
                while(linetxt != null) {
                    linetxt = br.readLine();
                    if(linetxt!=null)xml+=linetxt;
                }
                br.close();
                fr.close();
                if(xml!=null){
                    SAXBuilder builder = new SAXBuilder();
                    Document doc = null;
                    Element root = null;
                    doc = builder.build(new ByteArrayInputStream(xml.getBytes()));
                    root = doc.getRootElement();
                    if (root.getChildren().size() > 0) {
                        List items = root.getChildren();
                        for (int i = 0; i < items.size(); i++) {
                            Element el=(Element)items.get(i);
                            // Each child of the root adds its condition and expr texts; a repeated
                            // condition keeps the last expr, and HashMap order decides which
                            // condition is tried first.
                            String cond=el.getChildText("condition");
                            String expr=el.getChildText("expr");
                            conds.put(cond,expr);
                        }
                    }
                }
                this.conds = conds;
            }else{
                this.conds=null;
            }
        }catch(Exception e){
            logger.error("读取SNMP配置文件失败"+e);
        }
    }
    public void processPdu(CommandResponderEvent event) {
        try {
        	// One read of the field: a reload in between swaps in another map.
        	Map conds=this.conds;
        	if (conds==null) {
        		return;
        	}
            PDU command = event.getPDU();
            if(logger.isDebugEnabled()){
                logger.debug("snmp发送的内容"+command);
            }
            Address addr=event.getPeerAddress();
            String ip=addr.toString();
            boolean isold= false;
            PDUInfo pduInfo=new PDUInfo(command);
            // Processors are fetched by the attribute names Context lists for TrapProcessor; the
            // first whose enterprise equals the parsed one takes the message and no condition is
            // evaluated.
            Enumeration e=Context.getContext().getAttributeNames(TrapProcessor.class);
            if(e!=null && pduInfo.getEnterprise()!=null){
                while(e.hasMoreElements()){
                    Object o=e.nextElement();
                    TrapProcessor trap=(TrapProcessor)Context.getContext().getAttribute(o.toString());
                    if(trap.getEnterprise().equals(pduInfo.getEnterprise())){
                        trap.trap(command,ip);
                        isold=true;
                        break;
                    }
                }
            }
            if(isold)return;
            // Only the host part before '/' is kept, and from here on it is used just for logging.
            if(ip.indexOf("/")>-1){
                ip=ip.split("/")[0];
            }
            if(logger.isDebugEnabled()){
                logger.debug("snmp发送来源于："+ip);
            }
            
            if(conds!=null){
                PduToMap ptm=new PduToMap();
                Map map=PduToMap.getMapByPDU(event);
                Iterator it=conds.keySet().iterator();
                String condtion;
                String expr;
                boolean ishave;
                while(it.hasNext()){
                    condtion=(String)it.next();
                    // A condition that fails to evaluate makes exec return null, which OgnlOps
                    // treats as false.
                    ishave=OgnlOps.booleanValue(ptm.exec(condtion,map));
                    if(ishave){
                        expr=(String)conds.get(condtion);
                        // The paired expression must yield a Map with dn or moid; a null result, a
                        // map lacking both keys, or an unknown object stops this message with no
                        // event and no later conditions tried.
                        Map mp=(Map)ptm.exec(expr,map);
                        if(mp!=null){
                            String dn=(String)mp.get("dn");
                            String moid=(String)mp.get("moid");
                            if(dn==null && moid==null)return;
                            MoInfo mi=null;
                            // moid takes precedence over dn when both are present.
                            if(moid!=null){
                                mi=this.configManager.findMoById(moid);
                            }else if(dn!=null){
                                mi=this.configManager.findMoByDn(dn);
                            }
                            if(mi!=null){
                                EventInfo ei = new EventInfo();
                                String gradestr="0";
                                Object gd=mp.get("grade");
                                if(gd!=null)gradestr=gd.toString();
                                int grade=0;
                                // grade must be integer text; -1 skips to the next condition, and
                                // any other value becomes the event grade.
                                if (gradestr!=null){grade =Integer.parseInt(gradestr);}
                                 ;
                                if(grade==-1)continue;
                                ei.setGrade(grade);
                                Object ctt= mp.get("content");
                                String content="";
                                if(ctt!=null)content=ctt.toString();
                                // content, code, source and caseId are set only when non-empty,
                                // leaving EventInfo's own values otherwise.
                                if (!content.equals("")){
                                ei.setContent(content);
                                }
                                Object cd= mp.get("code");
                                String code= "";
                                if(cd!=null)code=cd.toString();
                                if (!code.equals("")){
                                ei.setCode(code);}
                                ei.setMoId(mi.getDotId());
                                Object sre= mp.get("source");;
                                String source= "";
                                if(sre!=null)source=sre.toString();
                                if (!source.equals(""))ei.setSource(source);
                                Object cId= mp.get("caseId");;
                                String caseId="";
                                caseId=(cId!=null)?cId.toString():"";
                                if (!caseId.equals(""))
                                	ei.setCaseId(caseId);
                                Object tme= mp.get("time");
                                String time= "";
                                if(tme!=null)time=tme.toString();
                                if(!time.equals("")){
                                    // time must follow the pattern yyyy-MM-dd HH:mm:ss; when
                                    // absent, the receive time is used instead.
                                    long tm=ChangeDateType.parseStrToLong(time,"yyyy-MM-dd HH:mm:ss");
                                    ei.setTime(tm);
                                }else{
                                    Date date= new Date();
                                    ei.setTime(date.getTime());
                                }
                                this.alarmManager.alert(ei);
                                // Only the first condition that produces an event raises an alarm,
                                // and later conditions are not evaluated.
                                break;
                            }else{
                                return;
                            }
                        }else{
                            return;
                        }
                    }
                }
            }
        } catch (Exception e1) {
            logger.error("接受SNMP信息转换告警失败：" + e1);
        }
    }
}
