/*
 * Streams the session's current query result to the browser as an .xls download built with
 * JExcelAPI. It reads the DataContainer, the showdata flag and the first exported column index
 * start from the HTTP session. It writes one caption row, then one row for each record that has a
 * non-empty Attribute or Performance value, shifting columns so that column start lands in sheet
 * column A. Failures are logged and answered with a 500 status, or rethrown as an IOException once
 * the response is committed.
 */
package com.ralsarex.toptea.sysmgr.pm.servlets;

import com.ralsarex.toptea.sysmgr.pm.data.DataContainer;
import com.ralsarex.toptea.sysmgr.pm.design.Attribute;
import com.ralsarex.toptea.sysmgr.pm.design.DateTime;
import com.ralsarex.toptea.sysmgr.pm.design.Performance;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XlsExportPerformanceTable extends HttpServlet
{
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * FastDateFormat instances can be shared across threads, so one static formatter serves every
	 * request.
	 */
	private static FastDateFormat formatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Clears any buffered output and headers so that only the download headers below and the
		// workbook bytes reach the client.
		response.reset();
		// 先设定导出的文件名称（GBK 字节按 ISO-8859-1 写入响应头）
		String str = "性能查询";
		response.setHeader("Content-disposition", "attachment; filename=\""
				+ new String(str.getBytes("GBK"), "ISO-8859-1") + ".xls\"");

		response.setContentType("application/xls");
		DataContainer container = (DataContainer) request.getSession().getAttribute("container");
		boolean showdata = (Boolean) request.getSession().getAttribute("showdata");
		int start = (Integer) request.getSession().getAttribute("start");
		// int1st is the next sheet row to write and int2nd the container's column count.
		int int1st = 0;
		int int2nd = 0;
		try
		{
			WritableWorkbook writbook = Workbook.createWorkbook(response.getOutputStream());
			WritableSheet sheet = writbook.createSheet(str, 0);

			if (showdata)
			{
				int2nd = container.getColumn();
				int1st = 0;
				for (int k = start; k < int2nd; k++)
				{
					// The sheet column counts from the chart's first data column (start), which lands in
					// column A. Row 0 holds the captions.
					Label label = new Label(k - start, int1st, container.getHeadCaption(k));
					sheet.addCell(label);
				}

				// Data rows start at row 1. int1st advances only when a record is written, so
				// skipped records leave no blank rows.
				int1st++;

				Enumeration e = container.records();
				while (e.hasMoreElements())
				{
					Object record = e.nextElement();
					// 只导出至少有一个属性或性能值不为空的记录
					boolean goodRecord = false;
					// Only Attribute and Performance columns decide whether a record is kept; a
					// record whose only non-empty cell is a DateTime column is skipped.
					for (int i = start; i < container.getColumn(); i++)
					{
						if ((container.getItem(i) instanceof Attribute || container.getItem(i) instanceof Performance))
						{
							if (container.toText(record, i) != null
									&& container.toText(record, i).length() > 0)
							{
								goodRecord = true;
								break;
							}
						}
					}
					if (goodRecord)
					{
						for (int k = start; k < container.getColumn(); k++)
						{
							// DateTime cells are formatted from the raw value as yyyy-MM-dd
							// HH:mm:ss, with null written as an empty string. Both other branches
							// write the container's toText text.
							if (container.getItem(k) instanceof DateTime)
							{
								Object value = container.getValue(record, k);
								Label label = new Label(k - start, int1st, value == null ? "" : formatter.format(value));
								sheet.addCell(label);
							}
							else if (container.getItem(k) instanceof Attribute)
							{
								Label label = new Label(k - start, int1st, container.toText(record, k));
								sheet.addCell(label);
							}
							else
							{
								Label label = new Label(k - start, int1st, container.toText(record, k));
								sheet.addCell(label);
							}
						}

						int1st++;

					}

				}

				// The workbook must be written before close for its content to reach the response
				// stream.
				writbook.write();
				writbook.close();
			}

		}
		catch (Exception e)
		{
			// Errors are logged and the response is marked as failed.
			logger.error("查询：Excel格式导出失败！", e);
			// While nothing is committed a 500 status can still replace the partial output.
			// Afterwards the status line is already sent, so the failure is surfaced as an
			// IOException instead.
			if (!response.isCommitted())
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			else
			{
				throw new IOException("Excel export failed: " + e.getMessage());
			}
		}

	}
}
