package com.ralsarex.toptea.sysmgr.webroot;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestFilter implements Filter
{
	/**
	 * The signon action to analyse for the login/password.
	 */
	public static final String FORM_SIGNON_URL = "/j_security_check";

	/**
	 * The username parameter expected from the login form.
	 */
	public static final String FORM_USER_NAME = "j_username";

	/**
	 * The password parameter expected from the login form.
	 */
	public static final String FORM_PASSWORD = "j_password";

	/**
	 * The key for the page to forward if the user is trying to access a secure
	 * page and is not logged in.
	 */
	public static final String SIGNON_PAGE = "signon_page";

	/**
	 * Key to specially deal with URLs having this param in them. Used for DWR
	 */
	public static final String DWR_URL_KEY = "/dwr/";

	/**
	 * Param that has a comma seperated list of patterns that the filter should
	 * identify as protected.
	 */
	public static final String PROTECTED_PATTERNS = "protected_patterns";

	/**
	 * Key for the page to redirect to if the signon fails.
	 */
	public static final String SIGNON_ERROR_PAGE = "signon_error_page";

	/**
	 * Key that the original URL is stored under in the session.
	 */
	public static final String ORIGINAL_URL_SESSION_KEY = "signon_original_url";

    /**
     * IP Address of the user
     */
    public static final String TOPTEA_USER_IP = "toptea_user_ip";

	/**
	 * Default page (forwarding after signon)
	 */
	public static final String DEFAULT_PAGE = "default_page";

	/**
	 * Object encapsulating the filter's configuration.
	 */
	protected FilterConfig config;

	/**
	 * Patterns for validating whether user has permission to access certain
	 * pages.
	 */
	private String[] protectedPatterns;

	/**
	 * Initializer method.
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		this.config = filterConfig;

		String pp = filterConfig.getInitParameter(PROTECTED_PATTERNS);
		protectedPatterns = pp.split("[,]");
	}

	/**
	 * Main method.
	 */
	public void doFilter(ServletRequest req, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpReq = (HttpServletRequest) req;
        HttpServletResponse httpResp = (HttpServletResponse) response;

		String original_url = httpReq.getRequestURL().toString();
		if (httpReq.getQueryString() != null)
		{
			original_url = original_url + "?" + httpReq.getQueryString();
		}

		// Pull out the URI.
		String uri = httpReq.getRequestURI();
		ContextHelper.initWebContext(httpReq.getSession(true));
        if (req.getCharacterEncoding() == null)
            req.setCharacterEncoding("GBK");
        String contextPath = httpReq.getContextPath();
        String subPath = uri.substring(contextPath.length());

		// Check for the sign on post. Expected that only the signon page
		// issues a post to this url.
		if (subPath.startsWith(FORM_SIGNON_URL))
		{ // hardcoded sign on url
			validateSignOn(req, response, chain);
			return;
		}

		boolean hasUser = httpReq.getSession().getAttribute(Context.USER)  != null;
        if (!hasUser)
        {
            // 尝试使用父应用方式登录
            String user = (String) httpReq.getSession().getAttribute(CASRequestFilter.CAS_FILTER_USER);
            if (user != null)
            {
                UserManager um = (UserManager) Context.getContext().getAttribute("userManager");
                User us = um.getUser(user);
                if (us != null)
                {
                    Context.getContext().setAttribute(Context.USER, us);
                    Context.getContext().setAttribute(TOPTEA_USER_IP, req.getRemoteAddr());
                    hasUser = true;
                }
            }
        }
        if (!hasUser)
		{
			if (httpReq.getSession().getAttribute(ORIGINAL_URL_SESSION_KEY) == null)
			{ // The next page after signon is 'unknown'
				if (subPath.equals(config.getInitParameter(SIGNON_PAGE)) || subPath.indexOf(DWR_URL_KEY) != -1)
				{ // Check for sign on page
					httpReq.getSession().setAttribute(ORIGINAL_URL_SESSION_KEY, httpReq.getContextPath() + config.getInitParameter(DEFAULT_PAGE));
				}
				else
				{ // Store where they were going (for forwarding later)
					httpReq.getSession().setAttribute(ORIGINAL_URL_SESSION_KEY, original_url);
				}
			}
			// Test for protected item or not
			for (int i = 0; i < protectedPatterns.length; i++)
			{
				boolean isWildCard = protectedPatterns[i].endsWith("*");
				if (protectedPatterns[i].startsWith("!"))
				{
					if ((isWildCard && subPath.startsWith(
							protectedPatterns[i].substring(1, protectedPatterns[i].length() - 1)))
							|| (!isWildCard && subPath.equals(protectedPatterns[i].substring(1)))) // Found
						// unsecured
						// item
						break;
				}
				else if ((isWildCard && subPath.startsWith(
						protectedPatterns[i].substring(0, protectedPatterns[i].length() - 1)))
						|| (!isWildCard && subPath.equals(protectedPatterns[i])))
				{
					// Found secured item - redirect user to sign on page
					if (httpReq.getSession().getAttribute(ORIGINAL_URL_SESSION_KEY) == null)
					{ // Store where they were going (for forwarding later)
						httpReq.getSession().setAttribute(ORIGINAL_URL_SESSION_KEY, original_url);
					}
					config.getServletContext().getRequestDispatcher(config.getInitParameter(SIGNON_PAGE)).forward(req, response);
					// No need to continue processing this request
					return;
				}
			}
		}
		doFilterWithTransaction(req, response, chain);
	}

	/**
	 * Method for subclasses to extend.
	 * 
	 * @param req
	 * @param response
	 * @param chain
	 */
	protected void doFilterWithTransaction(ServletRequest req,
			ServletResponse response, FilterChain chain) throws IOException,
			ServletException
	{
		try
		{
			// Now just do the normal w/o transaction
			chain.doFilter(req, response);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (ServletException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw e;
		}		      
	}

	public void destroy()
	{
	}

	public String getIpAddr(HttpServletRequest request)
	{
		String ip = request.getHeader("x-forwarded-for");
		if (ip == null || ip.length() == 0)
		{
			ip = request.getRemoteAddr();
		}
		return ip;
	}    

	/**
	 * Method for subclasses to call to validate a signon
	 */
	public void validateSignOn(ServletRequest req, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpReq = (HttpServletRequest) req;
        HttpServletResponse httpResp = (HttpServletResponse) response;
		String j_username = httpReq.getParameter(FORM_USER_NAME);
		String j_password = httpReq.getParameter(FORM_PASSWORD);
				
		// Set the IP address of the user
        Context.getContext().setAttribute(TOPTEA_USER_IP, getIpAddr(httpReq));
		UserManager um = (UserManager) Context.getContext().getAttribute(
				"userManager");
		httpReq.getSession().setAttribute("user_password", j_password);
		String loginInfo = um.login(j_username, j_password);

		if (loginInfo == null)
		{
		    String str = httpReq.getContextPath() + "/sbspasswod.jsp";
		    User user = (User) Context.getContext().getAttribute(Context.USER);
		    //将登陆用户信息放入缓存
		    httpReq.getSession().setAttribute("edu.yale.its.tp.cas.client.filter.user", j_username); 
		    // 判断密码是否到期
		    if (user.getEffectiveDate().getTime()+(1000L*60*60*24)*(um.getExpirySetting()) >= new Date().getTime()) {
		        if(j_password.length()>=6){
		            String jUrl = httpReq.getParameter("j_url");
		            if(jUrl!=null && isLocalUrl(httpReq, jUrl)){
		                str = jUrl;
		            }
		            else{
		                str = (String) httpReq.getSession().getAttribute(ORIGINAL_URL_SESSION_KEY);
		            }
		        }
		    }
			// Redirects back to the original URL
		    httpResp.sendRedirect(str); 
		    httpReq.getSession().removeAttribute(ORIGINAL_URL_SESSION_KEY);
		}
		else
		{
			httpReq.setAttribute("message", loginInfo);

			// Send user back to signon page
			config.getServletContext().getRequestDispatcher(config.getInitParameter(SIGNON_PAGE)).forward(req, response);
		}
	}

	private boolean isLocalUrl(HttpServletRequest request, String url)
	{
		if (url.startsWith("//") || url.startsWith("/\\"))
		{
			return false;
		}
		try
		{
			URI uri = new URI(url);
			if (uri.getScheme() == null)
			{
				return uri.getRawAuthority() == null;
			}
			String scheme = uri.getScheme().toLowerCase();
			return ("http".equals(scheme) || "https".equals(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

}
