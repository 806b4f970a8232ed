/*
 * On each timer run, walks every KQI definition from KqiManager, splits the time since each one's
 * last calculation into consecutive windows and passes them to KqiManager.CalculateKqi.
 * Definitions with full_Data set are skipped, and the kqi_servsys_higher type is computed by
 * SpecialKQI instead. setKqiManager must be called before the task is scheduled.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi;

import com.ralsarex.toptea.sysmgr.opt.kqi.impl.SpecialKQI;
import com.ralsarex.toptea.sysmgr.opt.kqi.util.Tools;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Category;

public class KqiCalculateTask extends TimerTask
{
	private KqiManager km;
	private Category logger=Category.getInstance(this.getClass());
	/**
	 * 执行Kpi的计算和持久化处理
	 */
	public void run()
	{
		Map allKpi=km.getAllKqiDefine();
		// Now is read once, so every definition in this run uses the same end point.
		long end=System.currentTimeMillis();
		Iterator it=allKpi.keySet().iterator();
		while(it.hasNext())
		{
			String moid=(String)it.next();
			KqiDefine kd=(KqiDefine)allKpi.get(moid);
			if(kd.isFull_Data()){
				continue;//只计算正常数据的KQI，不计算full数据的KQI。
			}
			
			if(kd.getType().equals("kqi_servsys_higher")){
				//如果为服务系统最高负荷接通类型的，则特殊处理。
				Calendar calendar=Calendar.getInstance();
				int hour=calendar.get(Calendar.HOUR_OF_DAY);
				int mi=calendar.get(Calendar.MINUTE);
				// Only from 01:00 through 01:10; at any other time this definition is skipped for
				// the run.
				if(hour==1 && mi<=10){
					//需要保证此方法计算的数据在现场性能数据生成后才启动计算，否则有漏数的可能，或者采用性能数据小时表的数据计算。
					logger.error("=========计算客服系统最高负荷接通率开始====");
					SpecialKQI skqi=new SpecialKQI();
					try{
						skqi.userServiceSystemHighest(kd);
					}catch (SQLException e) {
						e.printStackTrace();
						logger.error("kqi:"+kd.getName()+" 计算客服系统最高负荷接通率失败（数据库错误）", e);
					}catch (ParseException e) {
						e.printStackTrace();
						logger.error("kqi:"+kd.getName()+" 计算客服系统最高负荷接通率失败（时间解析错误）", e);
					}
				}
				continue;
			}
			
			/**
			 * 满足启动条件开始计算KPI
			 *
			 * KPI启动条件
			 *1.冗余的时间
			 *2.时间的设置，默认为计算KPI定义更新时间之后的时间点
			 */
			long start=kd.getCalculate_Time().getTime();//取得最后更新时间
			// Delay in milliseconds: for example delay_Time 5 with unit 0 gives 5*60000 = 300000;
			// delay_Unit must be 0, 1 or 2 to index MILLIS.
			long modifyTime=kd.getDelay_Time()*KqiDefine.MILLIS[kd.getDelay_Unit()];
			try {
				long[] times=Tools.getTimes(start,end-modifyTime, kd.getPeriod());
				if(times!=null && times.length>0){
					long[] beginTime=new long[times.length];
					long[] endTime=new long[times.length];
					// Windows are chained: with start s and times {t1,t2}, beginTime becomes
					// {s,t1} and endTime becomes {t1,t2}.
					beginTime[0]=start;
					for(int i=0;i<times.length;i++){
						// A zero entry leaves endTime[i] and beginTime[i+1] at 0.
						if(times[i]!=0){
							endTime[i]=times[i];
							if((i+1)<times.length){
								beginTime[i+1]=times[i];
							}
						}
					}
					km.CalculateKqi(kd, beginTime, endTime);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				logger.error("kqi:"+kd.getName()+"的周期："+kd.getPeriod()+"定义不正确，无法解析！");
			}
		}
	}
	/**
	 * 设置KPI管理器
	 * @param km
	 */
	public void setKqiManager(KqiManager km)
	{
		this.km=km;
	}
}
