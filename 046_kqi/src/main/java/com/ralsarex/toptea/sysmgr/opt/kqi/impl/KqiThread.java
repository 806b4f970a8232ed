/*
 * Wraps one calculator call so the thread pool can run it, passing the KQI and its begin and end
 * time arrays.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.impl;

import com.ralsarex.toptea.sysmgr.opt.kqi.KqiDefine;

class KqiThread
  implements Runnable
{
  KqiDefine kd;
  long[] begin;
  long[] end;
  KqiCalculator kc;

  public KqiThread(KqiCalculator kc, KqiDefine kd, long[] begin, long[] end)
  {
    this.kc = kc;
    this.kd = kd;
    this.begin = begin;
    this.end = end;
  }

  /**
   * Runs on a pool thread; any result or failure stays inside the calculator.
   */
  public void run()
  {
    this.kc.CalculateKqi(this.kd, this.begin, this.end);
  }
}
