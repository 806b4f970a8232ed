/*
 * Renders a chart as a PNG from request parameters and writes an HTML fragment that shows it.
 * doPost reads size and style parameters and builds a chart object through ChartFactory. It then
 * fills a DataContainer from one of three sources chosen by sourceSnap: a DataModel query for 0 or
 * 1, or, for 2, data posted in the request or left in the session. The PNG bytes are stored in the
 * context's MapInfoManager under a fresh uuid, and the fragment's IMG tag fetches them from
 * /showChart by that key. The container, the first shown column and the showdata flag go into the
 * session, and an optional HTML data table follows the image.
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
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.springframework.web.bind.RequestUtils;

public class ChartMarker extends HttpServlet {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * FastDateFormat is thread-safe, so this one static instance serves every request; it formats
	 * DateTime cells in the data table.
	 */
	private static FastDateFormat formatter = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss");

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		PrintWriter writer = response.getWriter();

		int type = RequestUtils.getIntParameter(request, "typeofchart", 0);
		int source = RequestUtils.getIntParameter(request, "sourceSnap", 0);
		int height = RequestUtils.getIntParameter(request, "height", 400);
		int width = RequestUtils.getIntParameter(request, "width", 400);
		boolean adapting = RequestUtils.getBooleanParameter(request,
				"adapting", false);
		boolean useMap = RequestUtils.getBooleanParameter(request, "useMap",
				true);
		int mapsize = RequestUtils.getIntParameter(request, "userMapMaxSize",
				500);
		boolean showdata = RequestUtils.getBooleanParameter(request,
				"dataGridVisible", false);

		// radioDate becomes a stat level by integer log base 2: 1 gives 0, 8 gives 3, and 5 gives
		// 2 because log2 5 ≈ 2.32 is truncated. Zero or a negative value gives -1, which skips
		// container.stat below.
		int grading = RequestUtils.getIntParameter(request, "radioDate", 0);
		if (grading > 0) {
			grading = (int) (Math.log(grading) / Math.log(2));
		} else {
			grading = -1;
		}
		boolean dimension3 = RequestUtils.getBooleanParameter(request, "3d",
				false);
		boolean percent = RequestUtils.getBooleanParameter(request, "percent",
				false);
		String timeDateFormat = RequestUtils.getStringParameter(request,
				"timeDateFormat", null);

		String titleText = RequestUtils.getStringParameter(request,
				"chartTitle", "");
		// Style strings have the form colour@font@style@size. The array needs four parts or the
		// indexing below throws, and a part made of a single space takes the default through fill.
		String[] titleStyle = RequestUtils.getStringParameter(request,
				"titleStyle", "#000000@simsun@0@20").split("@");
		String y_label = RequestUtils.getStringParameter(request,
				"chartLabel_V", "");
		String x_label = RequestUtils.getStringParameter(request,
				"chartLabel_H", "");
		String[] labelStyle = RequestUtils.getStringParameter(request,
				"labelStyle", "#000000@simsun@0@12").split("@");
		String labelFormat = RequestUtils.getStringParameter(request,
				"labelFormat", null);
		String[] legendStyle = RequestUtils.getStringParameter(request,
				"legendStyle", "#000000@simsun@0@14").split("@");
		int legendPos = RequestUtils.getIntParameter(request,
				"legendPosition", 3);
		boolean legendVisible = RequestUtils.getBooleanParameter(request,
				"legendVisible", true);

		String[] colors = RequestUtils.getStringParameter(request,
				"colorTable", "").split("@");

		String pattern = RequestUtils.getStringParameter(request, "pattern",
				"yyyy-MM-dd HH:mm:ss");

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
		}

		// 从全局上下文中得到图的保存地址信息
		MapInfoManager mapInfo = (MapInfoManager) Context.getContext()
				.getAttribute("mapInfo");
		// 创建键值
		String key = StringUtil.uuid();

		// 创建图结构
		AbstractChart chart = ChartFactory.createChart(type);
		chart.setHeight(height);
		chart.setWidth(width);
		chart.setDimension3(dimension3);
		chart.setColors(colors);
		chart.setLabelFormat(labelFormat);

		// The style and size parts go through Integer.parseInt, so a non-numeric part makes the
		// request fail with NumberFormatException. The X and Y axes share labelStyle, and only
		// their text differs.
		chart.setTitle(new Title(titleText, fill(titleStyle[0], "#000000"),
				fill(titleStyle[1], "simsun"), Integer.parseInt(fill(
						titleStyle[2], "0")), Integer.parseInt(fill(
						titleStyle[3], "20"))));
		chart.setXAxis(new Title(x_label, fill(labelStyle[0], "#000000"), fill(
				labelStyle[1], "simsun"), Integer.parseInt(fill(labelStyle[2],
				"0")), Integer.parseInt(fill(labelStyle[3], "12"))));
		chart.setYAxis(new Title(y_label, fill(labelStyle[0], "#000000"), fill(
				labelStyle[1], "simsun"), Integer.parseInt(fill(labelStyle[2],
				"0")), Integer.parseInt(fill(labelStyle[3], "12"))));
		chart.setLegend(new Title("", fill(legendStyle[0], "#000000"), fill(
				legendStyle[1], "simsun"), Integer.parseInt(fill(legendStyle[2],
				"0")), Integer.parseInt(fill(legendStyle[3], "14")), legendPos,
				legendVisible));

		DataContainer container = null;
		DataSource data = null;

		// Index of the first container column shown in the data table. 1 skips column 0; it drops
		// to 0 when several moIds are charted or when the posted data is labelled.
		int start = 1; // 开始数据列

		// Sources 0 and 1 query data through DataModel. Source 0 also passes a cycle and a
		// begin/end time range parsed with pattern, while 1 passes only objects, performances and
		// keys.
		if (source == 0 || source == 1) {
			// 用户指定的图 或 历史的图
			String[] moId = RequestUtils.getStringParameter(request, "moIds",
					"").split("@");
			if (moId.length > 1) {
				start = 0;
			}
			String moPath = RequestUtils.getStringParameter(request, "moPath",
					"");
			String moType = RequestUtils.getStringParameter(request, "moType",
					"");
			String[] item = RequestUtils.getStringParameter(request,
					"performanceType", "").split(":");
			String kvalue = RequestUtils.getStringParameter(request,
					"pkValues", null);

			// radio - 时间单位
			int cycle = RequestUtils.getIntParameter(request, "dataTime", 0);
			String[] begin = RequestUtils.getStringParameter(request,
					"valuebegin", "").split("@");
			String[] end = RequestUtils.getStringParameter(request, "valueend",
					"").split("@");

			// for Debug
			logger.debug("moId == " + ArrayUtils.toString(moId));
			logger.debug("performanceType :" + item.length + "\t"
					+ ArrayUtils.toString(item));
			logger.debug("begin :" + begin.length + "\t"
					+ ArrayUtils.toString(begin));
			logger.debug("end :" + end.length + "\t" + ArrayUtils.toString(end));

			// One Performance is built per ':'-separated entry of performanceType. An empty
			// parameter still yields one entry, because splitting "" returns one empty string.
			Performance performance[] = new Performance[item.length];
			for (int i = 0; i < item.length; i++) {
				performance[i] = new Performance(item[i]);
			}
			try {
				DataModel model;
				if (source == 0) {
					// 绘用户指定的图
					model = new DataModel(moId, moPath, moType, performance,
							cycle, MyArrayUtils.toTime(begin, pattern),
							MyArrayUtils.toTime(end, pattern), kvalue);
				} else {
					// 绘历史的图
					model = new DataModel(moId, moPath, moType, performance,
							kvalue);
				}
				model.getData(source);
				container = model.getDataContainer();

				// When percent is not requested, it is switched on only if every Performance has
				// precision 1; any other precision leaves it false. The index reaching item.length
				// is what shows the loop ended without a break.
				if (percent == false) {
					int i;
					for (i = 0; i < item.length; i++) {
						if (performance[i].getPrecision() != 1) {
							percent = false;
							break;
						}
					}

					if (i >= item.length) {
						percent = true;
					}
				}

				// Grading runs before the DataSource wraps the container, so the chart is built
				// from the graded data.
				if (grading >= 0) {
					container.stat(grading);
				}

				if (source == 0) {
					data = new AutoDataSource(container);
					// The range is set only when both begin and end have more than one entry;
					// otherwise AutoDataSource gets no explicit range.
					if (begin.length > 1 && end.length > 1) {
						logger.debug((begin.length > 1) + "\t"
								+ (end.length > 1));
						((AutoDataSource) data).setRange(MyArrayUtils.toDate(
								begin, pattern), MyArrayUtils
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
			// 数据流指定的图
			String[] names = RequestUtils.getStringParameter(request,
					"datasetLegend", "").split(":"); // 系列名字

			String[] values = RequestUtils.getStringParameter(request,
					"datasetData", "").split("@");
			String[][] value = new String[values.length][];
			for (int i = 0; i < values.length; i++) { // 一批数据
				value[i] = values[i].split(":");
			}

			String _time = RequestUtils.getStringParameter(request,
					"datasetTime", null);
			String _lable = RequestUtils.getStringParameter(request,
					"datasetLabel", null);

			// A container left in the session under this name takes precedence over the posted
			// data and is removed after this one use.
			container = (DataContainer) request.getSession().getAttribute(
					"com.ralsarex.toptea.sysmgr.pm.container");

			if (container == null) {
				// Time mode builds MO/TIME/VALUE records, one per series and time, and reads
				// value[j][i] as row j = time and column i = series. For names A:B, times t1@t2
				// and data 1:2@3:4 the records are (A,t1,1), (A,t2,3), (B,t1,2) and (B,t2,4). Each
				// row needs a value for every series, or the indexing throws.
				if (_time != null) {
					String[] times = RequestUtils.getStringParameter(request,
							"datasetTime", "").split("@"); // 取得日期列表
					Item[] items = new Item[3];
					items[0] = new Attribute("MO");
					items[0].setValueClass(String.class);
					items[1] = new DateTime("TIME");
					items[1].setValueClass(Date.class);
					items[2] = new Performance("VALUE");
					items[2].setValueClass(Double.class);

					container = new DataContainer(items);
					try {
						for (int i = 0; i < names.length; i++) { // 取得系列
							for (int j = 0; j < times.length; j++) { // 取得日期列表
								Object[] o = new Object[3];
								o[0] = names[i];
								o[1] = MyArrayUtils.toDate(times[j], pattern);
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

				// Label mode makes one record per data row: the row's label followed by its
				// values, under one Performance column per series name. If datasetTime was also
				// sent, this container replaces the time-mode one. labels needs at least as many
				// entries as value has rows.
				if (_lable != null) {
					Object[] labels = RequestUtils.getStringParameter(request,
							"datasetLabel", "").split("@");
					start = 0;
					Item[] items = new Item[1 + names.length];
					items[0] = new Attribute("MO");
					items[0].setValueClass(String.class);
					items[0].setCaption("对象");

					for (int i = 1; i < items.length; i++) {
						items[i] = new Performance(names[i - 1]);
						items[i].setValueClass(Double.class);
						items[i].setCaption(names[i - 1]);
					}

					container = new DataContainer(items);
					for (int i = 0; i < value.length; i++) {
						Object[] _value = MyArrayUtils.toDouble(value[i]);

						container.add(ArrayUtils.addAll(
								new Object[] { labels[i] }, _value));
					}
				}
			} else {
				request.getSession()
						.removeAttribute("com.ralsarex.toptea.sysmgr.pm.container");
			}

			data = new CustomDataSource(container);
		}

		// container and data are still null here when sourceSnap is not 0, 1 or 2. They are also
		// null when source 2 found no session container, no datasetTime and no datasetLabel.
		chart.setPercent(percent);
		chart.setMax(container.getMaxValue());

		chart.setDateFormat(timeDateFormat);
		chart.setDataset(data.getDataset());
		JFreeChart jchart = chart.getChart();

		// The rendering info collects chart entities while the PNG is written, and writeImageMap
		// later turns them into map areas.
		ChartRenderingInfo info = new ChartRenderingInfo(
				new StandardEntityCollection());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ChartUtilities.writeChartAsPNG(bos, jchart, chart.getWidth(), chart
				.getHeight(), info);

		// 加入到图时间集上
		mapInfo.addMapInfo(key, bos);

		// An image map is written only for datasets no larger than userMapMaxSize. The USEMAP
		// attribute below uses the same test, so the tag refers to a map only when one was
		// written.
		if (useMap && data.size() <= mapsize)
			ChartUtilities.writeImageMap(writer, "chart", info, false);

		writer.println("<IMG SRC=\"" + request.getContextPath()
				+ "/showChart?key=" + key + "\"");
		// adapting stretches the image to the page width while keeping the rendered height.
		if (adapting) {
			writer.println(" WIDTH=\"100%\" HEIGHT=\"" + chart.getHeight()
					+ "\" BORDER=\"0\" ");
		} else {
			writer.println(" WIDTH=\"" + chart.getWidth() + "\" HEIGHT=\""
					+ chart.getHeight() + "\" BORDER=\"0\" ");
		}
		if (useMap && data.size() <= mapsize)
			writer.print("USEMAP=\"#chart\"");
		writer.print(">");

		// The session keeps the latest container, start column and showdata flag, replacing
		// whatever an earlier chart left there.
		request.getSession().removeAttribute("showdata");
		request.getSession().removeAttribute("container");
		request.getSession().setAttribute("showdata", showdata);
		request.getSession().setAttribute("container", container);
		request.getSession().setAttribute("start", new Integer(start));

		// The table is 30 px narrower than the chart and has a 30 px margin.
		if (showdata == true) {
			writer.println("<table class=\"standard no3d\" width=\""
					+ (chart.getWidth() - 30)
					+ "\" cellspacing=\"0\" style=\"margin:30px\">");

			writer.print("<thead><tr>");

			int i;
			for (i = start; i < container.getColumn(); i++) {
				writer.print("<th>");
				writer.print(StringEscapeUtils.escapeHtml(String
						.valueOf(container.getHeadCaption(i))));
				writer.print("</th>");
			}

			writer.print("</tr></thead><tbody>");

			boolean flag;
			// A record is printed only if some Attribute or Performance column from start onward
			// has non-empty text. DateTime columns do not count, so a record holding only a time
			// is skipped.
			for (Enumeration e = container.records(); e.hasMoreElements();) {
				Object record = e.nextElement();
				flag = false;
				for (i = start; i < container.getColumn(); i++) {
					if (container.getItem(i) instanceof Attribute
							|| container.getItem(i) instanceof Performance) {
						if (container.toText(record, i) != null
								&& container.toText(record, i).length() > 0) {
							flag = true;
							break;
						}
					}
				}

				if (flag) {
					writer.print("<tr>");
					for (i = start; i < container.getColumn(); i++) {
						// Dates use the fixed formatter pattern rather than pattern or
						// timeDateFormat. Attributes are left-aligned, every other column is
						// right-aligned, and their text is HTML-escaped.
						if (container.getItem(i) instanceof DateTime) {
							writer.print("<td nowrap>");
							Object value = container.getValue(record, i);
							writer.print(value == null ? "" : formatter.format(value));
						} else if (container.getItem(i) instanceof Attribute) {
							writer.print("<td nowrap>");
							writer.print(StringEscapeUtils.escapeHtml(String
									.valueOf(container.toText(record, i))));
						} else {
							writer.print("<td nowrap align=\"right\">");
							writer.print(StringEscapeUtils.escapeHtml(String
									.valueOf(container.toText(record, i))));
						}
						writer.print("</td>");
					}
					writer.print("</tr>");
				}
			}

			writer.println("</tbody></table>");
		}

		writer.flush();
	}

	/**
	 * GET requests take the same path as POST.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Returns the default only for a part that is exactly one space; an empty part is passed
	 * through unchanged.
	 */
	private String fill(String value, String fill) {
		return (value.equals(" ")) ? fill : value;
	}
}
