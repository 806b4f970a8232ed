/*
 * Test thread that, until five passes have completed, builds ten sample Performance records per
 * pass and then sleeps three seconds. Each record has a mo id ending in 0 to 9, a single ifree
 * metric with value 30.0, and timestamps taken when it is built.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.test;

import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.Date;

class inputData extends Thread {
  private  int   count =0;
  private PerformanceManager performanceManager = null;
  public inputData() {
  }


  public void setPerformanceManager(PerformanceManager _performanceManager) {
    performanceManager = _performanceManager;
  }

  public void run() {
    // count increases once per pass of ten records, so the loop ends after five passes.
    while (count < 5) {
      try {
	  	 for(int i=0;i<10;i++){
	  		Performance pf = new Performance();
	  		// The loop index becomes the last part of the mo id, giving ten distinct ids per pass.
	  		pf.setMoId("22.20.21.1.76."+i);
			System.out.println("22.20.21.1.76."+i);
			Date date=new Date();
			pf.setBeginTime(date.getTime());
	  		pf.setEndTime(date.getTime());
	  		pf.setTime(new Date().getTime());
	  		pf.setNames(new String[]{"ifree"});
	  		Object a[][] = new Object[1][1];
			double sss=30.0;
			a[0][0]= new Double(sss);
			
			pf.setValues(a);

	  	 }
count ++;
        // An interrupt during this sleep is caught below, and because count was already
        // incremented the loop simply continues.
        Thread.sleep(3000);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
