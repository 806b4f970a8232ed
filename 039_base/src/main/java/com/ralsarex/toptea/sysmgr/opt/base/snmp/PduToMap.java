/*
 * Turns an SNMP4J command event into a map that OGNL expressions can read, and evaluates
 * expressions against such a map. getMapByPDU stores the sender ip, the request id, the error
 * status and index as strings, and a VBS map from OID text to variable; exec returns null when
 * OGNL throws.
 */
package com.ralsarex.toptea.sysmgr.opt.base.snmp;

import java.util.HashMap;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.commons.collections.SequencedHashMap;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

public class PduToMap extends HashMap{

    public static Map getMapByPDU(CommandResponderEvent event){
        Map map= new PduToMap();
        PDU pdu=event.getPDU();
        // A PDU-less event yields null instead of a map.
        if(pdu==null)return null;
        String ip=event.getPeerAddress().toString();
        if(ip.indexOf("/")>-1)ip=ip.split("/")[0];
        map.put("ip",ip);
        map.put("reqestID",pdu.getRequestID());
        map.put("errorStatus", Integer.toString(pdu.getErrorStatus()));
        map.put("errorIndex", Integer.toString(pdu.getErrorIndex()));
        // SequencedHashMap keeps insertion order, so VBS iterates in binding order.
        Map vbs=(Map)new SequencedHashMap();
        int size=pdu.getVariableBindings().size();
        if(size>0){
            for(int i=0;i<size;i++){
                VariableBinding vb=pdu.get(i);
                vbs.put(vb.getOid().toString(),vb.getVariable());
            }
        }
        map.put("VBS", vbs);
        return map;
    }

    public Object exec(String expr,Map root){
    	try {
			return Ognl.getValue(expr,root);
		} catch(OgnlException e) {
			e.printStackTrace();
		}
		return null;
    }
    public String hex2str(String s,String separator){
    	if(s==null)return "";
    	Integer code;
        // The separator is a regular expression; each token is parsed as hex into one char, so '48
        // 69' with ' ' gives 'Hi', and a non-hex token throws NumberFormatException.
        String[] items =s.split(separator);
        StringBuffer allstring = new StringBuffer();
        if(items!=null){
        	for(int i=0;i<items.length;i++){
        		code=Integer.parseInt(items[i],16);
        		allstring.append((char)code.intValue());
        	}
        }
        return allstring.toString();
    }
}
