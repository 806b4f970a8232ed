/*
 * Holds static settings: a Properties table read by key, and a context name that becomes a
 * deployment path under the catalina.home system property and a URL prefix.
 */
package com.ralsarex.toptea.context.util;

import java.util.Properties;

public class ContextUtil {
	public static String contextPath = "ROOT";

	public static Properties properties = new Properties();

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public static String getContextPath() {
		String property = System.getProperty("catalina.home");
		return property + "/webapps/" + contextPath;
	}

	public static String getWebContextPath() {
		// For example, "ROOT" gives "" and "shop" gives "/shop".
		if (contextPath.equals("ROOT"))
			return "";
		else
			return "/" + contextPath;
	}
}
