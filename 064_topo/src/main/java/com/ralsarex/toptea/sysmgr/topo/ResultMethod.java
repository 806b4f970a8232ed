/*
 * Reads a character large object column from the current row of a ResultSet into one String, by
 * column name or by 1-based index. Both overloads read line by line and rejoin with '\n'. They
 * return an empty string for SQL NULL, and null for missing arguments or any read error.
 */
package com.ralsarex.toptea.sysmgr.topo;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.ResultSet;

/**
 * 取得表中存在Oracle clob字段的内容。
 *
 */
public class ResultMethod {

	/**
	 * 取得表中存在Oracle clob字段的内容。
	 *
	 * @param rs ResultSet 要取得数据的ResultSet
	 * @param name String 要取值的字段名称
	 * @return String 返回得到的值
	 */
	public static String getOraClob(ResultSet rs, String name) {
		if ((rs == null) || (name == null) || (name == "")) return null;

		StringBuffer sbr = new StringBuffer();
		try {
			Reader rd = rs.getCharacterStream(name);
			// A null reader means the column value is SQL NULL, which gives an empty string rather
			// than null.
			if (rd == null) return sbr.toString();
			BufferedReader br = new BufferedReader(rd);

			String line = br.readLine();
			while (line != null) {
				// The newline goes only between lines, so "a\r\nb\n" comes back as "a\nb".
				if (sbr.length() != 0) {
					sbr.append('\n');
				}
				sbr.append(line);
				line = br.readLine();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return sbr.toString();
	}


	/**
	 * 取得表中存在Oracle clob字段的内容。
	 *
	 * @param rs ResultSet 要取得数据的ResultSet
	 * @param index int 要取值字段的index
	 * @return String 返回得到的值
	 */
	public static String getOraClob(ResultSet rs, int index) {
		// JDBC columns start at 1, so index 0 is rejected at once; negative indexes reach the
		// driver and fail into the catch.
		if ((rs == null) || (index == 0)) return null;

		StringBuffer sbr = new StringBuffer();
		try {
			Reader rd = rs.getCharacterStream(index);
			if (rd == null) return sbr.toString();
			BufferedReader br = new BufferedReader(rd);

			String line = br.readLine();
			while (line != null) {
				if (sbr.length() != 0) {
					sbr.append('\n');
				}
				sbr.append(line);
				line = br.readLine();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return sbr.toString();
	}
}
