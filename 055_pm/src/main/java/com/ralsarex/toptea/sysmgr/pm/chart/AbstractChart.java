package com.ralsarex.toptea.sysmgr.pm.chart;

import java.awt.Color;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;

public abstract class AbstractChart implements ChartDefinition {

	protected int type;
	protected Title title;
	protected List subtitles;
	/**
	 * Default palette. Series i is painted colors[i], and each entry must be a hex string that
	 * Color.decode accepts.
	 */
	protected String[] colors = { "#00FF00", "#FF00FF", "#FF0000", "#0000FF",
			"#7FFF00", "#FF8C00", "#9932CC", "#00CED1", "#9400D3", "#7CFC00",
			"#9ACD32", "#F5DEB3", "#D8BFD8", "#00FF7F", "#87CEEB", "#2E8B57",
			"#4169E1", "#EE82EE", "#008080", "#6A5ACD", "#4682B4", "#FF6347",
			"#FA8072", "#F4A460", "#800080", "#CD853F", "#DA70D6" };

	protected Title xAxis;
	protected Title yAxis;
	protected Title legend;
	protected boolean Map;
	protected int width;
	protected int height;
	protected boolean dimension3;
	protected boolean percent;
	protected String dateFormat; // 日期形式
	protected String labelFormat; // label和tip的形式。
	protected double max; // 最大值

	protected Dataset[] dataset;

	protected JFreeChart chart;

	/**
	 * @return Returns the dataset.
	 */
	public Dataset[] getDataset() {
		return dataset;
	}

	/**
	 * @param dataset
	 *            The dataset to set.
	 */
	public void setDataset(Dataset[] dataset) {
		this.dataset = dataset;
	}

	/**
	 * @return Returns the dimension3.
	 */
	public boolean isDimension3() {
		return dimension3;
	}

	/**
	 * @param dimension3
	 *            The dimension3 to set.
	 */
	public void setDimension3(boolean dimension3) {
		this.dimension3 = dimension3;
	}

	/**
	 * @return Returns the height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height
	 *            The height to set.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return Returns the map.
	 */
	public boolean isMap() {
		return Map;
	}

	/**
	 * @param map
	 *            The map to set.
	 */
	public void setMap(boolean map) {
		Map = map;
	}

	/**
	 * @return Returns the subtitles.
	 */
	public List getSubtitles() {
		return subtitles;
	}

	/**
	 * @param subtitles
	 *            The subtitles to set.
	 */
	public void setSubtitles(List subtitles) {
		this.subtitles = subtitles;
	}

	/**
	 * @return Returns the title.
	 */
	public Title getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            The title to set.
	 */
	public void setTitle(Title title) {
		this.title = title;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return Returns the width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width
	 *            The width to set.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public Title getXAxis() {
		return xAxis;
	}

	public void setXAxis(Title axis) {
		xAxis = axis;
	}

	public Title getYAxis() {
		return yAxis;
	}

	public void setYAxis(Title axis) {
		yAxis = axis;
	}

	protected abstract void generatChart();

	public Title getLegend() {
		return legend;
	}

	public void setLegend(Title legend) {
		this.legend = legend;
	}

	public String getLabelFormat() {
		return labelFormat;
	}

	public void setLabelFormat(String labelFormat) {
		this.labelFormat = labelFormat;
	}

	public String[] getColors() {
		return colors;
	}

	/**
	 * If any entry is empty, the whole array is ignored and the previous palette is kept.
	 */
	public void setColors(String[] colors) {
		for (int i = 0; i < colors.length; i++) {
			if (colors[i].length() <= 0)
				return;
		}
		this.colors = colors;
	}

	/**
	 * Rebuilds the chart on every call, so settings changed since the last call take effect.
	 */
	public JFreeChart getChart() {
		reformChart();
		return chart;
	}

	public boolean isPercent() {
		return percent;
	}

	public void setPercent(boolean percent) {
		this.percent = percent;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double m) {
		max = m;
	}

	/**
	 * generatChart must assign chart first; the styling below needs chart, legend and title to be
	 * non-null. The legend is styled before it may be removed. Subtitles are replaced only when
	 * the list is non-empty.
	 */
	protected void reformChart() {
		generatChart();
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		chart.getLegend().setItemFont(legend.getFont());
		chart.getLegend().setItemPaint(Color.decode(legend.getColor()));
		chart.getLegend().setPosition(legend.getPos());
		if (legend.isShow() == false) {
			chart.removeLegend();
		}

		chart.setTitle(title.getTitle());
		if (subtitles != null && subtitles.size() > 0) {
			chart.setSubtitles(subtitles);
		}
	}

}
