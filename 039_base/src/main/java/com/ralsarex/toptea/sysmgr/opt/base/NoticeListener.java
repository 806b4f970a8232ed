/*
 * Listens on the toptea_notice topic and turns each XML packet into SMS or mail messages. init
 * registers the listener, so the event center must be set first, and the sender and user manager
 * must be set before events arrive. For every notice element, the recipients are built from the
 * user ids, resolved to a mobile number or mail address by type, followed by the literal addresses
 * in the to element. A message is then built and sent. A send failure is logged and the next
 * notice is still handled, but an XML parse failure drops the whole packet.
 */
package com.ralsarex.toptea.sysmgr.opt.base;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 監聽通知事件，按通知類型(SMS/MAIL)發送通知。
 */
public class NoticeListener extends AbstractListener{

    private ConcreteSender sender;
    private TopicEventCenter eventCenter;
    private UserManager userManager;
    private Log logger = LogFactory.getLog(getClass());
    
    public void setSender(ConcreteSender sender) {
        this.sender = sender;
    }
    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
    public void init() {
        eventCenter.addListener("toptea_notice", this);
    }
    /**
     * Events that are not Packets are ignored without logging.
     */
    public void onEvent(EventObject event) {
        if (event instanceof Packet) {
            Packet packet = (Packet) event;
            String data = packet.getData();
            try {
                SAXReader reader = new SAXReader();
                // 禁止DOCTYPE聲明，防止外部實體注入
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = reader.read(new StringReader(data));
                Element root = document.getRootElement();
                // Only direct children of the root named notice are read; the root's own name is
                // not checked.
                for (Iterator iter = root.elementIterator("notice"); iter.hasNext();) {
                    Element noticeElement = (Element) iter.next();
                    Element typeElement = noticeElement.element("type");
                    // The type is compared case-sensitively against SMS and MAIL.
                    String type = typeElement.getTextTrim();
                    List toList = new ArrayList();
                    Element userIdElement = noticeElement.element("userId");
                    if(userIdElement != null){
                        String userIds = userIdElement.getTextTrim();
                        if(userIds != null && userIds.length() != 0){
                            // User ids are separated by semicolons: "u1;u2" gives two lookups, and
                            // a trailing ";" adds no empty entry because String.split drops
                            // trailing empty strings.
                            String[] userIdArray = userIds.split(";");
                            for (int i = 0; i < userIdArray.length; i++) {
                                String userId = userIdArray[i];
                                User user = userManager.getUser(userId);
                                // For a type other than SMS or MAIL, users are still looked up but
                                // contribute no address.
                                if(type.equals("SMS")){
                                    if(user.getMobile() != null)
                                        toList.add(user.getMobile());
                                }else if(type.equals("MAIL")){
                                    if(user.getMail() != null)
                                        toList.add(user.getMail());
                                }
                            }
                        }
                    }
                    // Literal addresses are appended after the user-derived ones as given, and
                    // duplicates are kept.
                    Element toElement = noticeElement.element("to");
                    if(toElement != null){
                        String tos = toElement.getTextTrim();
                        if(tos != null && tos.length() != 0){
                            String[] toArray = tos.split(";");
                            for (int i = 0; i < toArray.length; i++) {
                                toList.add(toArray[i]);
                            }
                        }
                    }
                    Element contentElement = noticeElement.element("content");
                    String content = contentElement.getTextTrim();
                    
                    Message message = null;
                    // A notice with no recipients sends nothing and logs nothing.
                    if(toList.size() > 0){
                        String[] tosArray = (String[])toList.toArray(new String[toList.size()]);
                        if(type.equals("MAIL")){
                            message = sender.createMailMessage(tosArray, content);
                        }
                        else if(type.equals("SMS")){
                            message = sender.createSmsMessage(tosArray, content);
                        }
                        else{
                            logger.error("无法辨认的通知类型[type = " + type + "]");
                            // An unknown type skips only this notice; the loop moves on to the
                            // next one.
                            continue;
                        }
                        // Catching per notice keeps one failed send from stopping the remaining
                        // notices.
                        try {
                            sender.send(message);
                        } catch (SendException e) {
                            logger.error("发送通知失败", e);
                        }
                    }
                }
            } catch (DocumentException e) {
                logger.error("XML字符串无法解析", e);
            } catch (SAXException e) {
                logger.error("XML字符串无法解析", e);
            }
        } 
    }
    
    public boolean accepts(EventObject event) {
        return true;
    }
}
