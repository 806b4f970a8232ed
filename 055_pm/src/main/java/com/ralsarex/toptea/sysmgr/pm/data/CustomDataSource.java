/*
 * Converts container records into one chart dataset, choosing its kind from column 1's value
 * class. Dates give a time series collection; anything else gives a category dataset. Null values
 * are skipped in both cases.
 */
package com.ralsarex.toptea.sysmgr.pm.data;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class CustomDataSource implements DataSource {

	private DataContainer container;
	
	public CustomDataSource(DataContainer container){
		this.container = container;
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
		Dataset[] dataset  = new Dataset[1];
		// In time mode, column 0 is a series id, column 1 the time and column 2 the value. Each id
		// becomes one series; series come from a HashMap, so their order is not fixed.
		if(container.getItem(1).getValueClass().equals(Date.class)){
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
				
				// Ids whose values were all null produce no series.
				if(count>0) ((TimeSeriesCollection) dataset[0]).addSeries(timeserie);
			}
		} else {
			// In category mode, column 0 gives the column key and each later column adds a value
			// under its header as row key. Record ("Mon", 5, 7) with headers A and B adds A/Mon=5
			// and B/Mon=7.
			dataset[0] = new DefaultCategoryDataset();
			Enumeration e = container.records();
			while (e.hasMoreElements()) {
				Object record = e.nextElement();
				String col = (String) container.getValue(record, 0);
				for (int i = 1; i < container.getColumn(); i++) {
					Number d = (Number) container.getValue(record, i);
					if (d == null)
						continue;
					((DefaultCategoryDataset) dataset[0]).addValue(
							d.doubleValue(), container.getHeadCaption(i), col);
				}
			}
		}
		
		return dataset;
	}
}
