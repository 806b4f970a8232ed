/*
 * Test program that converts 0.23 hours to milliseconds and prints the current time minus that
 * offset.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.test;

public class TestQuartz {
    public static void main(String[] args) throws Exception {
    	
    	float d=Float.parseFloat("0.23");
    	d=d*60*60*1000;
    	// 0.23 × 3,600,000 is about 828,000 ms, and the long cast drops any fraction.
    	long dt=System.currentTimeMillis()-((long)d);	
    	System.out.println("test  time---"+dt);
    }
}
