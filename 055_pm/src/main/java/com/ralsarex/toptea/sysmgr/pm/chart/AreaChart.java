/*
 * Builds an area chart from the configured datasets in one of two ways. When the first dataset is
 * a time-series collection, all collections are merged and drawn as an XY area chart over a date
 * axis; when there is exactly one category dataset, a category area chart is drawn with styled
 * axes and optional item labels. Either way the value axis then starts at zero and gets an
 * optional percent format and series colors, and the plot gets a no-data message. generatChart is
 * reached through reformChart from getChart.
 */
package com.ralsarex.toptea.sysmgr.pm.chart;

import com.ralsarex.toptea.sysmgr.pm.util.MyTickUnits;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.TimeSeriesCollection;

public class AreaChart extends AbstractChart {
	protected void generatChart() {
		Plot plot = null;
		Object renderer = null;
		NumberAxis numberAxis = null;

		if (dataset != null & dataset.length > 0
				&& dataset[0] instanceof TimeSeriesCollection) {
			TimeSeriesCollection allDatasets = null;
			// Several collections are merged series by series in dataset order, which sets the
			// color index: collections with 2 and 1 series become series 0, 1 and 2.
			if (dataset.length > 1) {
				allDatasets = new TimeSeriesCollection();

				for (int i = 0; i < dataset.length; i++) {
					TimeSeriesCollection dataCol = (TimeSeriesCollection) dataset[i];
					for (int j = 0; j < dataCol.getSeriesCount(); j++)
						allDatasets.addSeries(dataCol.getSeries(j));
				}
			} else
				allDatasets = (TimeSeriesCollection) dataset[0];

			// The arguments after the orientation turn on the legend and tooltips and leave URLs
			// off.
			chart = ChartFactory.createXYAreaChart(title.getText(), xAxis
					.getText(), yAxis.getText(), allDatasets,
					PlotOrientation.VERTICAL, true, true, false);
			plot = chart.getXYPlot();
			renderer = ((XYPlot) plot).getRenderer();
			// Half transparency keeps overlapping areas visible.
			plot.setForegroundAlpha(0.5f);

			// The default domain axis is replaced by a date axis with no margins, using
			// MyTickUnits tick units in the default time zone; dateFormat overrides the labels
			// only when non-empty.
			DateAxis dateAxis = new DateAxis();
			dateAxis.setLowerMargin(0.0);
			dateAxis.setUpperMargin(0.0);
			dateAxis.setStandardTickUnits(MyTickUnits
					.createStandardDateTickUnits(TimeZone.getDefault()));
			if (dateFormat != null && dateFormat.length() > 0) {
				System.out.println(dateFormat);
				dateAxis.setDateFormatOverride(new SimpleDateFormat(dateFormat));
			}
			((XYPlot) plot).setDomainAxis(dateAxis);
			numberAxis = (NumberAxis) (((XYPlot) plot).getRangeAxis());
			numberAxis.setLabelPaint(Color.decode(yAxis.getColor()));
			numberAxis.setLabelFont(yAxis.getFont());
			numberAxis.setTickLabelFont(yAxis.getFont());

		}

		if (dataset != null & dataset.length == 1
				&& dataset[0] instanceof DefaultCategoryDataset) {
			chart = ChartFactory.createAreaChart(title.getText(), xAxis
					.getText(), yAxis.getText(),
					(DefaultCategoryDataset) dataset[0], PlotOrientation.VERTICAL,
					true, true, false);
			plot = chart.getCategoryPlot();
			plot.setForegroundAlpha(0.5f);
			CategoryAxis categoryAxis = ((CategoryPlot) plot).getDomainAxis();

			// 横轴名称字体
			categoryAxis.setLabelFont(xAxis.getFont());
			// 横轴名称颜色
			categoryAxis.setLabelPaint(Color.decode(xAxis.getColor()));
			// 横轴标签字体
			categoryAxis.setTickLabelFont(xAxis.getFont());
			// Y轴名称
			numberAxis = (NumberAxis) ((CategoryPlot) plot).getRangeAxis();
			numberAxis.setLabelFont(yAxis.getFont());
			numberAxis.setLabelPaint(Color.decode(yAxis.getColor()));
			numberAxis.setTickLabelFont(yAxis.getFont());

			// 标签字体
			renderer = ((CategoryPlot) plot).getRenderer();
			// Item labels appear only when labelFormat is set; it is the pattern for
			// StandardCategoryItemLabelGenerator, with numbers formatted for the default locale.
			if (labelFormat != null) {
				((CategoryItemRenderer) renderer).setItemLabelFont(xAxis
						.getFont());
				((CategoryItemRenderer) renderer)
						.setItemLabelGenerator(new StandardCategoryItemLabelGenerator(
								labelFormat, DecimalFormat.getInstance()));
				((CategoryItemRenderer) renderer).setItemLabelsVisible(true);
			}

		}

		// The ##0% pattern multiplies by 100, so 0.25 is shown as 25%.
		if (percent)
			numberAxis.setNumberFormatOverride(new DecimalFormat("##0%"));

		numberAxis.setLowerBound(0);
		// 设置颜色
		if (colors != null && colors.length > 0) {

			// colors[i] paints series i; series past the array keep the renderer's default paint.
			for (int i = 0; i < colors.length; i++) {
				if (renderer instanceof CategoryItemRenderer)
					((CategoryItemRenderer) renderer).setSeriesPaint(i, Color
							.decode(colors[i]));
				else if (renderer instanceof XYItemRenderer)
					((XYItemRenderer) renderer).setSeriesPaint(i, Color
							.decode(colors[i]));
			}
		}
		plot.setNoDataMessageFont(title.getFont());
		plot.setNoDataMessage("没有数据可以显示");
	}

}
