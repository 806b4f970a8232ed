package com.ralsarex.toptea.sysmgr.webroot;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CASRequestFilter extends RequestFilter
{
    /**
     * Key that the user name is stored under in the session.
     */
    public static final String CAS_FILTER_USER = "edu.yale.its.tp.cas.client.filter.user";

    /**
     * Method for subclasses to call to validate a signon
     */
    public void validateSignOn(ServletRequest req, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest httpReq = (HttpServletRequest) req;
        HttpServletResponse httpResp = (HttpServletResponse) response;
        
        String j_username = (String)httpReq.getSession().getAttribute(CAS_FILTER_USER);
        
        try
        {
            UserManager um = (UserManager)Context.getContext().getAttribute("userManager");
            User user = um.getUser(j_username);
            if (user == null)
                throw new ServletException("No local account for user " + j_username);
            Context.getContext().setAttribute(Context.USER, user);
            String userIp;
            if (httpReq.getHeader("x-forwarded-for") != null)
            {
                userIp = httpReq.getHeader("x-forwarded-for");
            }
            else
            {
                userIp = httpReq.getRemoteAddr();
            }
            Context.getContext().setAttribute(TOPTEA_USER_IP, userIp);
            // Forward to the original URL
            httpResp.sendRedirect((String) httpReq.getSession().getAttribute(
                    ORIGINAL_URL_SESSION_KEY));

            httpReq.getSession().removeAttribute(ORIGINAL_URL_SESSION_KEY);
        } catch (Exception e)
        {
            // Send user to the signon error page
            config.getServletContext()
                    .getRequestDispatcher(
                            config.getInitParameter(SIGNON_ERROR_PAGE)).forward(
                            req, response);
        }
    }

    /**
     * Main method.
     */
    public void doFilter(ServletRequest req, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest httpReq = (HttpServletRequest) req;
        String original_url = httpReq.getRequestURL().toString();
        if (httpReq.getQueryString() != null)
        {
            original_url = original_url + "?" + httpReq.getQueryString();
        }
        // Pull out the URI.
        String uri = httpReq.getRequestURI();
        ContextHelper.initWebContext(httpReq.getSession(true));
        req.setCharacterEncoding("GB2312");
        // Need to get the second "/" after the context root
        // Note that if it is the root folder, then '/' will be the last
        // character, whereas for subfolders, it won't be the last character
        int secondSlash = uri.indexOf("/", 1);
        String subPath = null;
        if (secondSlash == -1)
            subPath = "/";
        else
            subPath = uri.substring(secondSlash);
        if (subPath.equals(FORM_SIGNON_URL))
        { // hardcoded sign on url
            validateSignOn(req, response, chain);
            return;
        }
        boolean hasUser = httpReq.getSession().getAttribute(Context.USER) != null;
        if (!hasUser)
        {
            if (httpReq.getSession().getAttribute(ORIGINAL_URL_SESSION_KEY) == null)
            { // The next page after signon is 'unknown'
                if (subPath.equals(config.getInitParameter(SIGNON_PAGE))
                        || subPath.indexOf(DWR_URL_KEY) != -1)
                { // Check for sign on page
                    httpReq.getSession().setAttribute(ORIGINAL_URL_SESSION_KEY,
                            httpReq.getContextPath()
                                    + config.getInitParameter(DEFAULT_PAGE));
                } else
                { // Store where they were going (for forwarding later)
                    httpReq.getSession().setAttribute(ORIGINAL_URL_SESSION_KEY,
                            original_url);
                }
            }
            // Sign on with the user name provided by CAS
            validateSignOn(req, response, chain);
            return;
        }

        doFilterWithTransaction(req, response, chain);
    }
}
