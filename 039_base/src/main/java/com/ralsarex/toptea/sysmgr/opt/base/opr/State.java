/*
 * Plain holder pairing an int status with a detail text and a moid string, each read and written
 * only through its own getter and setter.
 */
package com.ralsarex.toptea.sysmgr.opt.base.opr;

public class State {
  
  private int status;
  
  private String detail;
  
  private String moid;
  
  
  public String getDetail() {
    return detail;
  }
  
  public void setDetail(String detail) {
    this.detail = detail;
  }
  
  public String getMoid() {
    return moid;
  }
  
  public void setMoid(String moid) {
    this.moid = moid;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

}
