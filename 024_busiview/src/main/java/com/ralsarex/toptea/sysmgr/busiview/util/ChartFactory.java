/*
 * Turns an XML chart description into a rendered chart and returns the name of the image the chart
 * produces. getChartFromXML parses the XML through getDocument and reads one data series from each
 * child element. For each series it fetches the current value, thresholds and store type from the
 * DataOperationManager held in the shared Context. It then maps the root's type name to a number
 * with getType and builds the chart with createChart. The chart is filled in a way that depends on
 * its type, given the writer, session, size and title, and asked to generate itself. Any failure
 * along the way is logged and leaves the fallback image name in place.
 */
package com.ralsarex.toptea.sysmgr.busiview.util;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.busiview.chart.BarChart;
import com.ralsarex.toptea.sysmgr.busiview.chart.BaseChart;
import com.ralsarex.toptea.sysmgr.busiview.chart.ChartTypeDef;
import com.ralsarex.toptea.sysmgr.busiview.chart.MeterChart;
import com.ralsarex.toptea.sysmgr.busiview.chart.PieChart;
import com.ralsarex.toptea.sysmgr.busiview.chart.ThermometerChart;
import com.ralsarex.toptea.sysmgr.busiview.data.DataOperationManager;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 图表工厂
 *
 */
public class ChartFactory {
	private static Log logger = LogFactory.getLog(ChartFactory.class);

	private final static String PROPFILE = "charttype.properties";

	/**
	 * 图表创建,工厂方法设计模式
	 * @param chartType int 图表类型
	 * @return BaseChart 返回什么图的实例
	 */
	public static BaseChart createChart(int chartType) {
		// Any number matching none of the three named cases yields a MeterChart, so the meter type
		// itself is served by the default branch.
		switch (chartType) {
		case ChartTypeDef.THERMOMETERCHART:
			return new ThermometerChart();
		case ChartTypeDef.PIECHART:
			return new PieChart();
		case ChartTypeDef.BARCHART:
			return new BarChart();
		default:
			return new MeterChart();
		}
	}

	/**
	 * 通过XML(Xtext)生成图表并返回图片文件名.
	 * @param XMLContent String
	 * @param pw PrintWriter
	 * @param session HttpSession
	 * @param request HttpServletRequest
	 * @return String 图表图片完整文件名
	 */
	public static String getChartFromXML(String XMLContent, PrintWriter pw, 
			HttpSession session, HttpServletRequest request) {

		//获取DataOperationManager实例
		DataOperationManager dm = (DataOperationManager) Context.getContext().getAttribute("dataOperationManager");

		// Returned unchanged when any step throws, or when the type matches none of the four cases
		// handled below.
		String imageName = "error_image.png"; 	//创建图片文件名.
		String webAppPath = new StringBuffer(String.valueOf(request.getScheme())).append("://").append(request
				.getServerName()).append(":").append(request.getServerPort()).append(request.getContextPath()).append("/")
				.toString(); //获取应用绝对路径
		String backgroundColor = ""; 			//背景颜色
		String backgroundImage = ""; 			//背景图片

		try {
			Document doc = getDocument(XMLContent); 	//表格XML文档
			Element root = doc.getRootElement(); 		//根节点
			List children = root.getChildren(); 		//数据集
			// Parallel arrays indexed by child position; a child without both path and guide keeps
			// a null caption, an empty value and isPercent false.
			String[] moIds = new String[children.size()]; //MONumber数组
			String[] items = new String[children.size()]; //性能指标数组
			String[] captions = new String[children.size()]; //名称数组
			String[] values = new String[children.size()]; //值数组
			String[] storeType = new String[children.size()];
			String[] precision = new String[children.size()];
			boolean[] isPercent = new boolean[children.size()];
			Color[] colors = new Color[children.size()];
			// Every child that has a path and guide overwrites this, so the chart gets the last
			// such child's thresholds; if there is no such child, all five stay 0.
			double[] threshold = new double[] {
					0, 0, 0, 0, 0 };

			for (int i = 0; i < children.size(); i++) {
				Element data = (Element) children.get(i);
				moIds[i] = data.getAttributeValue("path");
				items[i] = data.getAttributeValue("guide");

				String colorStr = data.getAttributeValue("color");
				if (colorStr != null && !"".equals(colorStr)) {
					// The first character is dropped before parsing, so "#FF0000" reaches
					// parseToColor as "FF0000".
					colors[i] = Tools.parseToColor(colorStr.substring(1));
				}

				if (moIds[i] != null && !"".equals(moIds[i]) && items[i] != 
						null && !"".equals(items[i])) {
					// The returned array is read as caption, current value, store type and
					// precision, in that order.
					String[] strArray = dm.getNowValue(moIds[i], items[i]);
					captions[i] = strArray[0];
					values[i] = strArray[1];
					storeType[i] = strArray[2];
					precision[i] = strArray[3];

					try {
						if (storeType[i] != null && !storeType[i].equals("")) {
							// A value counts as a percentage only when its store type is 1 or 3
							// and its precision is 1; any other combination leaves isPercent
							// false, and an unparsable number is only printed.
							if (Byte.parseByte(storeType[i]) == 1 || 
									Byte.parseByte(storeType[i]) == 3) {
								if (Integer.parseInt(precision[i]) == 1) 
									isPercent[i] = true;
							} else
								isPercent[i] = false;
						}
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}

					threshold = Tools.StrArrToDouArr(dm.getThreshold(moIds[i], 
							items[i]));
				} else
					values[i] = "";

				if (logger.isDebugEnabled()) {
					logger.debug(captions[i] + "---" + values[i] + "---" + 
							ArrayUtils.toString(threshold) + "---" + colors[i]);
				}
			}

			//背景颜色与背景图片处理.				   
			backgroundColor = root.getAttributeValue("backgroundcolor"); //背景颜色
			Color bgColor = null;
			if (backgroundColor != null && !backgroundColor.equals("")) {
				bgColor = Tools.parseToColor(backgroundColor.substring(1));
			}

			backgroundImage = root.getAttributeValue("backgroundimage"); 	//背景图片名
			Image bgimage = null;
			if (backgroundImage != null && !backgroundImage.equals("")) {
				URL urlImage = null;
				if (backgroundImage.indexOf("http://") != -1) {
					urlImage = new URL(backgroundImage);
				} else {
					urlImage = new URL(webAppPath + "userview/images/user/" + 
							backgroundImage);
				}

				if (urlImage != null) bgimage = ImageIO.read(urlImage);
			}

			//创建图表.
			int type = ChartFactory.getType(PROPFILE, root.getAttributeValue(
					"type"));
			// The type comes from the root's type attribute mapped through charttype.properties;
			// an unknown or missing name gives 0.
			BaseChart chart = ChartFactory.createChart(type); //图表实例
			// White is the background when the XML gives no color.
			if (bgColor != null) {
				chart.setBackgroundColor(bgColor);
			} else {
				chart.setBackgroundColor(Color.white);
			}
			if (bgimage != null) {
				chart.setBackgroundImage(bgimage);
			}

			switch (type) {
			// Meter and thermometer use only the first child's value, percent flag and alarm
			// grade, together with the last thresholds read; a value that parses to 0 is not set.
			// With no children the index 0 access throws, and the method returns the error image
			// name.
			case ChartTypeDef.METERCHART: //仪表
				//计算应该指向的值的函数
				if (values[0] != null && !"".equals(values[0]) && 
						Tools.stringToDouble(values[0]) != 0) {
					chart.setNowValue(Tools.stringToDouble(values[0]));
				}

				chart.setThresholds(threshold);
				chart.setPercent(isPercent[0]);
				chart.setPw(pw);
				chart.setSession(session);
				// A missing or non-numeric w or h attribute throws here, which ends in the
				// fallback image name.
				chart.setWidth(Integer.parseInt(root.getAttributeValue("w")));
				chart.setHeight(Integer.parseInt(root.getAttributeValue("h")));
				chart.setTitle(root.getAttributeValue("name"));

				// The first series' alarm grade is appended to the generated name as an "&alarm="
				// parameter.
				imageName = chart.generatChart() + "&alarm=" + 
						dm.getAlarmGrade(moIds[0], items[0]);
				System.out.println(imageName);
				break;
			case ChartTypeDef.THERMOMETERCHART: //温度计
				if (values[0] != null && !"".equals(values[0]) && 
						Tools.stringToDouble(values[0]) != 0) {
					chart.setNowValue(Tools.stringToDouble(values[0]));
				}

				chart.setThresholds(threshold);
				chart.setPercent(isPercent[0]);
				chart.setPw(pw);
				chart.setSession(session);
				chart.setWidth(Integer.parseInt(root.getAttributeValue("w")));
				chart.setHeight(Integer.parseInt(root.getAttributeValue("h")));
				chart.setTitle(root.getAttributeValue("name"));

				imageName = chart.generatChart() + "&alarm=" + 
						dm.getAlarmGrade(moIds[0], items[0]);
				System.out.println(imageName);
				break;
			case ChartTypeDef.PIECHART: //饼图像
				// Each child becomes one slice with its caption, parsed value and color; a child
				// without path and guide adds a slice with a null caption and value 0.
				for (int i = 0; i < moIds.length; i++) {
					chart.setAttribute(captions[i], Tools
							.stringToDouble(values[i]), colors[i]);
				}
				chart.setPw(pw);
				chart.setSession(session);
				chart.setWidth(Integer.parseInt(root.getAttributeValue("w")));
				chart.setHeight(Integer.parseInt(root.getAttributeValue("h")));
				chart.setTitle(root.getAttributeValue("name"));

				imageName = chart.generatChart();
				break;
			case ChartTypeDef.BARCHART: //柱状图.				
				chart.setIs3D(true); //是否为3D柱状图
				for (int i = 0; i < moIds.length; i++) {
					// Each child adds its parsed value, keyed by its caption and by the caption
					// the manager returns for its path.
					chart.getCategoryDataSet().addValue(Tools.stringToDouble(
									values[i]), captions[i], //名称
							dm.getCaptionFromMoId(moIds[i])); //设备名称
				}

				// Percent stays on only if every child is a percentage, so a single child without
				// path and guide turns it off; with no children it stays on.
				chart.setPercent(true); //所有类型都为百分比时才支持百分比
				for (int i = 0; i < isPercent.length; i++) {
					if (!isPercent[i]) {
						chart.setPercent(false);
						break;
					}
				}
				chart.setColorArray(colors);

				chart.setPw(pw);
				chart.setSession(session);
				chart.setWidth(Integer.parseInt(root.getAttributeValue("w")));
				chart.setHeight(Integer.parseInt(root.getAttributeValue("h")));
				chart.setTitle(root.getAttributeValue("name"));

				imageName = chart.generatChart();
				break;
			// A type matching none of the four cases keeps the error image name, even though a
			// chart instance was created.
			default:
				break;
			}

		} catch (Exception e) {
			logger.error("创建图表失败: ", e);
		}

		return imageName;
	}

	/**
	 * 生成Document对象.
	 * @param XMLContent String
	 * @return Document
	 */
	private static Document getDocument(String XMLContent) {

		Document document = null;
		ByteArrayInputStream bais = null;
		try {
			// The string is encoded as UTF-8 bytes so that the SAX parser can read it as a stream.
			bais = new ByteArrayInputStream(XMLContent.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			logger.error("", uee);
		}

		if (bais != null) {
			try {
				//得到xml文档.
				SAXBuilder saxBuilder = new SAXBuilder();
				//不解析外部实体
				saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// On a parse error the error is logged and null is returned, so the caller's
				// getRootElement call throws and falls back to the error image.
				document = saxBuilder.build(bais);
			} catch (Exception e) {
				logger.error("", e);
			}
		} else {
			throw new NullPointerException("输入流为空！");
		}

		return document;
	}

	/**
	 * 将图表类型名称换成编号
	 * @param fileName String
	 * @param typeStr String
	 * @return int 
	 */
	public static int getType(String fileName, String typeStr) {
		InputStream is = null;
		Properties prop = null;
		// Stays 0 when the resource is absent, the name has no entry, or the entry is not an
		// integer.
		int type = 0;
		try {
			prop = new Properties();
			is = ChartFactory.class.getClassLoader().getResourceAsStream(
					fileName);
			prop.load(is);
			// getProperty returns null for an unknown name, and parseInt then throws
			// NumberFormatException, which the catch turns into the result 0.
			type = Integer.parseInt(prop.getProperty(typeStr));
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			// The stream is closed whatever the outcome; a failure to close is only logged.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				logger.error("", e);
			}
		}

		return type;
	}

	public static void main(String[] args) {
	}
}
