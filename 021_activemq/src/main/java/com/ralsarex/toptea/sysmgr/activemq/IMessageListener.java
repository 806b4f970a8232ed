package com.ralsarex.toptea.sysmgr.activemq;

import javax.jms.MessageListener;

/**
 * ActiveMQ消息接口
 */
@Deprecated
public interface IMessageListener extends MessageListener {
}
