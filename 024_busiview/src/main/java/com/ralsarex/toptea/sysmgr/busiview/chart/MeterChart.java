/*
 * Renders one value as a 270-degree pie-shaped JFreeChart dial and saves it as a PNG for the
 * current servlet session. Thresholds from the inherited chart state are sorted, and in percent
 * mode both the thresholds and the value are multiplied by 100. The first non-zero threshold among
 * indices 1 to 4 then decides which coloured bands the dial gets. After styling, an HTML image map
 * is written to pw and the saved file name is returned, or a fixed error image name if the try
 * block throws.
 */
package com.ralsarex.toptea.sysmgr.busiview.chart;

import com.ralsarex.toptea.sysmgr.busiview.util.Tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.RectangleInsets;

public class MeterChart extends BaseChart {
  private static Log logger = LogFactory.getLog(MeterChart.class);

  public MeterChart() {

  }

  /**
   * Index 0 of the sorted thresholds is never read, and indices 1 to 4 must exist. A shorter array
   * throws inside the try block, so the method returns the error image name.
   */
  public String generatChart() {
    String png_file = null;
    double threshold[] = this.getThresholds();
    // When all thresholds are non-negative, sorting puts the zeros first. That makes the five band
    // blocks below mutually exclusive, because each block tests where the zeros end.
    Arrays.sort(threshold);
    if (logger.isDebugEnabled()) {
      logger.debug(ArrayUtils.toString(threshold));
      logger.debug(new StringBuffer("isPercent-->").append(
          this.isPercent()).toString());
    }

    // Percent mode expects fractions, so thresholds 0.1, 0.2, 0.3, 0.4 become 10, 20, 30, 40 and a
    // value of 0.75 becomes 75. The scaled value is stored back with setNowValue, so every later
    // getNowValue call in this method sees the percent figure.
    if (this.isPercent()) {
      for (int i = 0; i < threshold.length; i++) {
        threshold[i] = threshold[i] * 100;
      }
      this.setNowValue(this.getNowValue() * 100);
    }

    DefaultValueDataset datavalue = new DefaultValueDataset(Tools.getDouble(
        this.getNowValue(), 1));
    try {
      MeterPlot plot = new MeterPlot(datavalue);

      plot.setDialShape(DialShape.PIE);

      // All four thresholds are set, giving five bands. With {0,10,20,30,40} and no percent mode,
      // the scale top derives from 40 × 1.2 = 48. The bands are green 0 to 10, yellow 10 to 20,
      // orange 20 to 30, pink 30 to 40 and red 40 to 48.
      if (threshold[1] != 0) {
        if (this.isPercent()) {
          plot.setRange(new Range(0, 100));
        } else {
          plot.setRange(new Range(0.00, Tools.getDouble(threshold[4] * 1.2, 0)));
        }
        plot.addInterval(new MeterInterval("0", new Range(0, Tools.getDouble(
            threshold[1], 0)), Color.lightGray, new BasicStroke(2.0f),
            Color.green));
        plot.addInterval(new MeterInterval("1", new Range(Tools.getDouble(
            threshold[1], 0), Tools.getDouble(threshold[2], 0)), Color.lightGray,
            new BasicStroke(2.0f), Color.YELLOW));
        plot.addInterval(new MeterInterval("2", new Range(Tools.getDouble(
            threshold[2], 0), Tools.getDouble(threshold[3], 0)), Color.lightGray,
            new BasicStroke(2.0f), Color.ORANGE));
        plot.addInterval(new MeterInterval("3", new Range(Tools.getDouble(
            threshold[3], 0), Tools.getDouble(threshold[4], 0)), Color.lightGray,
            new BasicStroke(2.0f), Color.pink));
        // In percent mode the red band ends at 100 to match the fixed scale. Otherwise it ends at
        // the same 1.2 × threshold[4] top as the scale.
        if (this.isPercent()) {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), 100), Color.lightGray, new BasicStroke(2.0f),
              Color.red));
        } else {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), Tools.getDouble(threshold[4] * 1.2, 0)),
              Color.lightGray, new BasicStroke(2.0f), Color.red));
        }
      }

      // Only threshold[1] is zero, so the yellow band is dropped and green runs from 0 to
      // threshold[2]. The band labels keep their numbers, so "1" is absent.
      if (threshold[1] == 0 && threshold[2] != 0) {
        if (this.isPercent()) {
          plot.setRange(new Range(0, 100));
        } else {
          plot.setRange(new Range(0, Tools.getDouble(threshold[4] * 1.2, 0)));
        }
        plot.addInterval(new MeterInterval("0", new Range(0, Tools.getDouble(
            threshold[2], 0)), Color.lightGray, new BasicStroke(2.0f),
            Color.green));
        plot.addInterval(new MeterInterval("2", new Range(Tools.getDouble(
            threshold[2], 0), Tools.getDouble(threshold[3], 0)), Color.lightGray,
            new BasicStroke(2.0f), Color.ORANGE));
        plot.addInterval(new MeterInterval("3", new Range(Tools.getDouble(
            threshold[3], 0), Tools.getDouble(threshold[4], 0)), Color.lightGray,
            new BasicStroke(2.0f), Color.pink));

        if (this.isPercent()) {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), 100), Color.lightGray, new BasicStroke(2.0f),
              Color.red));
        } else {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), Tools.getDouble(threshold[4] * 1.2, 0)),
              Color.lightGray, new BasicStroke(2.0f), Color.red));
        }
      }

      if (threshold[2] == 0 && threshold[3] != 0) {
        if (this.isPercent()) {
          plot.setRange(new Range(0, 100));
        } else {
          plot.setRange(new Range(0, Tools.getDouble(threshold[4] * 1.2, 0)));
        }
        plot.addInterval(new MeterInterval("0", new Range(0, Tools.getDouble(
            threshold[3], 0)), Color.lightGray, new BasicStroke(2.0f),
            Color.green));
        plot.addInterval(new MeterInterval("3", new Range(Tools.getDouble(
            threshold[3], 0), Tools.getDouble(threshold[4], 0)), Color.lightGray,
            new BasicStroke(2.0f), Color.pink));
        if (this.isPercent()) {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), 100), Color.lightGray, new BasicStroke(2.0f),
              Color.red));
        } else {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), Tools.getDouble(threshold[4] * 1.2, 0)),
              Color.lightGray, new BasicStroke(2.0f), Color.red));
        }
      }

      // Only threshold[4] is set, so the dial is green up to it and red above it.
      if (threshold[3] == 0 && threshold[4] != 0) {
        if (this.isPercent()) {
          plot.setRange(new Range(0, 100));
        } else {
          plot.setRange(new Range(0, Tools.getDouble(threshold[4] * 1.2, 0)));
        }
        plot.addInterval(new MeterInterval("0", new Range(0, Tools.getDouble(
            threshold[4], 0)), Color.lightGray, new BasicStroke(2.0f),
            Color.green));
        if (this.isPercent()) {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), 100), Color.lightGray, new BasicStroke(2.0f),
              Color.red));
        } else {
          plot.addInterval(new MeterInterval("4", new Range(Tools.getDouble(
              threshold[4], 0), Tools.getDouble(threshold[4] * 1.2, 0)),
              Color.lightGray, new BasicStroke(2.0f), Color.red));
        }
      }

      // Every threshold is zero, so the scale and a single green band both end at the current
      // value; a value of 35 gives an all-green dial from 0 to 35. A zero value sets no range or
      // band here.
      if (threshold[4] == 0 && this.getNowValue() != 0) {
        try {
          // A negative value makes the range's lower bound exceed its upper bound, so this throws.
          // The error is only logged and the chart is still drawn without bands.
          plot.setRange(new Range(0, Tools.getDouble(this.getNowValue(), 0)));
          plot.addInterval(new MeterInterval("0", new Range(0, Tools.getDouble(
              this.getNowValue(), 0)), Color.lightGray, new BasicStroke(2.0f),
              Color.green));
        } catch (Exception ex1) {
          logger.error("", ex1);
        }
      }

      plot.setNeedlePaint(Color.black);
      plot.setMeterAngle(270);
      plot.setDialBackgroundPaint(Color.DARK_GRAY);
      plot.setNoDataMessage("没有数据");
      plot.setNoDataMessageFont(new Font("simsun", Font.PLAIN, 13));
      plot.setNoDataMessagePaint(Color.red);
      plot.setTickLabelsVisible(true);
      plot.setTickLabelFont(new Font("simsun", Font.PLAIN, 11));
      plot.setTickLabelPaint(Color.black);
      plot.setTickSize(5);
      plot.setTickPaint(Color.white);

      plot.setDialOutlinePaint(Color.white);
      if (this.isPercent()) {
        plot.setUnits("%");
      } else {
        plot.setUnits(this.getUnits());
      }
      plot.setInsets(new org.jfree.ui.RectangleInsets(0, 0, 0, 0));
      plot.setValuePaint(Color.BLACK);
      Font font = new Font("simsun", Font.PLAIN, 13);
      // The title starts empty and is replaced below only when getTitle is non-empty. The true
      // argument creates a legend, which is removed when it should be hidden.
      JFreeChart chart = new JFreeChart("", font, plot, true);

      if (!this.getTitle().equals("")) {
        TextTitle title = new TextTitle(this.getTitle());
        title.setFont(font);
        chart.setTitle(title);
      }

      if (this.getBackgroundColor() != null) {
        chart.setBackgroundPaint(this.getBackgroundColor());
      }

      if (this.getBackgroundImage() != null) {
        chart.setBackgroundImage(this.getBackgroundImage());
      }
      if (!this.isLegendVisible()) {
        chart.removeLegend();
      }
      // A negative bottom padding of a third of the height lets the plot extend past the image's
      // lower edge. For a height of 300 the padding is -100.
      chart.setPadding(new RectangleInsets(0, 0, -(this.getHeight() / 3), 0));
      chart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
      // The PNG is saved under a generated name in the temporary directory and registered with the
      // session, and info is filled with the chart entities. writeImageMap then prints an HTML map
      // named after that file to pw, using overLIB tooltips because of the true flag.
      png_file = ServletUtilities.saveChartAsPNG(chart, getWidth(), getHeight(), info, getSession());
      ChartUtilities.writeImageMap(pw, png_file, info, true);
      pw.flush();
      return png_file;
    } catch (Exception ex) {
      logger.error("生成仪表盘出错: ", ex);
      png_file = "MeterChart_Error.png";
    }
    return png_file;

  }

}
