package com.ralsarex.toptea.sysmgr.webroot;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The query string decoding of the Tomcat host the code was written for: its connector decoded the
 * query as ISO-8859-1, and the actions re-read those bytes as GB2312/GBK (e.g. 019's Utils.decode,
 * CmAction.delMetadata) or in the platform charset (LogRuleAction). Jetty takes the query's charset from this request attribute
 * (init-param "encoding"); other hosts ignore it.
 */
public class QueryEncodingFilter implements Filter
{
	private String encoding;

	public void init(FilterConfig config) throws ServletException
	{
		encoding = config.getInitParameter("encoding");
	}

	public void doFilter(ServletRequest req, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", encoding);
		chain.doFilter(req, response);
	}

	public void destroy()
	{
	}
}
