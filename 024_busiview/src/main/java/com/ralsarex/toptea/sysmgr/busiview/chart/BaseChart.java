package com.ralsarex.toptea.sysmgr.busiview.chart;

import java.awt.Color;
import java.awt.Image;
import java.awt.Paint;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * 
 * @Title:BaseChart.java
 * @Description: 图形基类
 */
public abstract class BaseChart implements ChartTypeDef {
	//类型  0-仪表盘
	protected int type;
	//图形标题
	protected String title;
	//图形子标题
	protected List subTitle;
	//仪表盘：当前值
	protected double nowValue;
	//仪表盘：警告固定值
	protected double warnValue;
	//仪表盘：严重固定值
	protected double criValue;
	//仪表盘：一般阶段设置分割点
	protected double[] thresholds;
	//图宽度
	protected int width;
	//图高度
	protected int height;
	//图背景色
	protected Color backgroundColor;
	//图背景图片
	protected Image backgroundImage;
	//仪表盘：量纲
	protected String Units = "";
	//是否按百分比显示数值
	protected boolean isPercent;
	//是否3D
	protected boolean is3D = false;
	//是否产生图例
	protected boolean isLegendVisible = true;
	//饼图数据集
	protected DefaultPieDataset pieDataSet = new DefaultPieDataset();
	//饼图颜色map
	protected Map colorMap = new HashMap();
	//柱图颜色数组
	protected Color[] colorArray;
	//柱图数据集
	protected DefaultCategoryDataset categoryDataSet = new DefaultCategoryDataset();
	//柱图：x轴标签
	protected String xAxis;
	//柱图：y轴标签
	protected String yAxis;
	//会话
	protected HttpSession session;
	//HTML热区输出
	protected PrintWriter pw;

	/**
	 * 获取图背景色
	 * 
	 * @return
	 */
	public Color getBackgroundColor() {
		// May be null. The meter chart then keeps the default background.
		return this.backgroundColor;
	}

	/**
	 * 设置图背景色
	 * 
	 * @param backgroundColor
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * 获取图背景图片
	 * 
	 * @return
	 */
	public Image getBackgroundImage() {
		return this.backgroundImage;
	}

	/**
	 * 设置图背景图片
	 * 
	 * @param backgroundImage
	 */
	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	/**
	 * 获取仪表盘：严重固定值
	 * 
	 * @return
	 */
	public double getCriValue() {
		return this.criValue;
	}

	/**
	 * 设置仪表盘：严重固定值
	 * 
	 * @param criValue
	 */
	public void setCriValue(double criValue) {
		this.criValue = criValue;
	}

	/**
	 * 获取仪表盘：一般阶段设置分割点
	 * 
	 * @return
	 */
	public double[] getThresholds() {
		// The same array is returned, not a copy, so changes by the caller reach the chart.
		return this.thresholds;
	}

	/**
	 * 设置仪表盘：一般阶段设置分割点
	 * 
	 * @param thresholds
	 */
	public void setThresholds(double[] thresholds) {
		// The array is stored as given, so later changes by the caller still apply.
		this.thresholds = thresholds;
	}

	/**
	 * 获取图高度
	 * 
	 * @return
	 */
	public int getHeight() {
		// Height in pixels. The meter chart also derives its negative insets from it by integer
		// division.
		return this.height;
	}

	/**
	 * 设置图高度
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 获取仪表盘：当前值
	 * 
	 * @return
	 */
	public double getNowValue() {
		// With no warn or critical value set, the meter range is sized from this value.
		return this.nowValue;
	}

	/**
	 * 设置仪表盘：当前值
	 * 
	 * @param nowValue
	 */
	public void setNowValue(double nowValue) {
		this.nowValue = nowValue;
	}

	/**
	 * 获取图形子标题
	 * 
	 * @return
	 */
	public List getSubTitle() {
		return this.subTitle;
	}

	/**
	 * 设置图形子标题
	 * 
	 * @param subTitle
	 */
	public void setSubTitle(List subTitle) {
		this.subTitle = subTitle;
	}

	/**
	 * 获取图形标题
	 * 
	 * @return
	 */
	public String getTitle() {
		// The meter chart calls equals on this value, so a null title makes it fall back to its
		// error image.
		return this.title;
	}

	/**
	 * 设置图形标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取类型 0-仪表盘
	 * 
	 * @return
	 */
	public int getType() {
		// Compared with the ChartTypeDef codes.
		return this.type;
	}

	/**
	 * 设置类型 0-仪表盘
	 * 
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 获取仪表盘：量纲
	 * 
	 * @return
	 */
	public String getUnits() {
		return this.Units;
	}

	/**
	 * 设置仪表盘：量纲
	 * 
	 * @param units
	 */
	public void setUnits(String units) {
		// Passed to the meter plot unchanged. The field default is "", but null can be set here.
		this.Units = units;
	}

	/**
	 * 获取仪表盘：警告固定值
	 * 
	 * @return
	 */
	public double getWarnValue() {
		return this.warnValue;
	}

	/**
	 * 设置仪表盘：警告固定值
	 * 
	 * @param warnValue
	 */
	public void setWarnValue(double warnValue) {
		this.warnValue = warnValue;
	}

	/**
	 * 获取图宽度
	 * 
	 * @return
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * 设置图宽度
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * 获取是否3D
	 * 
	 * @return
	 */
	public boolean isIs3D() {
		// False unless set. BarChart then uses the flat renderer and axes.
		return this.is3D;
	}

	/**
	 * 设置是否3D
	 * 
	 * @param is3d
	 */
	public void setIs3D(boolean is3d) {
		this.is3D = is3d;
	}

	/**
	 * 获取是否按百分比显示数值
	 * 
	 * @return
	 */
	public boolean isPercent() {
		return this.isPercent;
	}

	/**
	 * 设置是否按百分比显示数值
	 * 
	 * @param isPercent
	 */
	public void setPercent(boolean isPercent) {
		this.isPercent = isPercent;
	}

	/**
	 * 获取是否产生图例
	 * 
	 * @return
	 */
	public boolean isLegendVisible() {
		// True by default. Charts call removeLegend() when this is false.
		return this.isLegendVisible;
	}

	/**
	 * 设置是否产生图例
	 * 
	 * @param isLegendVisible
	 */
	public void setLegendVisiable(boolean isLegendVisible) {
		this.isLegendVisible = isLegendVisible;
	}

	/**
	 * 获取饼图数据集
	 * 
	 * @return
	 */
	public DefaultPieDataset getPieDataSet() {
		return this.pieDataSet;
	}

	/**
	 * 设置饼图数据集
	 * 
	 * @param dataSet
	 */
	public void setPieDataSet(DefaultPieDataset dataSet) {
		// Replacing the dataset does not touch colorMap, so keys can drift apart. setAttribute
		// keeps both in step.
		this.pieDataSet = dataSet;
	}

	/**
	 * 获取饼图颜色map
	 * 
	 * @return
	 */
	public Map getColorMap() {
		return this.colorMap;
	}

	/**
	 * 设置饼图颜色map
	 * 
	 * @param colorMap
	 */
	public void setColorMap(Map colorMap) {
		this.colorMap = colorMap;
	}

	/**
	 * 获取柱图颜色数组
	 * 
	 * @return
	 */
	public Color[] getColorArray() {
		// There is no default. BarChart loops over this array, so it must be set before
		// generatChart.
		return this.colorArray;
	}

	/**
	 * 设置柱图颜色数组
	 * 
	 * @param colorArray
	 */
	public void setColorArray(Color[] colorArray) {
		this.colorArray = colorArray;
	}

	/**
	 * 获取柱图数据集
	 * 
	 * @return
	 */
	public DefaultCategoryDataset getCategoryDataSet() {
		// Starts as an empty dataset, which makes the plot show its no-data message.
		return this.categoryDataSet;
	}

	/**
	 * 设置柱图数据集
	 * 
	 * @param categoryDataSet
	 */
	public void setCategoryDataSet(DefaultCategoryDataset categoryDataSet) {
		this.categoryDataSet = categoryDataSet;
	}

	/**
	 * 获取柱图：x轴标签
	 * 
	 * @return
	 */
	public String getXAxis() {
		return this.xAxis;
	}

	/**
	 * 设置柱图：x轴标签
	 * 
	 * @param axis
	 */
	public void setXAxis(String axis) {
		this.xAxis = axis;
	}

	/**
	 * 获取柱图：y轴标签
	 * 
	 * @return
	 */
	public String getYAxis() {
		return this.yAxis;
	}

	/**
	 * 设置柱图：y轴标签
	 * 
	 * @param axis
	 */
	public void setYAxis(String axis) {
		this.yAxis = axis;
	}

	/**
	 * 获取会话
	 * 
	 * @return
	 */
	public HttpSession getSession() {
		return this.session;
	}

	/**
	 * 设置会话
	 * 
	 * @param session
	 */
	public void setSession(HttpSession session) {
		// ServletUtilities stores the temporary PNG for this session.
		this.session = session;
	}

	/**
	 * 获取HTML热区输出
	 * 
	 * @return
	 */
	public PrintWriter getPw() {
		return this.pw;
	}

	/**
	 * 设置HTML热区输出
	 * 
	 * @param pw
	 */
	public void setPw(PrintWriter pw) {
		// Charts write the image map here and flush it but never close it. Whoever set it closes
		// it.
		this.pw = pw;
	}

	/**
	 * 生成图形
	 */
	public abstract String generatChart();

	/**
	 * 设置饼图数据项及其颜色
	 * 
	 * @param key
	 * @param value
	 * @param paint
	 */
	public void setAttribute(String key, double value, Paint paint) {
		// A repeated key replaces its pie value, and the next line replaces its color, so each key
		// keeps one entry in both.
		this.pieDataSet.setValue(key, value);
		this.colorMap.put(key, paint);
	}
}
