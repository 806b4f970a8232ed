package com.ralsarex.toptea.sysmgr.pm.servlets;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.pm.MapInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class showChart extends HttpServlet
{
	private MapInfoManager mapInfo;

	/**
	 * 请求方法，将ByteArrayOutputStream通过response传递过去
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Sends the bytes stored under the "key" parameter. If getMapInfo returns null, the
		// failure is caught inside the try and the client gets a not-found status.
		OutputStream out = response.getOutputStream();
		String key = request.getParameter("key");
		mapInfo = (MapInfoManager) Context.getContext().getAttribute("mapInfo");
		ByteArrayOutputStream os = mapInfo.getMapInfo(key);
		try
		{
			out.write(os.toByteArray());
		}
		catch (Exception e)
		{
			System.err.println(e.toString());
			if (!response.isCommitted())
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		finally
		{
			out.close();
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// GET is served the same way as POST.
		this.doPost(request, response);
	}
}
