/*
 * Spring-backed test that builds a full-data KQI definition by hand and prints the rows that
 * KqiManager.TestCalculateKqi returns for a fixed time.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.common.SpringEnabledTestCase;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Test extends SpringEnabledTestCase
{

	private KqiManager km;
	private ConfigManager cm;
	
	protected void setUp() throws Exception
	{
		super.setUp();
		// The manager comes from the Spring context under the name kqiManager, so the test needs
		// that bean configured.
		this.km=(KqiManager)getAttribute("kqiManager");
		
	
	}

	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	/**
	 * 测试KQI表达式的计算
	 */
	
	public void test()
	{
		KqiDefine kd=new KqiDefine();
		kd.setType("filesystem");
		kd.setName("测试");
		kd.setPerformance("test");
		kd.setExpression("@avg(&filesystem.last($free/5.#size))");
		kd.setPeriod("0 0/10 * * * ?");//每十分钟执行一次
		kd.setDelay_Time(5);
		// Five minutes of delay: 5 times MILLIS[0] is 300000 ms.
		kd.setDelay_Unit(KqiDefine.PERIOD_TYPE_MINUTE);
		kd.setFull_Data(true);
		Timestamp caltime=Timestamp.valueOf("2008-10-29 16:23:42");
		List result=km.TestCalculateKqi(kd,caltime.getTime());
		for(int i=0;i<result.size();i++){
			System.out.println(result.get(i));
		}
	}
	private void print(Map map)
	{
		// Prints only the name of each definition in the map, in key-iteration order.
		Iterator it=map.keySet().iterator();
		while(it.hasNext())
		{
			String moid=(String)it.next();
			KqiDefine kd=(KqiDefine)map.get(moid);
			System.out.println(kd.getName());
		}
	}
}
