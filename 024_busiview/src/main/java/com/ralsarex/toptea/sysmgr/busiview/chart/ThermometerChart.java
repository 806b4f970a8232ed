/*
 * Draws one value on a JFreeChart thermometer whose scale is split into normal, warning and
 * critical subranges. The subranges come from sorted thresholds, multiplied by 100 in percent
 * mode. The first non-zero threshold among indices 1 to 4 ends the normal subrange and
 * threshold[4] starts the critical one. The scale top is 100 in percent mode or 1.2 × threshold[4]
 * otherwise. The chart is saved as a PNG for the session, its HTML image map is written to pw, and
 * the file name is returned, or a fixed error name on failure.
 */
package com.ralsarex.toptea.sysmgr.busiview.chart;

import com.ralsarex.toptea.sysmgr.busiview.util.Tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.text.NumberFormat;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.RectangleInsets;

/**
 * <p>
 * Title:温度表图
 * </p>
 */
public class ThermometerChart extends BaseChart {
  private static Log logger = LogFactory.getLog(ThermometerChart.class);

  public ThermometerChart() {

  }

  /**
   * Thresholds are sorted in place and must have at least five entries, and index 0 is never read.
   */
  public String generatChart() {
    String png_file = null;
    double[] threshold = getThresholds();
    Arrays.sort(threshold);
    if (logger.isDebugEnabled()) {
      logger.warn(ArrayUtils.toString(threshold));
      logger.warn(new StringBuffer("isPercent-->").append(isPercent())
          .toString());
    }

    // 如果为百分比类型的话相应的值也*100
    if (isPercent()) {
      for (int i = 0; i < threshold.length; i++) {
        threshold[i] = threshold[i] * 100;
      }
      // The scaled value is stored back, so later getNowValue calls in this method see the percent
      // figure; 0.75 becomes 75.
      setNowValue(getNowValue() * 100);
    }

    DefaultValueDataset datavalue = new DefaultValueDataset(Tools.getDouble(getNowValue(), 2));
    try {
      ThermometerPlot plot = new ThermometerPlot(datavalue);

      // Subranges 0, 1 and 2 are the library's normal, warning and critical bands. With
      // non-negative thresholds, only one of the four blocks below applies.
      if (threshold[1] != 0) {
        // 分别为：正常，较轻，一般，严重，故障
        if (isPercent()) {
          plot.setRange(0, 100);
        } else {
          plot.setRange(0.00, Tools.getDouble(threshold[4] * 1.2, 0));
        }

        plot.setSubrange(0, 0.00, Tools.getDouble(threshold[1], 0));
        plot.setSubrange(1, Tools.getDouble(threshold[1], 0), Tools.getDouble(
                threshold[4], 0));
        if (isPercent()) {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), 100);
        } else {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), Tools.getDouble(
                  threshold[4] * 1.2, 0));
        }
      }
      // With {0,0,50,70,90} and no percent mode this block runs. The scale and the critical band
      // top out at a value derived from 90 × 1.2 = 108, normal covers 0 to 50 and warning covers
      // 50 to 90.
      if (threshold[1] == 0 && threshold[2] != 0) {
        if (isPercent()) {
          plot.setRange(0, 100);
        } else {
          plot.setRange(0.00, Tools.getDouble(threshold[4] * 1.2, 0));
        }
        plot.setSubrange(0, 0.00, Tools.getDouble(threshold[2], 0));
        plot.setSubrange(1, Tools.getDouble(threshold[2], 0), Tools.getDouble(
                threshold[4], 0));
        if (isPercent()) {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), 100);
        } else {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), Tools.getDouble(
                  threshold[4] * 1.2, 0));
        }
      }
      if (threshold[2] == 0 && threshold[3] != 0) {
        if (isPercent()) {
          plot.setRange(0, 100);
        } else {
          plot.setRange(0.00, Tools.getDouble(threshold[4] * 1.2, 0));
        }
        plot.setSubrange(0, 0, Tools.getDouble(threshold[3], 0));
        plot.setSubrange(1, Tools.getDouble(threshold[3], 0), Tools.getDouble(
                threshold[4], 0));
        if (isPercent()) {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), 100);
        } else {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), Tools.getDouble(
                  threshold[4] * 1.2, 0));
        }
      }

      // With only threshold[4] set, no warning subrange is assigned: normal runs up to it and
      // critical runs above it.
      if (threshold[3] == 0 && threshold[4] != 0) {
        if (isPercent()) {
          plot.setRange(0, 100);
        } else {
          plot.setRange(0.00, Tools.getDouble(threshold[4] * 1.2, 0));
        }
        plot.setSubrange(0, 0.00, Tools.getDouble(threshold[4], 0));
        if (isPercent()) {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), 100);
        } else {
          plot.setSubrange(2, Tools.getDouble(threshold[4], 0), Tools.getDouble(
                  threshold[4] * 1.2, 0));
        }
      }
      // All thresholds are zero, so the whole scale and the normal subrange end at the current
      // value. A zero value leaves the range and subranges unset.
      if (threshold[4] == 0 && getNowValue() != 0) {
        plot.setRange(0, Tools.getDouble(getNowValue(), 0));
        plot.setSubrange(0, 0.00, Tools.getDouble(getNowValue(), 0));

      }
      plot.setThermometerPaint(Color.darkGray);
      plot.setBackgroundAlpha(0.0f);
      plot.setUnits(ThermometerPlot.UNITS_NONE);
      plot.setValuePaint(Color.black);
      // Negative top and bottom insets of a twenty-fifth of the height stretch the plot, so a
      // height of 250 gives -10 on each side.
      plot.setInsets(new org.jfree.ui.RectangleInsets(-(getHeight() / 25), 0,
          -(getHeight() / 25), 0));
      // The displayed value keeps at most one decimal place, so 73.46 shows as 73.5.
      NumberFormat formatter = NumberFormat.getNumberInstance();
      formatter.setMaximumFractionDigits(1);
      plot.setValueFormat(formatter);
      plot.setOutlineVisible(false);
      Font font = new Font("simsun", Font.PLAIN, 13);
      // The title goes straight into the constructor. The true argument creates a legend, which is
      // removed below when it should be hidden.
      JFreeChart chart = new JFreeChart(getTitle(), font, plot, true);

      if (!this.isLegendVisible()) {
        chart.removeLegend();
      }
      chart.setBackgroundPaint(getBackgroundColor());
      chart.setBackgroundImage(getBackgroundImage());
      chart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
      png_file = ServletUtilities.saveChartAsPNG(chart, getWidth(), getHeight(), info, getSession());
      ChartUtilities.writeImageMap(pw, png_file, info, true);
      pw.flush();
      return png_file;
    } catch (Exception ex) {
      logger.error("生成温度计出错: ", ex);
      png_file = "Thermometer_Error.png";
    }
    return png_file;
  }

}
