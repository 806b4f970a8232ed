/*
 * Desktop demo that fills a DataContainer with fourteen rows for one person across the hours 16 to
 * 19, averages them per hour and shows the result as a JFreeChart in a Swing frame. It also prints
 * the container's text form to standard output. Every row must follow the item order and the value
 * classes set at the top.
 */
package com.ralsarex.toptea.sysmgr.pm.data;

import com.ralsarex.toptea.sysmgr.pm.chart.AbstractChart;
import com.ralsarex.toptea.sysmgr.pm.chart.Title;
import com.ralsarex.toptea.sysmgr.pm.design.Attribute;
import com.ralsarex.toptea.sysmgr.pm.design.DateTime;
import com.ralsarex.toptea.sysmgr.pm.design.Item;
import com.ralsarex.toptea.sysmgr.pm.design.Performance;
import com.ralsarex.toptea.sysmgr.pm.util.ChartFactory;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Date;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

public class DataContainerTest extends ApplicationFrame{
  private static final long serialVersionUID = 1L;

/**
   * Fills a container with sample data and creates a chart from it.
   */
  public DataContainerTest(String title) {
      super(title);
      // Column 0 is the grouping key and column 1 the timestamp, which makes Record start summing
      // at column 2; columns 2 to 4 hold the measured values.
      Item[] items = new Item[] {
		  	new Attribute("自定义1"),
			new DateTime("自定义2"),
			new Performance("真实内存使用率"),
			new Performance("swap区使用率"),
			new Performance("内存交换请求数")
	};
      // 设置值类型
      items[0].setValueClass(java.lang.String.class);
      items[1].setValueClass(Date.class);
      items[2].setValueClass(Double.class);
      items[3].setValueClass(Double.class);
      items[4].setValueClass(Double.class);
      
      DataContainer container = new DataContainer(items);
//    add(Object[] values) 参数必须按照items顺序及类型
      Object[] objs;
      // Each row fills one measure and leaves the others null, and no two timestamps are equal, so
      // before stat every row is its own record, fourteen in all.
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,16,32,11),null,null,new Double(177)};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,16,26,34),null,null,new Double(78)};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,16,24,36),new Double(100),null,null};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,16,24,35),null,new Double(1),null};
      container.add(objs);
      
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,17,21,57),null,null,new Double(168)};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,17,19,31),new Double(50),null,null};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,17,19,30),null,new Double(1),null};
      container.add(objs);
      
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,18,33,11),null,null,new Double(177)};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,18,34,34),null,null,new Double(78)};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,18,35,36),new Double(100),null,null};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,19,36,35),null,new Double(1),null};
      container.add(objs);
      
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,19,37,57),null,null,new Double(168)};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,19,38,31),new Double(50),null,null};
      container.add(objs);
      objs = new Object[]{"测试员甲",new Date(107,4-1,17,19,39,30),null,new Double(1),null};
      container.add(objs);
      
      // Level 0 buckets by hour and leaves four records. For 16:00 the last column averages (177 +
      // 78) / 2 = 127.5 and the first measure is 100 from a single value, while at 18:00 the
      // second measure stays null.
      container.stat(0); 
      
      // 测试 DataContainer.toString
      System.out.println(container);
      
      // 测试 AutoDataSource 及 chart
      AutoDataSource source = new AutoDataSource(container);
      AbstractChart chart = ChartFactory.createChart(0);      
      chart.setTitle(new Title("chartTitle","#000000","simsun",Font.PLAIN,20));
      chart.setXAxis(new Title("chartTitle","#000000","simsun",Font.PLAIN,20));
      chart.setYAxis(new Title("chartTitle","#000000","simsun",Font.PLAIN,20));
      chart.setLegend(new Title("chartTitle","#000000","simsun",Font.PLAIN,20));
      chart.setDataset(source.getDataset());
      // The maximum comes from the raw rows, so it is 177 here, although no hourly average reaches
      // it.
      chart.setMax(container.getMaxValue());
      JFreeChart jchart = chart.getChart();
      // 显示图表
      ChartPanel chartPanel = new ChartPanel(jchart, false);
      chartPanel.setPreferredSize(new java.awt.Dimension(500, 500));
      setContentPane(chartPanel);
  }

  /**
   * Starting point for the demonstration application.
   *
   * @param args  ignored.
   */
  public static void main(final String[] args) {

      // Builds the frame with its chart, packs it to the panel's preferred 500 by 500, centres it
      // and shows it.
      final DataContainerTest demo = new DataContainerTest("Bar Chart Demo");
      demo.pack();
      RefineryUtilities.centerFrameOnScreen(demo);
      demo.setVisible(true);

  }

}
