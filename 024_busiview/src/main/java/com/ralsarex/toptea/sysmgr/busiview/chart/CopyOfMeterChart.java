/*
 * Draws a 270-degree meter dial for nowValue, splitting its scale into Normal, Warning and
 * Critical bands according to which of warnValue and criValue are non-zero. It then saves the
 * chart as a PNG for the session and writes its HTML image map to pw. The dial ends at 1.4 times
 * criValue when that is set, otherwise 1.4 times warnValue, otherwise 1.4 times nowValue. The
 * title, background colour, background image and legend come from the BaseChart fields, and each
 * is applied only when set.
 */
package com.ralsarex.toptea.sysmgr.busiview.chart;

import com.ralsarex.toptea.sysmgr.busiview.util.Tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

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

/**
 * @className:CopyOfMeterChart.java
 * @Description:仪表盘图形
 */

public class CopyOfMeterChart extends BaseChart {
    /**
     * Returns the saved image's file name, or "public_error_500x300.png" if building or saving the
     * chart throws.
     */
    public String generatChart() {
        String filename = null;
        //仪表盘数据集：当前值
        DefaultValueDataset dataset = new DefaultValueDataset(Tools.getDouble(getNowValue(), 1));
        try {
            MeterPlot plot = new MeterPlot(dataset);
            //仪表形状
            plot.setDialShape(DialShape.PIE);

            // A threshold equal to exactly 0 counts as unset, which gives four band layouts, and
            // every bound is first passed through Tools.getDouble with 1.
            if (getWarnValue() == 0) {
                if (getCriValue() == 0) {
                    //如果没有设置warnValue（警告值）criValue（严重值），
                    //0 ~ 当前值*1.4 整个为正常阶段，灰色边框绿色

                    plot.setRange(new Range(0, Tools.getDouble(getNowValue() * 1.4, 1)));

                    // With a nowValue of 20, the dial and its single Normal band span 0 to 28
                    // before Tools.getDouble. A nowValue of 0 collapses the range to 0 to 0, and a
                    // negative one makes Range throw, ending in the error image.
                    plot.addInterval(new MeterInterval("Normal",
                                                       new Range(0, Tools.getDouble(getNowValue() *
                            1.4, 1)),
                                                       Color.lightGray, new BasicStroke(2f),
                                                       new Color(0, 255, 0, 150)));
                } else {
                    //当警告值为0时，将仪表盘分为两个部分：
                    //0 ~ 严重值为正常阶段，
                    //严重值 ~ 严重值*1.4为严重阶段，灰色边框红色

                    Range normRange = new Range(0, Tools.getDouble(getCriValue(), 1));
                    // With a criValue of 100 the dial spans 0 to 140, with Normal from 0 to 100
                    // and Critical from 100 to 140.
                    Range critRange = new Range(Tools.getDouble(getCriValue(), 1),
                                                Tools.getDouble(getCriValue() * 1.4, 1));
                    //0 -- crivalue*1.4
                    plot.setRange(new Range(0, Tools.getDouble(getCriValue() * 1.4, 1)));
                    //0 -- crivalue
                    plot.addInterval(new MeterInterval("Normal", normRange, Color.lightGray,
                                                       new BasicStroke(2f), new Color(0, 255, 0, 150)));
                    //crivalue -- crivalue*1.4
                    plot.addInterval(new MeterInterval("Critical", critRange, Color.lightGray,
                            new BasicStroke(2f), new Color(255, 0, 0, 200)));
                }
            } else {
                if (getCriValue() == 0) {
                    //当严重值为0时，将仪表盘分为两个部分，
                    //警告值以上为警告阶段
                    Range normRange = new Range(0, Tools.getDouble(getWarnValue(), 1));
                    //0 -- warnvalue*1.4
                    plot.setRange(new Range(0, Tools.getDouble(getWarnValue() * 1.4, 1)));
                    //0 -- warnvalue
                    plot.addInterval(new MeterInterval("Normal", normRange, Color.lightGray,
                                                       new BasicStroke(2f), new Color(0, 255, 0, 150)));
                    // With a warnValue of 50 the dial spans 0 to 70, with Normal from 0 to 50 and
                    // Warning from 50 to 70, and no Critical band is drawn.
                    Range warRange = new Range(Tools.getDouble(getWarnValue(), 1),
                                               Tools.getDouble(getWarnValue() * 1.4, 1));
                    //warnvalue -- warnvalue*1.4
                    plot.addInterval(new MeterInterval("Warning", warRange, Color.lightGray,
                                                       new BasicStroke(2f), new Color(255, 255, 67, 210)));
                } else {
                    //不等于0,均有值，0 -- crivalue*1.4
                    plot.setRange(new Range(0, Tools.getDouble(getCriValue() * 1.4, 1)));

                    // With a warnValue of 50 and a criValue of 80 the dial spans 0 to 112: Normal
                    // 0 to 50, Warning 50 to 80, Critical 80 to 112. warnValue must not exceed
                    // criValue, because otherwise the Warning Range gets a lower bound above its
                    // upper bound and throws, which returns the error image name.
                    Range normRange = new Range(0, Tools.getDouble(getWarnValue(), 1));
                    //0 -- warnvalue
                    plot.addInterval(new MeterInterval("Normal", normRange, Color.lightGray,
                                                       new BasicStroke(2f), new Color(0, 255, 0, 150)));
                    //warnvalue -- crivalue
                    Range warRange = new Range(Tools.getDouble(getWarnValue(), 1),
                                               Tools.getDouble(getCriValue(), 1));
                    plot.addInterval(new MeterInterval("Warning", warRange, Color.lightGray,
                                                       new BasicStroke(2f), new Color(255, 255, 67, 210)));

                    //crivalue -- crivalue*1.4
                    Range critRange = new Range(Tools.getDouble(getCriValue(), 1),
                                                Tools.getDouble(getCriValue() * 1.4, 1));
                    plot.addInterval(new MeterInterval("Critical", critRange, Color.lightGray,
                            new BasicStroke(2f), new Color(255, 0, 0, 200)));
                }
            }

            //设置指针颜色
            plot.setNeedlePaint(Color.black);
            //设置表盘角度
            plot.setMeterAngle(270);
            //设置表盘背景颜色
            plot.setDialBackgroundPaint(Color.DARK_GRAY);
            //设置没有数据时的提示消息
            plot.setNoDataMessage("没有数据");
            //提示消息字体
            plot.setNoDataMessageFont(new Font("simsun", Font.BOLD, 12));
            //提示消息颜色
            plot.setNoDataMessagePaint(Color.red);

            //设置刻度标签可见
            plot.setTickLabelsVisible(true);
            //刻度标签字体
            plot.setTickLabelFont(new Font("Dialog", Font.BOLD, 11));
            //刻度标签颜色
            plot.setTickLabelPaint(Color.black);
            //刻度尺寸
            plot.setTickSize(5);
            //刻度颜色
            plot.setTickPaint(Color.white);
            //外框线的颜色
            plot.setDialOutlinePaint(Color.white);
            //量纲
            plot.setUnits(getUnits());

            //设置边身
            plot.setInsets(new RectangleInsets( -(getHeight() / 20), 0, 0, 0));
            //显示值得颜色
            plot.setValuePaint(Color.BLACK);
            // This bold 15-point font serves both the empty title the constructor creates and any
            // real title set below. Passing true creates a legend, which removeLegend may later
            // drop.
            Font font = new Font("simsun", Font.BOLD, 15);
            //创建带图例的图表
            JFreeChart chart = new JFreeChart("", font, plot, true);

            //标题非空时设置图形标题
            if (!this.getTitle().equals("")) {
                // Only a non-empty title replaces the empty one, and a null title throws at the
                // equals check, ending in the error image.
                TextTitle title = new TextTitle(this.getTitle());
                title.setFont(font);
                chart.setTitle(title);
            }
            //设置背景色
            if (this.getBackgroundColor() != null) {
                chart.setBackgroundPaint(this.getBackgroundColor());
            }
            //设置背景图片
            if (this.getBackgroundImage() != null) {
                chart.setBackgroundImage(this.getBackgroundImage());
            }
            //是否显示下方的说明
            if (!this.isLegendVisible()) {
                chart.removeLegend();
            }

            //设置图形四边的间隔
            chart.setPadding(new RectangleInsets(-5, 0, -(getHeight() / 5), 0));

            // The insets above use integer division of the height, so for a height of 300 the
            // plot's top inset is -15 and the chart's padding is -5 at the top and -60 at the
            // bottom. Negative insets enlarge the drawing area rather than shrinking it.
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            // Rendering fills info with the entities that writeImageMap turns into the HTML map,
            // so saving must come first; when a session is given, the temporary PNG's removal is
            // tied to it.
            filename = ServletUtilities.saveChartAsPNG(chart, this.getWidth(), this.getHeight(),
                    info, this.getSession());
            //保存HTML用的热区描述
            ChartUtilities.writeImageMap(pw, filename, info, true);
            pw.flush();
            //---------------------------------------END-----------------------------------------------
        } catch (Exception e) {
            // Failures go to standard output with the stack trace, and a fixed error image name
            // takes the place of the chart file.
            System.out.println(new StringBuffer("Exception - ").append(e.toString()).toString());
            e.printStackTrace(System.out);
            filename = "public_error_500x300.png";
        }
        return filename;
    }
}
