package com.ralsarex.toptea.sysmgr.swp.jskh.ts;

/**
 * 类名：TSInfo
 * 描述：某地区某天（或某月）某类投诉的投诉率及扣分
 */
public class TSInfo {
    
    private String orgaid;
    
    private String organame;
    
    //投诉日期
    private String date;
    
    //投诉类型 accept / toaudit
    private String type;
    
    private int rightnum;
    
    private int errornum;
    
    //投诉率
    private double rate;
    
    //全省平均投诉率
    private double avgrate;
    
    //平均投诉率指标Q
    private double uqrate;
    
    private double D;
    
    //扣分
    private double KF;
    
    //得分
    private double DF;

    public String getOrgaid() {
        return orgaid;
    }

    public void setOrgaid(String orgaid) {
        this.orgaid = orgaid;
    }

    public String getOrganame() {
        return organame;
    }

    public void setOrganame(String organame) {
        this.organame = organame;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRightnum() {
        return rightnum;
    }

    public void setRightnum(int rightnum) {
        this.rightnum = rightnum;
    }

    public int getErrornum() {
        return errornum;
    }

    public void setErrornum(int errornum) {
        this.errornum = errornum;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getAvgrate() {
        return avgrate;
    }

    public void setAvgrate(double avgrate) {
        this.avgrate = avgrate;
    }

    public double getUqrate() {
        return uqrate;
    }

    public void setUqrate(double uqrate) {
        this.uqrate = uqrate;
    }

    public double getD() {
        return D;
    }

    public void setD(double d) {
        D = d;
    }

    public double getKF() {
        return KF;
    }

    public void setKF(double kf) {
        KF = kf;
    }

    public double getDF() {
        return DF;
    }

    public void setDF(double df) {
        DF = df;
    }
}
