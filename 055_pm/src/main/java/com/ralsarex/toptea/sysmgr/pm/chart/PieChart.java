/*
 * Builds a multiple-pie chart, flat or 3D, from a single category dataset with one pie per column
 * key. It then styles the shared pie template with the x-axis font, a clockwise turn from 290
 * degrees, half-transparent sections, colours by index and a label format. Any other dataset shape
 * leaves the method doing nothing.
 */
package com.ralsarex.toptea.sysmgr.pm.chart;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.Rotation;
import org.jfree.util.TableOrder;

public class PieChart extends AbstractChart {

	@Override
	protected void generatChart() {
		// Exactly one category dataset is accepted; several datasets or another dataset type skip
		// generation.
		if (dataset != null && dataset.length == 1
				&& dataset[0] instanceof DefaultCategoryDataset) {

			if (dimension3)
				chart = ChartFactory.createMultiplePieChart3D(title.getText(),
						(DefaultCategoryDataset) dataset[0],
						TableOrder.BY_COLUMN, true, true, false);
			else
				chart = ChartFactory.createMultiplePieChart(title.getText(),
						(DefaultCategoryDataset) dataset[0],
						TableOrder.BY_COLUMN, true, true, false);
			MultiplePiePlot plot = (MultiplePiePlot) chart.getPlot();
			plot.setNoDataMessage("没有数据可以显示");
			plot.setNoDataMessageFont(title.getFont());
			plot.setNoDataMessagePaint(Color.decode(title.getColor()));

			// Settings go on the template pie chart that the multiple plot uses to draw each
			// column's pie.
			PiePlot pp = (PiePlot) plot.getPieChart().getPlot();
			pp.setLabelFont(xAxis.getFont());
			pp.setStartAngle(290D);
			pp.setDirection(Rotation.CLOCKWISE);
			pp.setForegroundAlpha(0.5F);
			pp.setShadowPaint(Color.white);
			if (colors != null && colors.length > 0) {
				for (int i = 0; i < colors.length; i++) {
					// Colour i paints section index i; sections beyond the colour list keep their
					// default paint.
					pp.setSectionPaint(i, Color.decode(colors[i]));
				}
			}
			// The default label shows key, value and percentage, such as "Tea = 30, 25%".
			if(labelFormat==null) labelFormat="{0} = {1}, {2}";
			pp.setLabelGenerator(new StandardPieSectionLabelGenerator(labelFormat));
		}
	}

}
