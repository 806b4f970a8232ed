/*
 * Builds a vertical bar chart, drawn in 3D when dimension3 is set, from a single category dataset,
 * styling the axes from xAxis and yAxis and fixing the value range. Any other dataset shape leaves
 * chart as it was. The title is passed as null here and set afterwards by reformChart, which calls
 * generatChart.
 */
package com.ralsarex.toptea.sysmgr.pm.chart;

import java.awt.Color;
import java.text.DecimalFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChart extends AbstractChart {

	protected void generatChart() {
		if (dataset != null && dataset.length == 1
				&& dataset[0] instanceof DefaultCategoryDataset) {
			if (dimension3)
				chart = ChartFactory.createBarChart3D(null, xAxis.getText(),
						yAxis.getText(), (DefaultCategoryDataset) dataset[0],
						PlotOrientation.VERTICAL, true, true, false);
			else
				chart = ChartFactory.createBarChart(null, xAxis.getText(),
						yAxis.getText(), (DefaultCategoryDataset) dataset[0],
						PlotOrientation.VERTICAL, true, true, false);
			CategoryPlot categoryPlot = chart.getCategoryPlot();
			CategoryAxis categoryAxis = categoryPlot.getDomainAxis();
			// 横轴名称字体
			categoryAxis.setLabelFont(xAxis.getFont());
			// 横轴名称颜色
			categoryAxis.setLabelPaint(Color.decode(xAxis.getColor()));
			// 横轴标签字体
			categoryAxis.setTickLabelFont(xAxis.getFont());
			// Y轴名称
			NumberAxis numberAxis = (NumberAxis) categoryPlot.getRangeAxis();
			numberAxis.setLabelFont(yAxis.getFont());
			numberAxis.setLabelPaint(Color.decode(yAxis.getColor()));
			numberAxis.setTickLabelFont(yAxis.getFont());

			// Y轴最大值
			if (percent) {
				// Percent values are fractions, so the axis ends at 1.0 shown as 100%; otherwise
				// max*1.1 adds 10% headroom, e.g. max 200 gives 220.
				numberAxis.setNumberFormatOverride(new DecimalFormat("##0%"));
				numberAxis.setUpperBound(1.0);
			} else
				numberAxis.setUpperBound(max * 1.1);
			// Y轴最小值
			numberAxis.setLowerBound(0.0);
			// 设置标签
			categoryPlot.setNoDataMessageFont(title.getFont());
			categoryPlot.setNoDataMessage("没有数据可以显示");
			// 设置颜色
			CategoryItemRenderer renderer = categoryPlot.getRenderer();
			// colors[i] paints series i, decoded from hex strings such as #00FF00.
			if (colors != null && colors.length > 0) {
				for (int i = 0; i < colors.length; i++) {
					renderer.setSeriesPaint(i, Color.decode(colors[i]));
				}
			}
			// 标签字体
			if (labelFormat != null) {
				// Item labels appear only when labelFormat is set, using the x-axis font.
				renderer.setItemLabelFont(xAxis.getFont());
				renderer
						.setItemLabelGenerator(new StandardCategoryItemLabelGenerator(
								labelFormat, DecimalFormat.getInstance()));
				renderer.setItemLabelsVisible(true);
			}

		}

	}

}
