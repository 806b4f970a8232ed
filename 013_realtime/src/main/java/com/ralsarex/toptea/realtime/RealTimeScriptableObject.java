/*
 * Exposes methods that action-configuration scripts call through the Toptea scriptable-object
 * bridge. sendAR builds a binary AR request, records its generated id against the current action
 * id in the shared MessageInToptea maps, and sends the request over UDP to the given address.
 * actionAlarmTest builds a fixed test event and hands it to the AlarmManager set through setFm.
 * Both write debug lines to the log and to standard output, timestamped by a shared formatter.
 */
package com.ralsarex.toptea.realtime;

import com.ralsarex.toptea.sysmgr.actionmgmt.script.Root;
import com.ralsarex.toptea.sysmgr.actionmgmt.script.TopteaScriptableObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 提供给动作配置扩展的类 此类必须包含自定义的方法, 并且继承自TopteaScriptableObject.可以支持传入参数和返回对象类型
 * javascript代码通过调用此类来执行需要的方法
 * 
 */
public class RealTimeScriptableObject extends TopteaScriptableObject {

  private static final long serialVersionUID = 1L;

  private Log logger = LogFactory.getLog(this.getClass());

  /**
   * 构造函数 请保留
   */
  @SuppressWarnings("unused")
  private void jsConstructor() {
  }

  /**
   * 返回js对象的名称， 在js中typeof返回的即这个名称 请保留
   */
  public String getClassName() {
    return "RealTimeScriptableObject";
  }

  /**
   * SimpleDateFormat is not thread-safe, so formatNow formats under a lock on this shared
   * instance.
   */
  public static SimpleDateFormat formatter = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");

  private static String formatNow() {
    synchronized (formatter) {
      return formatter.format(new Date());
    }
  }

  /**
   * All arguments arrive as strings from script; port, actionCode and proNum are parsed as
   * integers, and a parse failure is caught and logged, so nothing is sent.
   */
  public void jsFunction_sendAR(String ip, String port, String dn,
      String actionCode, String proNum, String content) {
    ByteUtil bu = new ByteUtil();
    int ver = 1;
    logger.debug("~~~~进入 jsFunction_sendAR~~~~");
    System.out
        .println(formatNow() + ":DEBUG:" + "进入 jsFunction_sendAR~~~~");

    byte[] ver_byte = bu.int22byte(ver, 2);
    String infoType = "AR";
    int infoLen = 0;
    int dnLen = 0;
    String moDn = "";
    int genTime = 0;

    // 定义信息内容
    byte[] sendData = null;
    int startIndex = 0;

    // Holding the map's lock makes the search for a free id and its insertion one step for callers
    // that lock the same map; the lock is held through the send as well.
    synchronized (MessageInToptea.actionIDMap) {
      
    try {
      // 组包
      String actionID = Root.getRoot(this).getActionId();
      // The id starts from whole seconds and is moved past any key still in the map, so each call
      // gets its own key.
      int id = (int) (System.currentTimeMillis() / 1000);
      while (MessageInToptea.actionIDMap.containsKey(String.valueOf(id))) {
        id++;
      }
      // put恢复给plat的定时器信息
      MessageInToptea.actionIDMap.put(String.valueOf(id), actionID);
      MessageInToptea.actionDelayMap.put(String.valueOf(id), String.valueOf(id));
      moDn = dn;
      byte[] dnbyte = moDn.getBytes("UTF-8");
      dnLen = dnbyte.length;
      // The generation time and the request id are the same value, and both are written into the
      // packet.
      genTime = id;

      int cLen = 0;
      int pn = 0;
      if (!proNum.equals("")) {        
        pn = Integer.parseInt(proNum);
        if (pn > 0) {
          byte[] content_byte = content.getBytes("UTF-8");
          cLen = content_byte.length;
        }
      }
      // Fixed fields take 24 bytes (version 2, type 2, reserved 8, length 2, dn length 1, time 4,
      // action code 1, id 4), so this gives dn plus content plus 25, the extra byte holding the
      // content count; for example, a 3-byte dn with proNum 0 gives 28, and the last byte stays
      // zero.
      infoLen = cLen + 19 + dnLen + 1 + 4 + 1;

      byte[] infoLen_byte = bu.int22byte(infoLen, 2);
      sendData = new byte[infoLen];
      startIndex = 0;

      System.arraycopy(ver_byte, 0, sendData, startIndex, 2);
      startIndex += 2;
      byte[] type_byte = infoType.getBytes();
      System.arraycopy(type_byte, 0, sendData, startIndex, 2);
      // 类型之后保留8个字节
      startIndex += 2 + 8;

      System.arraycopy(infoLen_byte, 0, sendData, startIndex, 2);
      startIndex += 2;
      System
          .arraycopy(bu.int22byte(dnLen, 1), 0, sendData, startIndex, 1);
      startIndex += 1;
      System.arraycopy(dnbyte, 0, sendData, startIndex, dnLen);
      startIndex += dnLen;
      System.arraycopy(bu.int22byte(genTime, 4), 0, sendData,
          startIndex, 4);
      startIndex += 4;

      int ac = Integer.parseInt(actionCode);
      System
          .arraycopy(bu.int22byte(ac, 1), 0, sendData, startIndex, 1);
      startIndex += 1;

      System.arraycopy(bu.int22byte(id, 4), 0, sendData, startIndex, 4);
      startIndex += 4;

      // Content is appended only when proNum parses above zero; its one-byte count comes first,
      // then the UTF-8 text whose length was counted in cLen.
      if (pn > 0) {
        System.arraycopy(bu.int22byte(pn, 1), 0, sendData, startIndex,
            1);
        startIndex += 1;
        byte[] content_byte = content.getBytes("UTF-8");
        System.arraycopy(content_byte, 0, sendData, startIndex,
            content_byte.length);
      }

      // 发送动作请求给局端!
      int port_p;
      // An empty port becomes 0, and a port that is not positive is rejected below.
      if (port.equals("")) {
        port_p = 0;
      } else {
        port_p = Integer.parseInt(port);
      }

      if (ip == null || ip.equals("") || port_p <= 0) {
        logger
            .error("IP格式错误！发送动作请求失败！未配置发送IP地址或端口号！");
      } else {
        // checkIP runs only after the empty and port checks, so a rejected address is logged
        // without a socket being opened.
        if (bu.checkIP(ip)) {
          DatagramSocket socket = new DatagramSocket();
          try {
            InetAddress address = InetAddress.getByName(ip);
            DatagramPacket packet = new DatagramPacket(sendData,
                sendData.length, address, port_p);
            socket.send(packet);
          } finally {
            // Closing in finally releases the socket even when send throws; the exception still
            // reaches the outer catch.
            socket.close();
          }

          logger.debug("~~~~发送动作请求~~~~" + "AR" + "~~~~~" + "唯一标识" + "~~~~"
              + id);
          System.out.println(formatNow()
              + ":DEBUG:" + "发送动作请求" + "~~~~" + "AR" + "~~~~~");
        } else {
          logger.error("IP格式错误！");
        }
      }
    } catch (Exception e) {
      // Failures are only logged, and map entries put before the failure stay in place.
      logger.error(String.valueOf(e));
    }
    
    }
    
  }

  /**
   * Injected through setFm; actionAlarmTest calls alert on it directly, so it must be set before
   * that method runs.
   */
  private AlarmManager fm = null;

  /**
   * <p>
   * Description: 设置 fm
   * </p>
   * 
   * @param fm
   */

  public void setFm(AlarmManager fm) {
    this.fm = fm;
  }
  

  /** 动作管理告警测试
   * @param content
   */
  public void jsFunction_actionAlarmTest(String content) {
    logger.debug("~~~~进入 jsFunction_actionAlarmTest 动作管理告警测试~~~~");
    System.out
        .println(formatNow() + ":DEBUG:" + "进入 jsFunction_actionAlarmTest 动作管理告警测试~~~~");

    // Apart from the time and the content, the event fields are fixed test values, and the case id
    // is left empty.
    EventInfo ei = new EventInfo();
    // 事件源ID
    ei.setMoId("22.20.21.1");
    // 事件标题
    ei.setSource("host");
    // 事件时间 发生时间 (毫秒)
    ei.setTime(System.currentTimeMillis());
    // 事件创建类型 人工创建 ：0
    ei.setCreatorType(0);
    // 事件级别
    ei.setGrade(3);
    // 事件来源系统
    ei.setCode("action alarm test");
    // 事件唯一标识
    ei.setCaseId("");
    // 事件内容
    ei.setContent(content);
    // 告警触发
    fm.alert(ei);
  }
}
