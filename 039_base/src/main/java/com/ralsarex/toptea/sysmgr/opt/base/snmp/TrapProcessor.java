package com.ralsarex.toptea.sysmgr.opt.base.snmp;

import org.snmp4j.PDU;

/**
 * Vendor trap hook: processPdu hands the PDU and sender address text to the processor whose
 * enterprise matches.
 */
public interface TrapProcessor {

    // 解析厂商
    public String getEnterprise();

    // 解析触发
    public void trap(PDU pdu, String ip);

}
