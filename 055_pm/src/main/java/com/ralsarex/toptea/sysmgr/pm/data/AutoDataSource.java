/*
 * Turns a data container's records into time series collections for charting. It chooses one of
 * three layouts from the column count and the configured date ranges. Column 1 of each record is
 * read as the timestamp and later columns as numbers, and null values are skipped in every layout.
 * setRange must be called before getDataset for the per-range layout to apply.
 */
package com.ralsarex.toptea.sysmgr.pm.data;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class AutoDataSource implements DataSource {

	private DataContainer container;
	private Log logger = LogFactory.getLog(getClass());
    private Date[] begin;
    private Date[] end;
    
	private static FastDateFormat format = FastDateFormat.getInstance("yyyy-MM-dd");
	
	public AutoDataSource(DataContainer container){
		this.container = container;
	}
	
	/**
	 * begin[i] and end[i] form one inclusive range, so end needs at least as many entries as
	 * begin.
	 */
	public void setRange(Date[] begin, Date[] end){
		this.begin = begin;
		this.end = end;
	}
	
	/**
	 * Returns the first range containing the date, with both bounds included, or -1 when none
	 * does.
	 */
	private int indexOfDate(Date date){
		for(int i=0; i<begin.length; i++){
			if(!date.before(begin[i]) && !date.after(end[i]))
				return i;
		}
		return -1;
	}
	
	
	/**
	 * 返回数据量
	 */
	public int size() {
		return container.getSize();
	}

	/**
	 * 获取数据集
	 */
	public Dataset[] getDataset() {
		int column = container.getColumn();
		TimeSeriesCollection[] dataset;
		// With more than three columns, each column from index 2 on becomes its own series named
		// by its header. Five columns, for example, give three series in one collection.
		if (column > 3) {
			dataset = new TimeSeriesCollection[1];
			dataset[0] = new TimeSeriesCollection();
			TimeSeries[] f = new TimeSeries[column - 2];
			for (int i = 0; i < f.length; i++)
				f[i] = new TimeSeries(container.getHeadCaption(i + 2),
						Second.class);
			Enumeration e = container.records();
			while (e.hasMoreElements()) {
				Object record = e.nextElement();
				for (int i = 2; i < column; i++) {
					Number d = (Number) container.getValue(record, i);
					if (d == null)
						continue;
					f[i - 2].add(
							new Second((Date) container.getValue(record, 1)), d
									.doubleValue());
				}
			}
			for (int i = 0; i < f.length; i++)
				dataset[0].addSeries(f[i]);
		} else if(begin != null && begin.length>1){
			dataset = new TimeSeriesCollection[begin.length];
			TimeSeries[] f = new TimeSeries[begin.length];
			for(int i=0; i< begin.length; i++){
				f[i] = new TimeSeries(format.format(begin[i])+"～"+format.format(end[i]), Second.class); 
			}
			
			Enumeration e = container.records();
			while (e.hasMoreElements()){
				Object record = e.nextElement();
				Date date = (Date) container.getValue(record, 1);
				Number d = (Number) container.getValue(record, 2);
				if(d==null) continue;
				f[indexOfDate(date)].add(new Second(date), d.doubleValue());
			}
			
			for(int i=0; i<f.length; i++){
				dataset[i] = new TimeSeriesCollection(f[i]);
			}
		}else {
			dataset = new TimeSeriesCollection[1];
			dataset[0] = new TimeSeriesCollection();
			HashMap<String, TimeSeries> f = new HashMap<String, TimeSeries>();
			Enumeration e = container.records();
			while (e.hasMoreElements()){
				Object record = e.nextElement();
				String moId = (String) container.getValue(record, 0);
				Second t = new Second((Date) container.getValue(record, 1));
				Number d = (Number) container.getValue(record, 2);
				if(!f.keySet().contains(moId))
					f.put(moId, new TimeSeries(moId, Second.class));
				if(null!=d){
					double value = d.doubleValue();
					TimeSeries timeserie = f.get(moId);
					timeserie.add(t, value);
				}
			}

			Iterator it = f.values().iterator();
			while(it.hasNext()){
				TimeSeries timeserie = (TimeSeries) it.next();
				int count = timeserie.getItemCount();
				
				if(count>0) dataset[0].addSeries(timeserie);
			}
		}
		
		return dataset;
	}
}
