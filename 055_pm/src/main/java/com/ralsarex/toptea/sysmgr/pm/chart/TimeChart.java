/*
 * Builds a time-series line chart from one or more time series collections. The first collection
 * forms the base plot, whose date and number axes are styled from the axis settings. The value
 * axis starts at zero. Each extra collection gets its own date axis, mapped by index, so several
 * date ranges overlay one value axis. With more than one collection, each axis range comes from
 * the first series key, read as two yyyy-MM-dd dates joined by "～".
 */
package com.ralsarex.toptea.sysmgr.pm.chart;

import com.ralsarex.toptea.sysmgr.pm.util.MyTickUnits;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimeSeriesCollection;

public class TimeChart extends AbstractChart {

	/**
	 * Shared by all instances and not thread-safe, so parsing below locks on it.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 生成对应类型图表
	 */
	protected void generatChart() {
		// Only a time series collection in the first slot can be charted; anything else leaves the
		// method doing nothing.
		if (dataset == null || dataset.length <= 0
				|| !(dataset[0] instanceof TimeSeriesCollection))
			return;
		chart = ChartFactory.createTimeSeriesChart(title.getText(), xAxis
				.getText(), yAxis.getText(),
				(TimeSeriesCollection) dataset[0], true, true, false);

		XYPlot plot = chart.getXYPlot();

		plot.setNoDataMessageFont(title.getFont());
		plot.setNoDataMessage("没有数据可以显示");

		XYItemRenderer renderer = plot.getRenderer();
		if (colors != null && colors.length > 0)
			for (int i = 0; i < colors.length; i++) {
				renderer.setSeriesPaint(i, Color.decode(colors[i]));
			}
		else {
			for (int i = 0; i < dataset.length; i++)
				renderer.setSeriesPaint(i, Color.decode(String.valueOf(i)));
		}

		DateAxis dateaxis = (DateAxis) plot
				.getDomainAxis();
		dateaxis
				.setStandardTickUnits(MyTickUnits
						.createStandardDateTickUnits((TimeZone.getDefault())));
		dateaxis.setLabelPaint(Color.decode(xAxis.getColor()));
		dateaxis.setLabelFont(xAxis.getFont());
		dateaxis.setTickLabelFont(xAxis.getFont());
		
		if (dateFormat != null && dateFormat.length() > 0) {
			dateaxis.setDateFormatOverride(new SimpleDateFormat(dateFormat));
		}
		
		NumberAxis numberaxis = (NumberAxis) plot.getRangeAxis();
		numberaxis.setLabelPaint(Color.decode(yAxis.getColor()));
		numberaxis.setLabelFont(yAxis.getFont());
		numberaxis.setTickLabelFont(yAxis.getFont());
		
		// In percent mode values are fractions, so 0.37 shows as 37% and the axis ends at 100%.
		// Otherwise 10% headroom is added, so a max of 200 gives an upper bound of 220.
		if (percent) {
			numberaxis.setNumberFormatOverride(new DecimalFormat("##0%"));
			numberaxis.setUpperBound(1.0D);
		}
		else
			numberaxis.setUpperBound(max * 1.1);
		numberaxis.setLowerBound(0.0D);
		
		if(dataset.length > 1){
			for(int i=1; i<dataset.length; i++){
				plot.setDataset(i, (TimeSeriesCollection)dataset[i]);
				DateAxis _dateAxis = new DateAxis();
				_dateAxis.setStandardTickUnits(MyTickUnits
						.createStandardDateTickUnits((TimeZone.getDefault())));
				plot.setRenderer(i, new DefaultXYItemRenderer());
				plot.setDomainAxis(i, _dateAxis);
				// Dataset i is drawn against its own domain axis i, so each date range spans the
				// full plot width.
				plot.mapDatasetToDomainAxis(i, i);
			}
			renderer = plot.getRenderer();
			// Series paint i of the first renderer tints axis i and paints the single series of
			// dataset i, so each range's line matches its axis. A key that fails to parse leaves
			// that axis range unchanged.
			for (int i = 0; i < dataset.length; i++) {
				// series key holds the date range as "begin～end"
				String[] range = plot.getDataset(i).getSeriesKey(0).toString().split("～");
				DateAxis axis = (DateAxis)plot.getDomainAxis(i);
				try{
					synchronized (format) {
						axis.setRange(format.parse(range[0]), format.parse(range[1]));
					}
				} catch (ParseException e) {}
				axis.setLabelPaint(renderer.getSeriesPaint(i));
				axis.setTickLabelPaint(renderer.getSeriesPaint(i));
	            XYItemRenderer renderer2 = new StandardXYItemRenderer();
	            renderer2.setSeriesPaint(0, renderer.getSeriesPaint(i));
	            plot.setRenderer(i, renderer2);
			}
		}
	}
}
