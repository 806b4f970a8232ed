/*
 * Checks website page fingerprints: each Packet on this listener's topic carries XML that
 * paserData turns into WebModule entries, and each entry is handled by its head "type". A
 * "standard" entry is saved as standardHome/<moId>-standard.md5 and published as a performance
 * snapshot. Any other type is compared, page by page, with the standard file named by its
 * "identifier"; changed or missing pages raise alarms, the comparison table becomes the snapshot,
 * and the run is archived under systemHome. Each entry that reaches the end of the loop updates a
 * cloned MoInfo with checkTime and, after a complete comparison, a result. init needs rootdir and
 * eventCenter set through their setters first.
 */
package com.ralsarex.toptea.sysmgr.opt.website;

import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.util.Line;
import com.ralsarex.toptea.sysmgr.util.Table;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.xml.sax.SAXException;

public class AntiWangleListener extends AbstractListener
{
    /**
     * Topic this listener registers under; WebsiteDeployer.getTopic returns the same value, which
     * ties deployed collection scripts to this class.
     */
    public static final String TOPIC = AntiWangleListener.class.getName();

    public static final String ALARM_SOURCE = "WEBSITE";

    public static final String ALARM_CODE = "FM_WEBSITE";
    
    private String rootdir;
    
    private String standardHome;

    private String systemHome;
    
    private TopicEventCenter eventCenter = null;
    
    private AlarmManager alarmManager = null;
    
    private ConfigManager configManager;

    private PerformanceManager performanceManager;
    
    private Category	logger = Category.getInstance(getClass());
    
    /**
     * Must run after setRootdir and setEventCenter. standardHome and systemHome are derived here
     * and used by parseEvent, so no packet can be handled correctly before init.
     */
    public void init()
    {
        //数据交换区
        standardHome = rootdir + "/data/website/md5/standard";
        systemHome = rootdir + "/data/website/md5/system";
                
        File standardHomeFile = new File(standardHome);
    	if(!standardHomeFile.exists())
    	{
    		standardHomeFile.mkdirs();
        }
    	
    	File systemHomeFile = new File(systemHome);
    	if(!systemHomeFile.exists())
    	{
    		systemHomeFile.mkdirs();
        }	
        // Registration comes last, so the data directories already exist when the first event
        // arrives.
        eventCenter.addListener(TOPIC, this);
    }

    /**
     * Column names of every snapshot table built in parseEvent; each row carries four values in
     * this order: row number, page name, MD5 and status text.
     */
    private static final String[] head =
    { "number", "fileName", "md5", "status" };

    private void parseEvent(EventObject event) throws CloneNotSupportedException
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        
    	Date  checkTime = new Date();
    	
        if (!(event instanceof Packet)) 
        {
            logger.warn(("event is not Packet,is " + event.getClass()
                    .getName()));
            return;
        }

        long btime = 0;
        if(logger.isDebugEnabled())
        {
        	btime = System.currentTimeMillis();
        }
        Packet packet = (Packet) event;
        String data = packet.getData();
        @SuppressWarnings("rawtypes")
        ArrayList result = new ArrayList();
        paserData(data, result);
        for (int i = 0; i < result.size(); i++) {
            
            WebModule wm = (WebModule)result.get(i);
            
            @SuppressWarnings("rawtypes")
            HashMap headMap = wm.getHead();           
            @SuppressWarnings("rawtypes")
            HashMap dataMap = wm.getData();            
            String type = "";
            String sdate = "";
            String moId = "";
            String error="";
            
            // A missing "error" key becomes "", so only a non-empty error text takes the alarm
            // branch below.
            error = headMap.get("error")==null?"":headMap.get("error").toString();
            // The "id" key is required; if it is absent, toString throws, and onEvent catches and
            // logs the exception.
            moId = headMap.get("id").toString();
            // A copy, so that updateMo sees the change against the cached object
            MoInfo mo = (MoInfo) configManager.findMoById(moId).clone();
            
            // Set on the clone for every entry, whichever branch follows, so the mo records when
            // it was last checked.
            mo.setAttribute("checkTime",sdf.format(checkTime));
            
            EventInfo eventInfo=new EventInfo();
            eventInfo.setMoId(moId);
            eventInfo.setSource(ALARM_SOURCE);
            eventInfo.setCode(ALARM_CODE);
            eventInfo.setTime(checkTime.getTime());
            
            // The collector reported an error instead of hashes. A minor alarm carries the text,
            // and nothing is compared or saved.
            if(error != null && !error.equals(""))
            {
            	eventInfo.setContent(error);
            	eventInfo.setGrade(AlarmManager.GRADE_MINOR);
            	sendAlarm(eventInfo);
            	// This returns from parseEvent rather than continuing. Entries later in the same
            	// packet are not processed, and updateMo is not called for this mo.
            	return;
            }
            type = headMap.get("type").toString();
            sdate = headMap.get("date").toString();
            
            // Only "standard", in any case, takes the baseline branch; every other type value is
            // treated as a monitored page set.
            if(type.equalsIgnoreCase("standard"))          
            {
                //拼指纹文件名：standardHome/moId-standard.md5
                String fileName=standardHome+"/"+moId+"-"+type+".md5";
                // The canonical path must stay inside standardHome. For example, a moId such as
                // "../x" resolves outside it, so nothing is written and continue skips updateMo
                // for this entry.
                if(!isWithinDirectory(standardHome, fileName))
                {
                    logger.error("invalid moId:" + moId);
                    continue;
                }
                //保存此xml文件
                saveHash(fileName,headMap,dataMap);
                /**把数据封装到性能快照类*/ 
               
                Table stable = new Table(head, -1);
                
                // Rows are numbered from 1 in map iteration order. For example, the entry
                // "/a.htm"→"x" becomes the row ["1","/a.htm","x","标准"].
                Iterator iter = dataMap.entrySet().iterator(); // 获得map的Iterator 
                int scount=0;
                while (iter.hasNext()) 
                { 
                    @SuppressWarnings("rawtypes")
                    Map.Entry entry = (Map.Entry) iter.next(); 
                    String key = entry.getKey().toString(); 
                    String val = entry.getValue().toString();
                    String[] line = new String[]{Integer.toString(++scount), key, val,"标准"};
                    stable.addLine(new Line(line,4));
                    
                } 
                Performance p = new Performance(moId,stable,checkTime.getTime());
                // Publishes the baseline table as the current snapshot for this mo.
                performanceManager.updateSnap(p);
            }
            else
            {
            	// The standard file is chosen by identifier, not by moId, so several monitored mos
            	// can share one baseline. For example, identifier "site1" reads
            	// standardHome/site1-standard.md5, and a missing identifier reads "-standard.md5".
            	String identifier = headMap.get("identifier")==null?"":headMap.get("identifier").toString();
            	//获取密码文件
                String pwdFileName = standardHome+"/"+identifier+"-standard"+".md5";
                @SuppressWarnings("rawtypes")
                HashMap standardHeadMap = new HashMap();
                @SuppressWarnings("rawtypes")
                HashMap standardDataMap = new HashMap();
                @SuppressWarnings("rawtypes")
                ArrayList standardList = new ArrayList();
                Table ctable = new Table(head, -1);
                int ccount=0;
                try {
                    if(!isWithinDirectory(standardHome, pwdFileName))
                    {
                        // The IOException is caught below and only logged. Execution then reaches
                        // updateMo with checkTime set but no "result" attribute.
                        throw new IOException("invalid identifier:" + identifier);
                    }
                	//解析密码文件，获取密码map
                    XmlResultProcessor.paserXmlDataFromFile(pwdFileName,standardList);
                    WebModule standardListWM = (WebModule)standardList.get(0);
                    standardHeadMap = standardListWM.getHead();
                    standardDataMap = standardListWM.getData();
                    // A minor alarm reports that the baseline file could not be read.
                    if(standardHeadMap == null)
                    {
                    	eventInfo.setGrade(AlarmManager.GRADE_MINOR);
                        eventInfo.setContent("找不到密码文件:"+pwdFileName);
                        sendAlarm(eventInfo);
                    }
                    
                    // Only pages listed in the baseline are checked. A page present in dataMap but
                    // absent from the standard file is neither reported nor shown in the table.
                    Iterator iter = standardDataMap.entrySet().iterator(); // 获得map的Iterator 
                       
                    boolean isOk=true;
                    while (iter.hasNext()) 
                    { 
                        @SuppressWarnings("rawtypes")
                        Map.Entry entry = (Map.Entry) iter.next(); 
                        String key = entry.getKey().toString(); 
                        String val = entry.getValue().toString();
                        
                        // A page missing from the collected data gives null here and is handled as
                        // "不存在" (absent) in the else branch.
                        String value = dataMap.get(key)==null?null:dataMap.get(key).toString();
                        if(value != null)
                        {
                        	if(!value.equals(val))
                            {
                                System.out.println(key+"---"+value+"---------");
                                isOk=false;
                                // The same EventInfo is re-filled and sent once for each differing
                                // page. For example, two changed pages produce two major alarms
                                // with different content.
                                eventInfo.setGrade(AlarmManager.GRADE_MAJOR);
                                eventInfo.setContent("页面:"+key+"被篡改!");
                                sendAlarm(eventInfo);
                                
                                String []line = new String[]{Integer.toString(++ccount), key,val,"被篡改"};                                
                                ctable.addLine(new Line(line,4)); 
                            }
                            else
                            {
                            	 String []line = new String[]{Integer.toString(++ccount), key,val,"正常"};                                
                                 ctable.addLine(new Line(line,4)); 
                            }
                        }
                        else
                        {
                        	// A missing page counts as a failure but only raises a minor alarm,
                        	// whereas a changed hash raises a major one.
                        	isOk=false;
                            eventInfo.setGrade(AlarmManager.GRADE_MINOR);
                            eventInfo.setContent("页面:"+key+"不存在!");
                            sendAlarm(eventInfo);
                            
                            String []line = new String[]{Integer.toString(++ccount), key, val,"缺少"};                                
                            ctable.addLine(new Line(line,4)); 
                            continue;
                        }
                    }
                        
                    // The snapshot is filed under the monitored moId, not under the identifier of
                    // the baseline.
                    Performance p = new Performance(moId,ctable,checkTime.getTime());
                    performanceManager.updateSnap(p);
                    
                    /**
                     * 按日期目录保存本次采集结果
                     */
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Each run is archived by day. For example, moId "m1" is saved as
                    // systemHome/<yyyyMMdd>/m1-system<yyyyMMddHHmmss>, so repeated checks never
                    // overwrite each other.
                    String dataFileDirectoryName = systemHome+"/"+sdf1.format(checkTime);
                    File dataFileDirectory = new File(dataFileDirectoryName);
                    if(!dataFileDirectory.exists())
                    {
                    	dataFileDirectory.mkdirs();
                    }
                    //保存此xml文件
                    String dataFileName = dataFileDirectoryName+"/"+moId+"-"+"system" + sdf2.format(checkTime);
                    if(!isWithinDirectory(systemHome, dataFileName))
                    {
                        throw new IOException("invalid moId:" + moId);
                    }
                    saveHash(dataFileName, headMap, dataMap);
                    
                    // Reached only after the comparison and the archive write both succeed. isOk
                    // is false if any page changed or is missing.
                    mo.setAttribute("result",isOk?"正常":"非正常");
                } 
                catch (SAXException e) 
                {
                    logger.error("Exception:" + e.getMessage());
                } 
                catch (IOException e) 
                {
                    logger.error("Exception:" + e.getMessage());
                }
                catch (Exception e) 
                {	
                	e.printStackTrace();
                }
            }
            
            // The modified clone is written back once per entry, including entries whose
            // comparison threw an exception.
            configManager.updateMo(mo);
        }

   }

    /**
     * 解析xml
     * @param data xml数据
     * @param result 返回结果
     */
    @SuppressWarnings("rawtypes")
    public void paserData(String data, ArrayList result) {
        try {
            XmlResultProcessor.paserXmlData(data, result);
        } catch (SAXException e) {
            logger.error("Exception:" + e.getMessage());
        } catch (IOException e) {
            logger.error("Exception:" + e.getMessage());
        }
    }

    /**
     * Catches every exception from parseEvent, so one bad packet is logged and does not propagate
     * to the event center.
     */
    public void onEvent(EventObject event) {
        try {
            parseEvent(event);
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error(e.getMessage());
        }
    }

    /**
     * The event center can filter on this method; parseEvent still checks the type itself and only
     * logs a warning for anything else.
     */
    public boolean accepts(EventObject event) {
        return (event instanceof Packet);
    }
    /**
     * 发送告警
     * @param eventInfo
     */
    private void sendAlarm(EventInfo eventInfo)
    {
    	alarmManager.alert(eventInfo);
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and links, before comparing
     * prefixes. The appended separator stops a sibling such as "/d/standard2" from matching the
     * base "/d/standard". Any resolution failure counts as outside.
     */
    private static boolean isWithinDirectory(String baseDir, String fileName)
    {
        try
        {
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return new File(fileName).getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    /**
     * 保存md5码文件
     * @param fileFileName 文件名
     * @param head,data xml数据
     */
    @SuppressWarnings("rawtypes")
    private void saveHash(String fileFileName, HashMap head, HashMap data)
    {
    	logger.debug("fileFileName:"+fileFileName);
        File file = new File(fileFileName);
        FileOutputStream fos = null;
        try
        {
	        if (!file.exists()) 
	        {
	        	file.createNewFile();
	        }
	        
	        // Opening the stream truncates any existing file, so the file holds only this run.
	        fos = new FileOutputStream(file);
	        String xmlHead = "<?xml version=\"1.0\" encoding=\"gb2312\" ?>\n" + "<dc>\n";
	        fos.write(xmlHead.getBytes());
	        String mo = "<mo id=\"" + head.get("id") + "\">\n";
	        fos.write(mo.getBytes());
	        String date = "<date>" + head.get("date") + "</date>\n";
	        fos.write(date.getBytes());
	        String type = "<type>" + head.get("type") + "</type>\n";
	        fos.write(type.getBytes());
	        String webhome = "<webhome>" + head.get("webhome") + "</webhome>\n";
	        fos.write(webhome.getBytes());
	        // The identifier is written only when the head has one, as monitored entries do and
	        // standard entries normally do not.
	        if(head.get("identifier") != null)
	        {
	        	String identifier = "<identifier>" + head.get("identifier") + "</identifier>\n";
	        	fos.write(identifier.getBytes());
	        }
	        
	
	        fos.write("<data>\n".getBytes());
	
	        Iterator iterData = data.entrySet().iterator(); // 获得map的Iterator
	        while (iterData.hasNext()) {
	
	            @SuppressWarnings("rawtypes")
	            Map.Entry entry = (Map.Entry) iterData.next();
	            Object key = entry.getKey();
	            Object val = entry.getValue();
	            String line = "<file name=\"" + key + "\" value=\"" + val + "\"/>\n";
	            fos.write(line.getBytes());
	        }
	        fos.write("</data>\n".getBytes());
	        String xmlFoot = "</mo>\n" + "</dc>\n";
	        fos.write(xmlFoot.getBytes());
        }
        catch (FileNotFoundException e)
        {
            logger.error("Exception:" + e.getMessage());
        } 
        catch (IOException e) 
        {
            logger.error("Exception:" + e.getMessage());
        }
        finally
        {
	        if (fos != null)
	        {
		        try
		        {
		        	fos.close();
		        }
		        catch (IOException e)
		        {
		            logger.error("Exception:" + e.getMessage());
		        }
	        }
        }
    }

    /**
     * Injected before init, which registers through this event center.
     */
    public void setEventCenter(TopicEventCenter eventCenter)
    {
        this.eventCenter = eventCenter;
    }

    public void setConfigManager(ConfigManager configManager) 
    {
        this.configManager = configManager;
    }
    
    public void setAlarmManager(AlarmManager _alarmManager) 
    {
        this.alarmManager = _alarmManager;
    }

    public void setPerformanceManager(PerformanceManager performanceManager) 
    {
        this.performanceManager = performanceManager;
    }
    public void setRootdir(String rootdir)
    {
        this.rootdir = rootdir;
    }
}
