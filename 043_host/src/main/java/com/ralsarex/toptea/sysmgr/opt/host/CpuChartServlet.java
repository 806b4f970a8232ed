/*
 * Draws CPU charts for the first "host_cpu" managed object owned by the requested id, and answers
 * with an HTML image map plus an IMG tag that points at the saved PNG. With type "area" it builds
 * a pie chart from the latest snapshot. With type "line" it builds a time-series chart covering
 * the last twelve hours. The config manager and performance manager are read from the shared
 * Context. The metadata list of the object's type decides which metrics appear, under which
 * caption and in what order. Each PNG is named after the object's id, so requests for the same
 * object write to the same file.
 */
package com.ralsarex.toptea.sysmgr.opt.host;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class CpuChartServlet extends HttpServlet
{

  /**
   * Used both as a disk path under the web app's real path and as a URL path under the context
   * path, so the PNG written to disk is the one the IMG tag loads.
   */
  private final static String path = "/opt/host/chart/";
  
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    response.setContentType("text/html; charset=GBK");
    String realPath = request.getRealPath("");
    // Only the parent directory of these files is used later; the file name is replaced with one
    // that carries the object id.
    File fileArea = new File(realPath + path + "cpuarea.png");
    File fileLine = new File(realPath + path + "cpuline.png");

    ConfigManager cm = (ConfigManager) Context.getContext().getAttribute("configManager");
    PerformanceManager pm = (PerformanceManager) Context.getContext().getAttribute("performanceManager");

    String id = request.getParameter("id");
    String width = request.getParameter("width");
    String height = request.getParameter("height");

    // Width and height must be integer strings; a missing or non-numeric value throws
    // NumberFormatException here, outside the try block below.
    int w = (new Integer(width)).intValue();
    int h = (new Integer(height)).intValue();

    // When several CPU objects match, only the first is charted.
    MoInfo[] mmifs = cm.findMoByOwnerMo(id, "host_cpu");

    String type = request.getParameter("type");
    try
    {
      if ((mmifs != null) && (mmifs.length > 0))
      {
        MoInfo mmif = mmifs[0];
        List pmmdList = mmif.getType().getPerformances();

        // A null type throws inside the try and is rethrown as a ServletException; a type other
        // than "area" or "line" writes no output.
        if (type.equals("area"))
        {
          PerformanceInfo perfInfo = pm.fetchSnap(mmif.getDotId());
          if (perfInfo != null)
          {
            Object[][] sbjs = perfInfo.getValues();
            String[] perfNames = perfInfo.getNames();

            DefaultPieDataset dataset = new DefaultPieDataset();
            // A metric that is absent from the snapshot gets no slice. Only row zero of the values
            // is read, scaled by 100, so "0.25" becomes a slice of 25.
            for (int i = 0; i < pmmdList.size(); i++)
            {
              PerformanceMetadata pmmd = (PerformanceMetadata) pmmdList.get(i);
              String name = pmmd.getName();
              String caption = pmmd.getCaption();
              for (int j = 0; j < perfNames.length; j++)
              {
                if (name.equals(perfNames[j]))
                {
                  // Each value must be a String, otherwise a ClassCastException is thrown and
                  // wrapped below.
                  double data = Double.parseDouble((String) sbjs[0][j]);
                  dataset.setValue(caption, data * 100);
                  break;
                }
              }
            } //for pmmdList
            JFreeChart chart = ChartFactory.createPieChart("CPU性能指标", dataset, true, true, false);
            chart.setBackgroundPaint(Color.WHITE);
            final ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            // For example, object id 7 gives cpuarea7.png in the chart directory.
            fileArea = new File(fileArea.getParentFile(), "cpuarea" + mmif.getId() + ".png");
            ChartUtilities.saveChartAsPNG(fileArea, chart, w, h, info);
            PrintWriter out = response.getWriter();
            // The map name "chart" must match the USEMAP="#chart" attribute in the tag written
            // next.
            ChartUtilities.writeImageMap(out, "chart", info, false);

            // The t parameter carries the current milliseconds, so each response has a distinct
            // URL and the browser fetches the newly overwritten PNG.
            String tag = "<IMG SRC=\"" + request.getContextPath() + path + fileArea.getName() 
                + "?t=" + System.currentTimeMillis()
                + "\"  WIDTH=\"" + w + "\" HEIGHT=\"" + h
                + "\" BORDER=\"0\" USEMAP=\"#chart\">";
            out.println(tag);
          } else
          {
            PrintWriter out = response.getWriter();
            out.println("CPU无性能数据");
          }
        } else if (type.equals("line"))
        {
          long end = System.currentTimeMillis();
          // 1000 * 60 * 60 * 12 = 43,200,000 ms, which is twelve hours before now.
          long start = end - 1000 * 60 * 60 * 12;
          PerformanceInfo[] perfInfos = pm.fetchPerformance(mmif.getDotId(), start, end);
          if (perfInfos != null && perfInfos.length > 0)
          {

            TimeSeriesCollection tsc = new TimeSeriesCollection();

            for (int i = 0; i < pmmdList.size(); i++)
            {
              PerformanceMetadata pmmd = (PerformanceMetadata) pmmdList.get(i);
              String name = pmmd.getName();
              String caption = pmmd.getCaption();
              TimeSeries ts = new TimeSeries(caption, Second.class);
              // The column for this metric is located once, in the first record, and that same
              // index is then used for every record.
              String[] perfNames = perfInfos[0].getNames();
              int mpos = -1;
              for (int j = 0; j < perfNames.length; j++)
              { //find name
                if (name.equals(perfNames[j]))
                {
                  mpos = j;
                  break;
                }
              }

              // Skips a record whose timestamp equals the previous one, because JFreeChart's
              // TimeSeries.add rejects a period it already holds.
              long preMills = 0;
              for (int j = 0; j < perfInfos.length; j++)
              {
                PerformanceInfo perfInfo = perfInfos[j];
                if (mpos >= 0)
                {
                  String data = perfInfo.getValues()[0][mpos].toString();
                  // The timestamp is taken per metric column, not per record.
                  long mills = perfInfo.getTimes()[mpos];
                  if (mills != preMills)
                  {
                    ts.add(new Second(new Date(mills)), Double.parseDouble(data) * 100);
                    preMills = mills;
                  }
                }
              } // for perfInfos
              // The series is added even when the metric was not found, which gives a legend entry
              // with no points.
              tsc.addSeries(ts);
            } // for pmmd
            JFreeChart chart = ChartFactory.createTimeSeriesChart("CPU历史性能曲线图", "", "百分比", tsc, true, true, false);
            XYPlot xyplot = chart.getXYPlot();
            xyplot.setBackgroundPaint(Color.lightGray);
            xyplot.setDomainGridlinesVisible(true);
            xyplot.setDomainGridlinePaint(Color.white);
            xyplot.setRangeGridlinesVisible(true);
            xyplot.setRangeGridlinePaint(Color.white);

            DateAxis ax = (DateAxis) xyplot.getDomainAxis();
            ax.setVerticalTickLabels(true);
            // Tick labels show day and hour, drawn vertically to save width.
            ax.setDateFormatOverride(new SimpleDateFormat("dd日HH时"));

            final ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            fileLine = new File(fileLine.getParentFile(), "cpuline" + mmif.getId() + ".png");
            ChartUtilities.saveChartAsPNG(fileLine, chart, w, h, info);
            PrintWriter out = response.getWriter();
            ChartUtilities.writeImageMap(out, "chart", info, false);

            String tag = "<IMG SRC=\"" + request.getContextPath() + path
                + fileLine.getName() + "?t=" + System.currentTimeMillis()
                + "\"  WIDTH=\"" + w + "\" HEIGHT=\"" + h
                + "\" BORDER=\"0\" USEMAP=\"#chart\">";
            out.println(tag);
          } else
          {
            PrintWriter out = response.getWriter();
            out.println("CPU无历史性能数据");
          }

        }
      } else
      {
        PrintWriter out = response.getWriter();
        out.println("无cpu");
      }
    } catch (ClassCastException e)
    {
      e.printStackTrace();
      throw new ServletException(e);
    } catch (Exception e)
    {
      e.printStackTrace();
      throw new ServletException(e);
    }

  }

  /**
   * GET requests take the same path as POST, so the chart can be loaded from a plain URL with
   * query parameters.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    this.doPost(request, response);
  }

}
