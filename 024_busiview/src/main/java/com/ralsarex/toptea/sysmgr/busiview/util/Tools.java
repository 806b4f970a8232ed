/*
 * Static helpers for the chart code that round and format doubles and parse locale-formatted
 * numbers and hex colors; parse failures are printed and replaced by a default value instead of
 * being thrown.
 */
package com.ralsarex.toptea.sysmgr.busiview.util;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class Tools {

	public static double getDouble(double pDouble, int precision) {
		// BigDecimal.valueOf works from the double's decimal string, so getDouble(2.675, 2) rounds
		// half up to 2.68.
		BigDecimal bigDecimal = BigDecimal.valueOf(pDouble);
		bigDecimal = bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP);

		return bigDecimal.doubleValue();
	}

	public static String getStringFromDouble(double pDouble, int precision) {
		// Uses the default locale's grouping and decimal marks; for example 1234.5678 with
		// precision 2 gives "1,234.57" in an English locale.
		NumberFormat nfLocal = NumberFormat.getNumberInstance();
		nfLocal.setMaximumFractionDigits(precision);
		return nfLocal.format(pDouble);
	}

	public static String getPercentFromDouble(double pDouble) {
		// The default percent format multiplies by 100 and shows no fraction digits, so 0.256
		// gives "26%".
		NumberFormat nf = NumberFormat.getPercentInstance();
		return nf.format(pDouble);
	}

	/**
	 * 将16进制的颜色代码转换成Color对象.
	 * 例如:#FF0000 = 红色
	 * @param colorStr String
	 * @return Color
	 */
	public static Color parseToColor(String colorStr) {
		Color convertedColor = Color.lightGray;
		try {
			// The leading '#' is optional: "FF0000" and "#FF0000" both give red, while null or
			// unparsable text gives light gray.
			String hexStr = (colorStr != null && colorStr.startsWith("#")) ? colorStr.substring(1) : colorStr;
			convertedColor = new Color(Integer.parseInt(hexStr, 16));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return convertedColor;
	}

	public static double stringToDouble(String numString) {
		DecimalFormat df = new DecimalFormat();
		double number = 0.0d;

		if (numString != null && !"".equals(numString)) {
			try {
				// DecimalFormat.parse reads the leading number in the default locale, so "12.5abc"
				// gives 12.5; null, empty or unparsable input gives 0.
				number = df.parse(numString).doubleValue();
			} catch (ParseException e) {

				e.printStackTrace();
			}
		}

		return number;
	}

	public static double[] StrArrToDouArr(String[] strArray) {
		double[] doubleArray = new double[strArray.length];
		DecimalFormat df = new DecimalFormat();

		for (int i = 0; i < strArray.length; i++) {
			try {
				// Entries that fail to parse stay 0, so the result keeps the input's length.
				doubleArray[i] = df.parse(strArray[i]).doubleValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return doubleArray;
	}

	public static void print(Object object) {
		System.out.println(object.toString());
	}

	public static void main(String[] args) {
	}
}
