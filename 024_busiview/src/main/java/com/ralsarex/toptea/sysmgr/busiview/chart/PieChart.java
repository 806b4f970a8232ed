/*
 * Builds a flat or 3D JFreeChart pie from the inherited pie dataset. It applies per-section
 * colours from the colour map, percent labels, value tooltips and section links. It then saves the
 * chart as a PNG for the session and writes its HTML image map to pw. It returns the saved file
 * name, or a fixed error image name if any step throws.
 */
package com.ralsarex.toptea.sysmgr.busiview.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.ui.RectangleInsets;

/**
 * <p>
 * Title:饼状图
 * </p>
 */
public class PieChart extends BaseChart {
  private static Log logger = LogFactory.getLog(PieChart.class);

  public PieChart() {

  }

  public String generatChart() {
    String png_file =null;
    JFreeChart chart = null;
    try {
      // is3D picks the 3D factory. Both calls request a legend, tooltips and URLs, so the image
      // map written at the end carries tooltips and links.
      if (is3D) {
        chart = ChartFactory.createPieChart3D("", getPieDataSet(), true, true,
            true);
      } else {
        chart = ChartFactory.createPieChart("", getPieDataSet(), true, true,
            true);

      }

      if (!this.isLegendVisible()) {
        chart.removeLegend();
      }

      chart.setBackgroundPaint(getBackgroundColor());
      chart.setBackgroundImage(getBackgroundImage());
      chart.setBorderVisible(false);

      Font myfont = new Font("simsun", Font.PLAIN, 13);
      Font myfont_small = new Font("simsun", Font.PLAIN, 12);
      TextTitle title = new TextTitle(getTitle());
      title.setFont(myfont);
      chart.setTitle(title);
      PiePlot pie_plot = (PiePlot) chart.getPlot();

      // Each section links to link.jsp with its key in the part parameter.
      org.jfree.chart.urls.PieURLGenerator urlGen = new StandardPieURLGenerator(
          "link.jsp", "part");
      pie_plot.setURLGenerator(urlGen);

      pie_plot.setOutlineVisible(false);

      pie_plot.setNoDataMessage("没有数据");
      pie_plot.setNoDataMessageFont(new Font("simsun", Font.PLAIN, 13));
      pie_plot.setNoDataMessagePaint(Color.red);

      // A zero alpha makes the plot background transparent, so the chart's background colour or
      // image shows through.
      pie_plot.setBackgroundAlpha(0.0f);

      Map colorMap = getColorMap();

      // Colour map keys must be Strings and values must be Paints. Any other type throws a
      // ClassCastException, which the catch below treats as a chart failure.
      Iterator iterator = colorMap.entrySet().iterator();
      Map.Entry entry;
      String name;
      Paint paint;

      while (iterator.hasNext()) {
        entry = (Map.Entry) iterator.next();
        name = (String) entry.getKey();
        paint = (Paint) entry.getValue();
        pie_plot.setSectionPaint(name, paint);
      }

      // Labels show the section key and its share formatted with 0.00%, so a share of 0.1234 for
      // section A reads "A=12.34%".
      pie_plot.setLabelGenerator(new StandardPieSectionLabelGenerator(
              "{0}={2}",
              NumberFormat.getNumberInstance(), new DecimalFormat("0.00%")));
      pie_plot.setLabelFont(myfont_small);

      // Tooltips show the key, the raw value followed by M, and the share in parentheses.
      pie_plot
              .setToolTipGenerator(new StandardPieToolTipGenerator(
                      "{0}={1}M({2})"));

      // The legend is null once removed above, so it is styled only when present.
      if (chart.getLegend() != null) {
        chart.getLegend().setItemFont(myfont_small);
        chart.getLegend().setItemPaint(Color.DARK_GRAY);
        chart.getLegend().setPadding(0.0, -1.0, 0.0, -1.0);
        chart.getLegend().setItemLabelPadding(new RectangleInsets(0, -1, -1, -1));
      }
      chart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
      png_file = ServletUtilities.saveChartAsPNG(chart, getWidth(), getHeight(), info, getSession());
      ChartUtilities.writeImageMap(pw, png_file, info, true);
      pw.flush();
      return png_file;
    } catch (Exception ex) {
      logger.error("生成饼状图出错: ", ex);
      png_file = "PieChart_Error.png";
    }
    return png_file;
  }

}
