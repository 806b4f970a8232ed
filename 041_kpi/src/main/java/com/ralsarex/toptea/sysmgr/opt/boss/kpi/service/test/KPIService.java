/*
 * Test entry point that starts an inputData thread generating sample records.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.test;

public class KPIService {

    public static void main(String[] args) {
		Thread t=new inputData();
		t.start();
    }

}
