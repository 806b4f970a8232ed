/*
 * Builds a vertical bar chart, flat or 3D, from the category dataset and flags kept by BaseChart,
 * saves it as a PNG for the HTTP session, and writes the matching HTML image map to pw. The 3D
 * flag is read twice, once to pick the chart factory and once to pick the renderer. The percent
 * flag sets both the axis ticks and the bar labels. The dataset, colorArray, size, session and pw
 * must be set before generatChart runs.
 */
package com.ralsarex.toptea.sysmgr.busiview.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class BarChart extends BaseChart {
	private static Log logger = LogFactory.getLog(BarChart.class);

	/**
	 * Returns the saved image's file name, or "BarChart_Error.png" when any step throws, so the
	 * caller always gets a name back.
	 */
	public String generatChart() {
		String filename = null;
		JFreeChart chart = null;
		try {
			//根据是否是3D选择相应的图类型
			if (this.isIs3D()) {
				// The "BarChart" title passed here is replaced below by a TextTitle built from
				// getTitle(); the flags ask for a legend and tooltips but no URLs.
				chart = ChartFactory.createBarChart3D("BarChart", getXAxis(),
						getYAxis(), getCategoryDataSet(),
						PlotOrientation.VERTICAL, true, true, false);
			} else {
				chart = ChartFactory.createBarChart("BarChart", getXAxis(),
						getYAxis(), getCategoryDataSet(),
						PlotOrientation.VERTICAL, true, true, false);
			}

			Font font = new Font("simsun", Font.PLAIN, 13);
			Font legendFont = new Font("simsun", Font.PLAIN, 12);

			//是否显示图例
			if (!this.isLegendVisible()) {
				// Once the legend is removed, getLegend() returns null, which is why the legend
				// styling further down is guarded.
				chart.removeLegend();
			}

			TextTitle title = new TextTitle(this.getTitle());
			title.setFont(font);
			chart.setTitle(title);
			//图表背景色
			chart.setBackgroundPaint(Color.white);
			CategoryPlot plot = (CategoryPlot) chart.getPlot();
			//设置图形边身颜色
			plot.setBackgroundPaint(Color.white);
			plot.setDomainGridlinePaint(Color.pink);
			plot.setRangeGridlinePaint(Color.pink);
			plot.setNoDataMessage("没有数据");
			plot.setNoDataMessageFont(new Font("simsun", Font.PLAIN, 13));
			plot.setNoDataMessagePaint(Color.red);

			//柱体类别标签的配置
			CategoryAxis domainAxis = plot.getDomainAxis();
			domainAxis.setLowerMargin(0.10);//横坐标左端间距
			domainAxis.setUpperMargin(0.10);//横坐标右端间距
			domainAxis.setCategoryLabelPositionOffset(10);//横坐标标签与坐标轴的间隔
			domainAxis.setCategoryMargin(0.2);//一组柱体的总间距

			domainAxis.setTickLabelFont(legendFont);//设置横坐标标签的字体

			//设置率值轴
			if (this.isPercent()) {
				// A fixed tick unit of 1.0 shown as "0.00%" puts ticks only at whole multiples, so
				// data between 0 and 1 gets ticks at 0.00% and 100.00%. Values are read as
				// fractions, so 0.25 means 25%.
				NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
				rangeAxis.setAutoTickUnitSelection(false);// 默认为true，自动选择合适的坐标轴刻度
				rangeAxis.setUpperMargin(0.10);
				//设置数值轴，百分比
				NumberTickUnit numberTickUnit = new NumberTickUnit(1.0D,
						new DecimalFormat("0.00%"));

				//强制纵坐标从0起以100%为间隔
				rangeAxis.setTickUnit(numberTickUnit);
			} else {
				NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
				rangeAxis.setUpperMargin(0.10);
			}

			//柱体渲染器配置
			BarRenderer renderer = null;
			if (this.isIs3D()) {
				// This new renderer replaces the one the factory installed, dropping that
				// renderer's settings, and the 3D check mirrors the factory choice so renderer and
				// plot stay matched.
				renderer = new BarRenderer3D();
			} else {
				renderer = new BarRenderer();
			}
			renderer.setBaseOutlinePaint(Color.white);//柱体边框色
			// Series i takes colorArray[i], and series past the end of the array keep default
			// paints. A null colorArray throws here and ends in the error image.
			for (int i = 0; i < this.getColorArray().length; i++) {
				renderer.setSeriesPaint(i, this.getColorArray()[i]);//设置对应位置的柱体颜色
				renderer.setSeriesOutlinePaint(i, Color.lightGray);//设置对应位置的柱体边框颜色
			}
			renderer.setItemMargin(0.30);//同一个类别内不同系列柱子的间隔
			//（显示数据标注和数值说明，在柱体上方）
			if (this.isPercent()) {
				// The pattern "{2}" shows only the item value in percent form, so 0.256 is
				// labelled "25.60%".
				StandardCategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator(
						"{2}", new DecimalFormat("0.00%"));
				renderer.setBaseItemLabelGenerator(generator);
			} else {
				renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			}
			renderer.setBaseItemLabelsVisible(true);//显示每一个柱的具体数值
			renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(
					ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_LEFT));
			renderer.setItemLabelAnchorOffset(10D);//标注与柱体距离多少

			//单柱渲染器
			if (renderer != null) {
				plot.setRenderer(renderer);
			}

			//数据轴定位
			plot.setDomainAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
			plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

			//关闭文字抗锯齿
			chart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

			//图例样式（图例被移除时跳过）
			if (chart.getLegend() != null) {
				chart.getLegend().setItemFont(legendFont);
				chart.getLegend().setItemPaint(Color.DARK_GRAY);
				//图例的外边距及文字间隔
				chart.getLegend().setPadding(0, 0, 0, 0);
				chart.getLegend().setItemLabelPadding(
						new RectangleInsets(0, -1, -1, 0));
			}
			//保存图表-----------------------------------------------------------------
			ChartRenderingInfo info = new ChartRenderingInfo(
					new StandardEntityCollection());
			// Rendering fills info with the bar entities that writeImageMap turns into the HTML
			// map, so the PNG must be saved first. When a session is given, ServletUtilities ties
			// the temporary file's removal to it.
			filename = ServletUtilities.saveChartAsPNG(chart, this.getWidth(),
					this.getHeight(), info, this.getSession());
			//保存HTML用的热区描述
			ChartUtilities.writeImageMap(pw, filename, info, true);
			pw.flush();
			//---------------------------------------END-----------------------------------------------
		} catch (Exception e) {
			this.logger.error("生成柱状图出错: ", e);
			filename = "BarChart_Error.png";//生成失败时显示的图片
		}
		return filename;
	}
}
