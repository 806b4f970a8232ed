/*
 * Accumulates text chunks for one serial number and host. Appending null marks the result
 * complete, and any chunks after that are ignored. getResult returns null until a non-null chunk
 * arrives. The synchronized methods let appends and reads come from different threads, and mode is
 * 0 unless the three-argument constructor sets it.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

public class ResultInfo {
    private String uid;
    private String hostId;  //用于Client数据的接收标识
    private StringBuilder result = null;
    private int mode;
    private boolean complete=false;
    public ResultInfo(String uid,String hostId,int mode){
        this.uid = uid;
        this.hostId = hostId;
        this.mode = mode;
    }
    public ResultInfo(String uid,String hostId){
        this.uid = uid;
        this.hostId = hostId;
    }
    public String getUid() {
        return uid;
    }
    public String getHostId() {
        return hostId;
    }
    public int getMode() {
        return mode;
    }
    public synchronized String getResult() {
        return (result==null)?null:result.toString();
    }
    public synchronized boolean isCompleted(){
        return complete;
    }
    public synchronized void appendResult(String str){
        if(str==null){
            complete = true;
            return;
        }
        if(complete){
            return;
        }
        if(result==null){
            result = new StringBuilder(str);
        }else{
            result.append(str);
        }
    }
}
