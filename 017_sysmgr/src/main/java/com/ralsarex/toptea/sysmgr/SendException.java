package com.ralsarex.toptea.sysmgr;

import com.ralsarex.toptea.exception.BusinessException;

/**
 * 定义了消息发送过程中出现的异常。
 */
public class SendException extends BusinessException {

    /**
     * Create an empty <code>SendException</code>.
     */
    public SendException() {
    }

    /**
     * Create a new <code>SendException</code> with a message.
     */
    public SendException(String msg) {
        super(msg);
    }

    /**
     * Create a new <code>SendException</code> with a message and a wrapped
     * exception.
     */

    public SendException(String msg, Throwable nested) {
        // Keeps the cause, as MailSender does when it wraps an EmailException, so the underlying
        // mail error stays visible.
        super(msg,nested);
    }

    /**
     * Create a new <code>SendException</code> with a wrapped exception.
     */

    public SendException(Throwable nested) {
        super(nested);
    }

}
