/*
 * Decodes one binary realtime message from a byte array and acts on it according to its
 * two-character type. pushBytes reads a fixed header: a 2-byte version, a 2-byte type, 8 bytes of
 * s1 and a 2-byte big-endian total length. Types other than SR, SA and IS then carry a one-byte id
 * length and the id bytes. Every layout then has a 4-byte time and the remaining content, and the
 * filled Message goes to intoByMessage. CM, PM and FM look up the managed object named by the id
 * and push attribute updates, performance snapshots or alarms to the injected managers; AA replies
 * are matched against the static actionIDMap. Static file counters are shared by all instances,
 * and IS messages publish them as a snapshot and then reset them.
 */
package com.ralsarex.toptea.realtime;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMessage;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionEventCenter;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageInToptea 
{
	private ConfigManager cm;
	
	private AlarmManager fm;

	private PerformanceManager pm;
	
	/**
	 * Static but assigned by the instance setter setAec, so every instance shares the event center
	 * set last; AA replies send through it.
	 */
	public static IActionEventCenter aec;
	
	private Log logger = LogFactory.getLog(MessageInToptea.class);
	
	/** AR动作的唯一标识 key 为唯一标识  value 为动作ID*/
	public static Map actionIDMap = new HashMap();
    
	/** AR动作的唯一标识 key 为唯一标识  value 为最近一次应答的时间（秒）*/
	public static Map actionDelayMap = new HashMap();
	
	/** 待处理的数据文件总数 */
	public static int toDealFileNum = 0;
	
	/** 已处理的数据文件总数 */
	public static int hasDealFileNum = 0;
	
	/** 异常处理的文件数 */
	public static int excFileNum = 0;
	
	public void setCm(ConfigManager configManager) 
	{
		cm = configManager;
	}

	public void setFm(AlarmManager alarmManager) 
	{
		fm = alarmManager;
	}

	/**
	 * 将文件--》信息--》数据库
	 */
	public void pushBytes(byte[] data) 
	{	
		// Any exception, such as reading past the end of a buffer shorter than its header fields,
		// is logged and swallowed here without touching excFileNum.
		try
		{
			Message msg = new Message();
			int startIndex = 0;
			int byteLen = 2;
			msg.setVersion(genByteArr(byteLen,data,startIndex));
			
			startIndex += byteLen;
			byteLen = 2;
			msg.setType(genByteArr(byteLen,data,startIndex));
			
			startIndex += byteLen;
			byteLen = 8;
			msg.setS1(genByteArr(byteLen,data,startIndex));
			
			startIndex += byteLen;
			byteLen = 2;
			msg.setTxtlen(genByteArr(byteLen,data,startIndex));
			
			startIndex += byteLen;
			// byteLen now holds the declared total message length, read big-endian from the two
			// txtlen bytes; for example 0x00,0x2A gives 42.
			byteLen = bytesToInt(msg.getTxtlen());
			logger.debug("数组长度：：：："+data.length+"::::信息长度:::::"+byteLen);
			//筛选出正确的文件对象进行处理，对象信息不完整的作为异常处理
			if(data==null||data.length<byteLen)
			{
				// A buffer shorter than its declared length is rejected before any further field
				// is read and counted as a failed file.
				logger.error("实时接口：接受到的文件信息不完整！\n具体原因:得到的文件byte数组长度::"+data.length+"::不等于文件内部设置的信息长度::"+byteLen);
				excFileNum++;
				return;
			}
			String type = msg.byteToString(msg.getType());
			// SR, SA and IS messages carry no id; every other type has a one-byte id length
			// followed by that many id bytes, which changes both the offsets and the content
			// length.
			if((!type.toUpperCase().equals("SR"))&&(!type.toUpperCase().equals("SA"))&&(!type.toUpperCase().equals("IS")))
			{
				//长度-version2-type2-s1-8-txtlen2-idlen1--time4,SR\SA\IS因为没有idlen不用减1
				byteLen = byteLen-19;
				// Worked example with declared length 42 and id length 5: 42-19-5 leaves 18
				// content bytes, since the header takes 14 bytes, then 1 length byte, 5 id bytes
				// and 4 time bytes give 24, and 24+18 = 42.
				msg.setIdlen(data[startIndex]);
				byteLen -= data[startIndex];
				startIndex += 1;
				// data[startIndex-1] is the id length byte, because startIndex was advanced past
				// it on the previous line.
				msg.setId(genByteArr(data[startIndex-1],data,startIndex));
				// startIndex-1 now addresses the last id byte... rather, the id length is re-read
				// at data[startIndex-1] before the shift, so startIndex moves past the id to the
				// time field.
				startIndex += data[startIndex-1];
			}
			else
			{
				//长度-version2-type2-s1-8-txtlen2-time4
				byteLen = byteLen-18;
			}
			// Both layouts end with a 4-byte creation time directly before the content.
			msg.setCtime(genByteArr(4,data,startIndex));
			startIndex += 4;
			// Content is set only when the declared length leaves bytes after the time field; the
			// branches below test content for null before using it.
			if(byteLen>0)
			{
				//实际文件信息长度-时间-标识类型-标识信息
				msg.setContent(genByteArr(byteLen,data,startIndex));
			}
			// Routing runs only after the whole header has been parsed successfully.
			intoByMessage(msg);
		}
		catch(Exception e)
		{
			// Logged with an empty message, so only the stack trace identifies the failure.
			logger.error("",e);
		}	
	}
	
	/**
	 * 将byte[]转整型类型
	 * @param bytes
	 * @return
	 */
	private int bytesToInt(byte[] bytes)
	{
		// Combines the bytes big-endian as unsigned values; for example {0x01,0x02} gives 0x0102 =
		// 258.
		int intValue = 0;
		for(int i=0;i<bytes.length;i++)
		{
			// Masking with 0xFF stops sign extension of negative bytes; for four bytes whose top
			// bit is set, the shifted sum wraps into a negative int.
			intValue += ((0x000000FF & ((int)bytes[i])) << 8*(bytes.length-1-i));
		}
		return intValue;
	}
	
	/**
	 * 从字节数组中得到指定长度的子数组
	 * @param arrLen 数组长度
	 * @param src 源byte[]
	 * @param startIndex 起始下标
	 * @return 
	 */
	private byte[] genByteArr(int arrLen,byte[] src,int startIndex)
	{
		// Copies arrLen bytes starting at startIndex; a source too short throws
		// ArrayIndexOutOfBoundsException and a negative arrLen throws NegativeArraySizeException,
		// and the callers' try blocks catch both.
		byte[] temp = new byte[arrLen];
		for(int i=0;i<arrLen;i++)
		{
			temp[i] = src[startIndex];
			startIndex++;
		}
		return temp; 
	}
	
	/**
	 * 根据解析出的实时数据类型，进行数据处理
	 * @param msg 解析后得到的Message对象
	 * @return void
	 */
	private void intoByMessage(Message msg)
	{
		try
		{
			// The type is matched case-insensitively; SR, SA and any unlisted type fall through
			// every branch without action.
			String type = msg.byteToString(msg.getType());
			byte[] content = msg.getContent();
		    if(type.toUpperCase().equals("CM")) // 配置
			{
				logger.debug("~~~~接受到配置信息数据CM~~~~");
				String modn = msg.byteToString(msg.getId());
				logger.debug("对象标识~~~~"+modn);
				MoInfo moinfo = cm.findMoByDn(modn);
				if((moinfo==null)||(content==null))
				{
					logger.error("对象为"+modn+"的配置对象不存在");
					excFileNum++;
					return;
				}
				else
				{
					// CM content is one count byte N followed by '@'-separated text holding N
					// names and then N values.
					int ProNum=content[0];
					byte[] infos = genByteArr((content.length-1),content,1);
					//属性信息，且应分开处理。
					String infosStr = msg.byteToString(infos);
					String[] items = infosStr.split("@");
					if(items!=null)
					{
						if(ProNum==0)
						{
							logger.error("配置属性个数为0！");
							excFileNum++;
							return;
						}
						else
						{
							// The item count must be a multiple of N and at least 2N, and only the
							// first 2N items are used; for example N=2 and "a@b@1@2" set a=1 and
							// b=2.
							if (((items.length%ProNum)==0)&&(items.length>=ProNum*2))
		    				{
		    					String[] cmNames = new String[ProNum];
		    					String[] cmValues = new String[ProNum];
		    					for(int i=0;i<ProNum;i++)
		    					{
		    						cmNames[i] = items[i];
		    						cmValues[i] = items[i+ProNum];
		    						logger.debug("配置属性"+i+"::属性名称::"+items[i]+"::属性值::"+items[i+ProNum]);
		    					}
		    					//修改配置属性
		    					cm.updateMoAttr(moinfo.getDotId(), cmNames, cmValues);
							}
							else
							{
								logger.error("配置属性的个数和值的个数不对称！\n具体原因:配置属性信息总长度::"+items.length+"::属性个数::"+ProNum);
								excFileNum++;
								return;
							}
						}
					}//end if(items!=null)
					else
					{
						logger.error("无属性信息！");
						excFileNum++;
						return;
					}
				}//end if((moinfo!=null)&&(content!=null))
			}//end if(type.equals("CM"))
		    else if(type.toUpperCase().equals("PM")) //性能
			{
		    	logger.debug("~~~~~接受到性能数据PM~~~~~~");
		    	String modn = msg.byteToString(msg.getId());
		    	logger.debug("对象标识~~~~"+modn);
				MoInfo moinfo = cm.findMoByDn(modn);
				if((moinfo!=null)&&(content!=null))								
				{
					String moid = moinfo.getDotId();
					Performance pf = new Performance();
					pf.setMoId(moid);
					// PM content is a count byte N, 4-byte begin seconds, 4-byte end seconds and
					// then '@'-separated text; the seconds are scaled to milliseconds.
					int ProNum = content[0];
					long startTime = bytesToInt(genByteArr(4,content,1))*1000l;
					long endTime = bytesToInt(genByteArr(4,content,5))*1000l;
					//性能信息，且应分开处理。
					if(startTime!=0)
					{
						byte[] infos = genByteArr((content.length-9),content,9);
						String infosStr = msg.byteToString(infos);
						logger.debug("性能/状态数~~~~"+ProNum+":::性能信息:::"+infosStr);
						// With a limit of 2N, split returns at most 2N items and leaves any extra
						// '@' inside the last one, so the check below accepts exactly 2N fields.
						String[] items = infosStr.split("@",ProNum*2);
						if(items!=null)
						{
							int itemLen = items.length;
							// Worked example with N=2: "cpu@mem@10@20" passes, while
							// "cpu@mem@10@20@30" leaves "20@30" as the last item and is rejected.
							if((itemLen<(ProNum*2))||(items[items.length-1].indexOf("@")>-1))
							{
								logger.error("性能名和性能值个数不对称！\n具体原因:性能信息总长度::"+items.length+"::性能个数::"+ProNum+"****性能信息:::"+infosStr);
								excFileNum++;
								return;
							}
							else if(ProNum==0)
							{
								logger.error("性能或状态个数为0！");
								excFileNum++;
								return;
							}
							else
							{
								if ((items.length%ProNum)==0)
			    				{
									pf.setBeginTime(startTime);	
									// An end time of 0 makes the interval collapse to the begin
									// time.
									if(endTime==0)
										pf.setEndTime(startTime);
									else
										pf.setEndTime(endTime);	
		    						String[] names = new String[ProNum];
		    						System.arraycopy(items, 0, names, 0, ProNum);
		    						pf.setNames(names);
			    					int times = items.length/ProNum;
			    					// The first N items are names and each further group of N is
			    					// one value row; given the split limit this always yields
			    					// times=2 and a single row.
			    					String[][] values = new String[times-1][ProNum];
			    					int index = 0;
			    					for(int l=0;l<times-1;l++)
			    					{
			    						for(int c=0;c<ProNum;c++)
			    						{
			    							index = (l+1)*ProNum+c;
			    							values[l][c] = items[index];
			    							logger.debug("性能"+index+"::性能名::"+names[c]+"::性能值::"+items[index]);
			    						}
			    					}
			    					pf.setValues(values);
			    					pm.updateSnap(pf);
								}
								else
								{
									logger.error("性能名和性能值个数不对称！\n具体原因:新能信息总长度::"+items.length+"::性能个数::"+ProNum+"*****性能/状态数~~~~"+ProNum+"****性能信息:::"+infosStr);
									excFileNum++;
									return;
								}
							}
						}//end if(items!=null)
					}
					else
					{
						logger.error("该性能对象无开始时间！");
						excFileNum++;
						return;
					}
				}
				else
				{
					logger.error("对象为"+modn+"的性能对象不存在");
					excFileNum++;
					return;
				}//end if((moinfo!=null)&&(content!=null))
			}//end if(type.equals("PM"))
		    else if(type.toUpperCase().equals("FM")) //告警
		    {
		    	logger.debug("~~~~~接受到告警数据FM~~~~~~");
		    	// FM content needs at least six '@'-separated fields: source, time as
		    	// yyyyMMddHHmmss, type, grade, case id and text.
		    	EventInfo ei = new EventInfo();
		    	if(content!=null)
		    	{
		    		String contStr = msg.byteToString(content);
		    		String[] items = contStr.split("@");
		    		logger.debug("~~~~~告警体~~~~~~"+contStr+"~~~~");
		    		if(items==null||items.length<6)
		    		{
		    			logger.error("告警信息不全！");
		    			excFileNum++;
		    			return;
		    		}
		    		String modn = msg.byteToString(msg.getId());
		    		MoInfo moinfo = cm.findMoByDn(modn);
		    		if(moinfo!=null)
		    		{
		    			ei.setMoId(moinfo.getDotId());
		    		}
		    		else
		    		{
		    			logger.error("对象为"+modn+"的告警对象不存在");
		    			excFileNum++;
		    			return;
		    		}
		    		//告警源  产生时间 告警类型  严重级别 故障标识 内容
		    		if(items[0]!=null&&!items[0].equals(""))
		    			ei.setSource(items[0]);
		    		else
		    			ei.setSource("unknow");
        			// If the time fails to parse, the failure is counted but the alarm is still
        			// sent without a time.
        			SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMddHHmmss");
        			try 
        			{
        				Date date = formatter.parse(items[1]);
        				long time = date.getTime();
        				ei.setTime(time);
        				// This debug line parses items[2] and items[3] as integers, so a
        				// non-numeric field throws a NumberFormatException that reaches the outer
        				// catch and no alarm is sent; the type field is otherwise only logged.
        				logger.debug("告警源::"+items[0]+"::告警时间::"+time+"::告警类型:::"+Integer.parseInt(items[2])+"::告警级别::"+Integer.parseInt(items[3])+"::故障标识::"+items[4]+"::告警内容::"+items[5]);
        			} 
        			catch (ParseException e) 
        			{
        					e.printStackTrace();
        					logger.error("告警时间错误");
        					excFileNum++;
        			}
		    		ei.setCreatorType(0);
		    		ei.setGrade(Integer.parseInt(items[3]));
		    		ei.setCode("UDP实时接口");
		    		ei.setCaseId(items[4]);
		    		if(items[5]!=null&&!items[5].equals(""))
		    			ei.setContent(items[5]);
		    		else
		    			ei.setContent("unknow");
		    		fm.alert(ei);
		    	}//end if(content!=null)
		    }
		    else if(type.toUpperCase().equals("AR")) //动作
		    {
		    	logger.debug("~~接受到动作请求::");
		    	/**
		    	 * 1 代码  2 标识   3 生成时间 （秒）  4 动作代码  5 唯一标识  6 参数个数  7-N 参数
		    	 */
		    	int infoLen = bytesToInt(msg.getTxtlen());
		    	String modn = msg.byteToString(msg.getId());
		    	if(content!=null)
                {
		    		int genTime = bytesToInt(msg.getCtime());
                    int actionCode = content[0];
                    int id = bytesToInt(genByteArr(4,content,1));
                    SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMddHHmmss");
                	// The unique id is scaled to milliseconds so it can be formatted as a date in
                	// the log.
                	long Ltime = id*1000l;
                	Date d = new Date(Ltime);
                    int proNum = content[5];
                    int len = content.length-6;
                    String infos = msg.byteToString(genByteArr(len,content,6));
                    logger.debug("信息长度：：："+infoLen+"::对象标识::"+modn+"::数据生成时间::"+(genTime*1000l)+"ms::动作代码::"+actionCode+"::唯一标识::"+(id*1000l)+"s::"+formatter.format(d).toString()+"：：动作参数数：："+proNum+"：：动作参数信息：："+infos);
                }
		    }
		    else if(type.toUpperCase().equals("AA")) //动作应答
		    {
		    	logger.debug("~~接受到动作应答::");
		    	/**
		    	 *  1 代码  2 标识   3 生成时间 （秒）  4 唯一标识码（动作开始的时间）  5 操作执行开始时间  6 操作执行结束时间  7 执行状态代码  8 执行状态说明 (8 可选)
		    	 */
		    	int infoLen = bytesToInt(msg.getTxtlen());
		    	String modn = msg.byteToString(msg.getId());
		    	int genTime = bytesToInt(msg.getCtime());
                if(content!=null)
                {
                	// AA content is a code byte, a 4-byte unique id, 4-byte start and end times, a
                	// status byte and optional text, so at least 14 bytes are read.
                	int index = 0;
                	int actionCode = content[index];
                	index+=1;
                    int id = bytesToInt(genByteArr(4,content,index));
                    index+=4;
                    int operStime = bytesToInt(genByteArr(4,content,index));
                    index+=4;
                    int operEtime = bytesToInt(genByteArr(4,content,index));
                    index+=4;
                    int operCode = content[index];
                    index+=1;
                    int len = content.length-index;
                    String operInfo = "";
                    if(len>0)
                    	operInfo = msg.byteToString(genByteArr(len,content,index));
                    logger.debug("信息长度:::"+infoLen+"::对象标识::"+modn+"::动作代码::"+actionCode+"::唯一标识::"+(id*1000l)+"ms"+"::当前时间::"+System.currentTimeMillis()+"ms:::延迟:::"+(System.currentTimeMillis()-id*1000l)+"ms"+"::数据生成时间::"+(genTime*1000l)+"ms::执行开始时间::"+operStime+"::执行结束时间::"+operEtime+"::执行状态代码::"+operCode+"::执行状态说明::"+operInfo);
                    // The lookup uses the decimal string of the unique id as its key; replies
                    // without a matching entry are only logged.
                    String action_id = (String)actionIDMap.get(String.valueOf(id));
                    if(action_id!=null)
                    {
                    	 ActionMessage ams = new ActionMessage(this,action_id,operInfo+".执行状态代码："+operCode);
                    	 aec.sendMessage(ams);
                    	 // Status codes 4, 5 and 6 end the action and remove its entry under the
                    	 // map's lock; any other code records the current epoch seconds, as a
                    	 // string, in actionDelayMap under the same key.
                    	 if(operCode==4||operCode==5||operCode==6)
                    	 {
                    		 //最终应答
                    		 synchronized (actionIDMap) {
                    			 //移除动作
                        		 actionIDMap.remove(String.valueOf(id));
 							}
                    		 
                    	 }
                    	 else
                    	 {
                    		 //非最终应答
                    		 logger.debug("非最终应答报文::执行代码:::"+operCode);
                    		 int nowTime = (int)(System.currentTimeMillis()/1000l);
                    		 //修改时间
                    		 actionDelayMap.put(String.valueOf(id), String.valueOf(nowTime));
                    		 logger.debug("修改当前时间：："+nowTime+"::"+String.valueOf(nowTime)+"为延时过去时间"+"::::"+(int)System.currentTimeMillis()/1000);
                    	 }
                    }
                    else
                    {
                    	logger.error("没有对应的动作请求信息，或该动作请求信息已过期被删除！");
                    }
                }
		    }
		    else if(type.toUpperCase().equals("IS"))
		    {
		    	if (content!=null)
		    	{
		    		// Three 4-byte counters are needed: received, handled and pending messages.
		    		if (content.length>=12)
		    		{
			    		int index = 0;
			    		int receNum = 0;
			    		int hasGenNum = 0;
			    		int toDealInfoNum = 0;
			    		receNum = bytesToInt(genByteArr(4,content,index));
			    		index+=4;
			    		hasGenNum = bytesToInt(genByteArr(4,content,index));
			    		index+=4;
			    		toDealInfoNum = bytesToInt(genByteArr(4,content,index));
			    		logger.debug("接收到的信息数:"+receNum+":已处理信息数:"+hasGenNum+":待处理的信息数:"+toDealInfoNum);
			    		logger.debug("待处理文件数:"+(toDealFileNum-1)+":已处理文件数:"+hasDealFileNum+":错误文件数:"+excFileNum);
			    		// The statistics are always stored under this fixed object name,
			    		// independent of the message id.
			    		String modn = "bomc.realTime";
			        	MoInfo moinfo = cm.findMoByDn(modn);
			        	if(moinfo!=null)
			        	{
			        		String moid = moinfo.getDotId();
			        		Performance pf = new Performance();
			        		pf.setMoId(moid);
			        		long time = System.currentTimeMillis();
			        		pf.setBeginTime(time);
			        		pf.setEndTime(time);	
			        		pf.setTime(time);
			        		String[] names = {"receiveInfoCount","hasDealInfoCount","toDealInfoCount","toDealFileCount","hasDealFileCount","ErrorFileCount"};
			        		pf.setNames(names);
			        		String values[][] = new String[1][6];
			        		//当前接收到的信息数
			        		values[0][0] = String.valueOf(receNum);
			        		//已处理的信息数
			        		values[0][1] = String.valueOf(hasGenNum);
			        		//待处理的信息数
			        		values[0][2] = String.valueOf(toDealInfoNum);
			        		//待处理文件数
			        		values[0][3] = String.valueOf(toDealFileNum-1);
			        		//已处理文件数
			        		values[0][4] = String.valueOf(hasDealFileNum);
			        		//异常文件数  
			        		values[0][5] = String.valueOf(excFileNum);
			        		pf.setValues(values);
			        		pm.updateSnap(pf);
			        	}
			        	else
			        	{
			        		logger.error("对象"+modn+"不存在!");
			        	}
			        	// The counters are reset after each IS report even when the object is
			        	// missing, and hasDealFileNum restarts at -1.
			        	toDealFileNum = 0;
			        	hasDealFileNum = -1;
			        	excFileNum = 0;
			    	}
		    		else
		    			logger.error("实时接口监控统计信息不全！");
		    			
		    	}
		    }
				
		}
		catch(Exception e)
		{
			// Any runtime failure inside a branch is logged here and ends processing of that
			// message.
			logger.error("",e);
		}
		
	}
	public void setPm(PerformanceManager performanceManager) 
	{
		pm = performanceManager;
	}

	/**
	 * Writes the static field, so it affects every instance, not only this one.
	 */
	public void setAec(IActionEventCenter actionEventCenter) 
	{
		aec = actionEventCenter;
	}
	
}
