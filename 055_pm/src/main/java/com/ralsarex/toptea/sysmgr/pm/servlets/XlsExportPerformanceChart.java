/*
 * Renders a performance chart with JFreeChart and sends it to the client as an Excel download,
 * together with the chart's data rows. service reads the chart styling and data parameters. It
 * builds a DataContainer either from a DataModel query (sourceSnap 0 or 1) or from request or
 * session datasets (sourceSnap 2), and wraps it in a DataSource that feeds the chart. The chart is
 * written as a PNG into memory, and the container and image go to ExcelBean through the inner
 * ChartData adapter. ChartData reads the container's records in a single forward pass.
 */
package com.ralsarex.toptea.sysmgr.pm.servlets;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.pm.MapInfoManager;
import com.ralsarex.toptea.sysmgr.pm.chart.AbstractChart;
import com.ralsarex.toptea.sysmgr.pm.chart.Title;
import com.ralsarex.toptea.sysmgr.pm.data.AutoDataSource;
import com.ralsarex.toptea.sysmgr.pm.data.CustomDataSource;
import com.ralsarex.toptea.sysmgr.pm.data.DataContainer;
import com.ralsarex.toptea.sysmgr.pm.data.DataModel;
import com.ralsarex.toptea.sysmgr.pm.data.DataSource;
import com.ralsarex.toptea.sysmgr.pm.design.Attribute;
import com.ralsarex.toptea.sysmgr.pm.design.DateTime;
import com.ralsarex.toptea.sysmgr.pm.design.Item;
import com.ralsarex.toptea.sysmgr.pm.design.Performance;
import com.ralsarex.toptea.sysmgr.pm.util.ChartFactory;
import com.ralsarex.toptea.sysmgr.pm.util.MyArrayUtils;
import com.ralsarex.toptea.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.springframework.web.bind.RequestUtils;

/**
 * 导出历史分析为Excel池格式默认每个sheet，每页显示20行
 * 
 * 
 */
public class XlsExportPerformanceChart extends HttpServlet {

  private static final long serialVersionUID = -4729191908859180271L;

  /**
   * Shared by all requests; FastDateFormat is thread-safe, so one instance formats DateTime
   * columns for concurrent exports.
   */
  private static FastDateFormat formatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

  /**
   * Width given to every spreadsheet column, and also the last argument passed to exportExcel.
   */
  public static final int DEFAULT_COLUMN_SIZE = 20;

  /**
   * Substitutes the default only when a style field is exactly one space, e.g. fill(" ", "simsun")
   * gives "simsun"; an empty field is returned unchanged and would fail Integer.parseInt for the
   * numeric fields.
   */
  private String fill(String value, String fill) {
    return value.equals(" ") ? fill : value;
  }

  /**
   * Adapts a DataContainer to the ExcelData row interface; the column count comes from the
   * container, and rows come from a single enumeration of its records.
   */
  private class ChartData implements ExcelData {

    /**
     * The record enumeration is taken here, so HasNextRow and nextRow start at the first record
     * and cannot rewind; imageOs is null when service received prerendered image file names
     * instead.
     */
    public ChartData(DataContainer container, ByteArrayOutputStream imageOs, int width, int height, String[] imageFileNames) {
      this.container = container;
      this.imageOs = imageOs;
      imageSize[0] = width;
      imageSize[1] = height;
      e = container.records();
      this.imageFileNames = imageFileNames;
    }

    /** excel 图像 **/
    private ByteArrayOutputStream imageOs = null;

    private String[] imageFileNames = null;

    /**
     * Index 0 holds the width and index 1 the height, as passed in from the request parameters.
     */
    int[] imageSize = new int[2];

    private DataContainer container = null;

    /**
     * Cursor over container.records(), shared by HasNextRow and nextRow.
     */
    private Enumeration e = null;

    public boolean HasNextRow() {
      return e.hasMoreElements();
    }

    public int[] getColumnSize() {
      int[] sizes = new int[container.getColumn()];
      for (int i = 0; i < sizes.length; i++) {
        sizes[i] = DEFAULT_COLUMN_SIZE;
      }
      return sizes;
    }

    public Object[] getHead() {
      String head[] = new String[container.getColumn()];
      for (int i = 0; i < head.length; i++) {
        head[i] = container.getHeadCaption(i);
      }
      return head;
    }

    public ByteArrayOutputStream getImage() {
      return imageOs;
    }

    /**
     * Consumes the next record. DateTime columns are formatted with the shared pattern and a null
     * becomes an empty string; every other column goes through container.toText. Call only after
     * HasNextRow returns true, since nextElement throws once the enumeration is exhausted.
     */
    public Object[] nextRow() {
      Object record = e.nextElement();
      Object[] row = new Object[container.getColumn()];
      for (int i = 0; i < row.length; i++) {
        if (container.getItem(i) instanceof DateTime) {
          Object value = container.getValue(record, i);
          row[i] = value == null ? "" : XlsExportPerformanceChart.formatter.format(value);
        } else if (container.getItem(i) instanceof Attribute) {
          row[i] = container.toText(record, i);
        } else {
          row[i] = container.toText(record, i);
        }
      }
      return row;
    }

    public int[] getImageSize() {
      return imageSize;
    }

    public String[] getImageFileNames() {
      return imageFileNames;
    }

    public void setImageFileNames(String[] imageFileNames) {
      this.imageFileNames = imageFileNames;
    }
  }

  /** log **/
  private Log logger = LogFactory.getLog(getClass());

  /**
   * Any exception while building or exporting is logged. If output already reached the client it
   * is rethrown as IOException; otherwise the response is reset and a plain 500 is sent.
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      // 取得图形参数
      int type = RequestUtils.getIntParameter(request, "typeofchart", 0);
      int source = RequestUtils.getIntParameter(request, "sourceSnap", 0);
      int height = RequestUtils.getIntParameter(request, "height", 400);
      int width = RequestUtils.getIntParameter(request, "width", 400);
      boolean adapting = RequestUtils.getBooleanParameter(request, "adapting", false);
      boolean useMap = RequestUtils.getBooleanParameter(request, "useMap", true);
      int mapsize = RequestUtils.getIntParameter(request, "userMapMaxSize", 500);
      boolean showdata = RequestUtils.getBooleanParameter(request, "dataGridVisible", false);
      // radioDate becomes a base-2 exponent for container.stat: 8 gives 3, 1 gives 0 and 6
      // truncates to 2, while zero or negative gives -1, which skips aggregation.
      int grading = RequestUtils.getIntParameter(request, "radioDate", 0);
      if (grading > 0) {
        grading = (int) (Math.log(grading) / Math.log(2));
      } else {
        grading = -1;
      }
      boolean dimension3 = RequestUtils.getBooleanParameter(request, "3d", false);
      boolean percent = RequestUtils.getBooleanParameter(request, "percent", false);
      String timeDateFormat = RequestUtils.getStringParameter(request, "timeDateFormat", null);
      String titleText = RequestUtils.getStringParameter(request, "chartTitle", "");
      // Style strings are '@'-separated and go to Title as two strings followed by two integers;
      // fewer than four fields causes an index error that the outer handler turns into a 500.
      String[] titleStyle = RequestUtils.getStringParameter(request, "titleStyle", "#000000@simsun@0@20").split(
          "@");
      String y_label = RequestUtils.getStringParameter(request, "chartLabel_V", "");
      String x_label = RequestUtils.getStringParameter(request, "chartLabel_H", "");
      String[] labelStyle = RequestUtils.getStringParameter(request, "labelStyle", "#000000@simsun@0@12")
          .split("@");
      String labelFormat = RequestUtils.getStringParameter(request, "labelFormat", null);
      String[] legendStyle = RequestUtils.getStringParameter(request, "legendStyle", "#000000@simsun@0@14").split(
          "@");
      int legendPos = RequestUtils.getIntParameter(request, "legendPosition", 3);
      boolean legendVisible = RequestUtils.getBooleanParameter(request, "legendVisible", true);
      // An empty colorTable splits into one empty string, not an empty array.
      String[] colors = RequestUtils.getStringParameter(request, "colorTable", "").split("@");
      String pattern = RequestUtils.getStringParameter(request, "pattern", "yyyy-MM-dd HH:mm:ss");
      String imageFileNamesStr = RequestUtils.getStringParameter(request, "imageFileNames", null);
      if (logger.isDebugEnabled()) {
        logger.debug("typeofchart == " + type);
        logger.debug("sourceSnap == " + source);
        logger.debug("height == " + height);
        logger.debug("width == " + width);
        logger.debug("adapting == " + adapting);
        logger.debug("useMap == " + useMap);
        logger.debug("userMapMaxSize == " + mapsize);
        logger.debug("showdata == " + showdata);
        logger.debug("radionDate == " + grading);
        logger.debug("3d == " + dimension3);
        logger.debug("titleText == " + titleText);
        logger.debug("titleStyle == " + ArrayUtils.toString(titleStyle));
        logger.debug("x_label == " + x_label);
        logger.debug("y_label == " + y_label);
        logger.debug("lableStyle == " + ArrayUtils.toString(labelStyle));
        logger.debug("labelFormat == " + labelFormat);
        logger.debug("legendStyle == " + ArrayUtils.toString(legendStyle));
        logger.debug("colorTable == " + ArrayUtils.toString(colors));
        logger.debug("imageFileNames == " + imageFileNamesStr);
      }
      // 获取地图信息管理器
      MapInfoManager mapInfo = (MapInfoManager) Context.getContext().getAttribute("mapInfo");

      StringUtil.uuid();
      // ChartFactory picks the concrete chart from the typeofchart number.
      AbstractChart chart = ChartFactory.createChart(type);
      chart.setHeight(height);
      chart.setWidth(width);
      chart.setDimension3(dimension3);
      chart.setColors(colors);
      chart.setLabelFormat(labelFormat);
      chart.setTitle(new Title(titleText, fill(titleStyle[0], "#000000"),
          fill(titleStyle[1], "simsun"), Integer.parseInt(fill(titleStyle[2], "0")), Integer
              .parseInt(fill(titleStyle[3], "20"))));
      chart.setXAxis(new Title(x_label, fill(labelStyle[0], "#000000"), fill(labelStyle[1], "simsun"),
          Integer.parseInt(fill(labelStyle[2], "0")), Integer.parseInt(fill(labelStyle[3], "12"))));
      chart.setYAxis(new Title(y_label, fill(labelStyle[0], "#000000"), fill(labelStyle[1], "simsun"),
          Integer.parseInt(fill(labelStyle[2], "0")), Integer.parseInt(fill(labelStyle[3], "12"))));
      chart.setLegend(new Title("", fill(legendStyle[0], "#000000"), fill(legendStyle[1], "simsun"),
          Integer.parseInt(fill(legendStyle[2], "0")), Integer.parseInt(fill(legendStyle[3], "14")),
          legendPos, legendVisible));
      DataContainer container = null;
      DataSource data = null;
      int start = 1;
      // Sources 0 and 1 query stored data through DataModel: 0 passes a cycle and time range, 1
      // uses the constructor without them.
      if (source == 0 || source == 1) {
        String moIds[] = RequestUtils.getStringParameter(request, "moIds", "").split("@");
        if (moIds.length > 1) {
          start = 0;
        }
        String moPath = RequestUtils.getStringParameter(request, "moPath", "");
        String moType = RequestUtils.getStringParameter(request, "moType", "");
        // performanceType is ':'-separated with one Performance per entry; begin and end are
        // '@'-separated time lists parsed with the request pattern.
        String[] item = RequestUtils.getStringParameter(request, "performanceType", "").split(":");
        String kvalue = RequestUtils.getStringParameter(request, "pkValues", null);
        int cycle = RequestUtils.getIntParameter(request, "dataTime", 0);
        String begin[] = RequestUtils.getStringParameter(request, "valuebegin", "").split("@");
        String[] end = RequestUtils.getStringParameter(request, "valueend", "").split("@");
        logger.debug("moId == " + ArrayUtils.toString(moIds));
        logger.debug("performanceType :" + item.length + "\t" + ArrayUtils.toString(item));
        logger.debug("begin :" + begin.length + "\t" + ArrayUtils.toString(begin));
        logger.debug("end :" + end.length + "\t" + ArrayUtils.toString(end));
        Performance[] performance = new Performance[item.length];
        for (int i = 0; i < item.length; i++) {
          performance[i] = new Performance(item[i]);
        }
        try {
          DataModel model = source == 0 ? new DataModel(moIds, moPath, moType, performance,
              cycle, MyArrayUtils.toTime(begin, pattern), MyArrayUtils.toTime(end, pattern), kvalue)
              : new DataModel(moIds, moPath, moType, performance, kvalue);
          // 取得数据容器
          model.getData(source);
          container = model.getDataContainer();
          // 百分比处理
          if (!percent) {
            int i = 0;
            for (; i < item.length; i++) {
              if (performance[i].getPrecision() != 1) {
                break;
              }
            }
            if (i < item.length) {
              percent = false;
            } else {
              percent = true;
            }
          }
          // Aggregation happens before the DataSource wraps the container, so both the chart and
          // the spreadsheet see the graded rows.
          if (grading >= 0) {
            container.stat(grading);
          }
          if (source == 0) {
            data = new AutoDataSource(container);
            // The range is set only when both lists have more than one entry; a single begin or
            // end leaves the AutoDataSource range unset.
            if (begin.length > 1 && end.length > 1) {
              logger.debug((begin.length > 1) + "\t" + (end.length > 1));
              ((AutoDataSource) data).setRange(MyArrayUtils.toDate(begin, pattern), MyArrayUtils
                  .toDate(end, pattern));
            }
          } else {
            data = new CustomDataSource(container);
          }
          logger.debug("data.size = " + data.size());
        } catch (ParseException e) {
          logger.error("查询时间格式转化失败[" + e + "]");
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
      } else if (source == 2) {
        String[] legend = RequestUtils.getStringParameter(request, "datasetLegend", "").split(":");
        String[] _value = RequestUtils.getStringParameter(request, "datasetData", "").split("@");
        // datasetData rows are '@'-separated and their cells ':'-separated, giving
        // value[row][column].
        String[][] value = new String[_value.length][];
        for (int i = 0; i < _value.length; i++) {
          value[i] = _value[i].split(":");
        }
        String _time = RequestUtils.getStringParameter(request, "datasetTime", null);
        String _lable = RequestUtils.getStringParameter(request, "datasetLabel", null);
        container = (DataContainer) request.getSession().getAttribute(
            "com.ralsarex.toptea.sysmgr.pm.container");
        if (container == null) {
          // Time mode makes one record per legend entry per time, taking value[time][legend].
          // Example: legend "A:B", time "t1@t2" and data "1:2@3:4" yield (A,t1,1), (A,t2,3),
          // (B,t1,2), (B,t2,4).
          if (_time != null) {
            String[] time = RequestUtils.getStringParameter(request, "datasetTime", "").split("@");
            Item[] items = new Item[3];
            items[0] = new Attribute("MO");
            items[0].setValueClass(String.class);
            items[1] = new DateTime("TIME");
            items[1].setValueClass(Date.class);
            items[2] = new Performance("VALUE");
            items[2].setValueClass(Double.class);
            container = new DataContainer(items);
            try {
              for (int i = 0; i < legend.length; i++) {
                for (int j = 0; j < time.length; j++) {
                  Object[] o = new Object[3];
                  o[0] = legend[i];
                  o[1] = MyArrayUtils.toDate(time[j], pattern);
                  o[2] = Double.valueOf(value[j][i]);
                  container.add(o);
                }
              }
            } catch (ParseException e) {
              logger.error("查询时间格式转化失败[" + e + "]");
              response.sendError(HttpServletResponse.SC_BAD_REQUEST);
              return;
            }
          }
          // Label mode runs after time mode and replaces its container when both parameters are
          // present. Each data row becomes one record: the matching label first, then one double
          // per legend series.
          if (_lable != null) {
            String[] lables = RequestUtils.getStringParameter(request, "datasetLabel", "").split("@");
            start = 0;
            Item[] items = new Item[1 + legend.length];
            items[0] = new Attribute("MO");
            items[0].setValueClass(String.class);
            items[0].setCaption("对象");
            for (int i = 1; i < items.length; i++) {
              items[i] = new Performance(legend[i - 1]);
              items[i].setValueClass(Double.class);
              items[i].setCaption(legend[i - 1]);
            }
            container = new DataContainer(items);
            for (int i = 0; i < value.length; i++) {
              Object[] _value2 = MyArrayUtils.toDouble(value[i]);
              container.add(ArrayUtils.addAll(new Object[] { lables[i] }, _value2));
            }
          }
        } else {
          // The session container is removed here, so a later request rebuilds its data from
          // parameters.
          request.getSession().removeAttribute("com.ralsarex.toptea.sysmgr.pm.container");
        }
        data = new CustomDataSource(container);
      }
      chart.setPercent(percent);
      // Requires a container. An unknown sourceSnap, or source 2 with no datasetTime, datasetLabel
      // or session container, leaves it null here, and the resulting exception ends in the 500
      // response.
      chart.setMax(container.getMaxValue());
      chart.setDateFormat(timeDateFormat);
      chart.setDataset(data.getDataset());
      JFreeChart jchart = chart.getChart();
      ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The chart is rendered in memory before the response is reset, so a rendering failure can
      // still be reported as a 500.
      ChartUtilities.writeChartAsPNG(bos, jchart, chart.getWidth(), chart.getHeight(), info);

      response.reset();
      // The GBK bytes of the file name are reinterpreted as ISO-8859-1, so the header carries
      // those GBK bytes unchanged.
      response.setHeader("Content-disposition", "attachment; filename=\"" + new String("历史性能分析".getBytes("GBK"), "ISO-8859-1")
          + ".xls\"");
      response.setContentType("application/xls");

      ExcelBean excelBean = new ExcelBean();
      String[] imageFileNames = null;
      // When image file names are supplied, the in-memory PNG is dropped and ChartData carries the
      // names instead.
      if (imageFileNamesStr != null && imageFileNamesStr.length() > 0) {
        imageFileNames = imageFileNamesStr.split(",");
        bos = null;
      }
      // -1 and DEFAULT_COLUMN_SIZE match the page arguments the history export sends when no page
      // number is requested.
      excelBean.exportExcel(response.getOutputStream(), new ChartData(container, bos, width, height,
          imageFileNames), -1, DEFAULT_COLUMN_SIZE);
    } catch (Exception e) {
      logger.error("导出历史性能分析失败:" + e.getMessage(), e);
      if (response.isCommitted()) {
        throw new IOException("导出历史性能分析失败:" + e.getMessage());
      }
      response.reset();
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
