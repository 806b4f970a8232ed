/*
 * Wraps Spring's HessianServiceExporter so that each request is authenticated from its
 * Authorization header before the Hessian call runs. ServiceContext is opened before
 * authentication and closed in finally. This lets authUser attach the user name as the "creator"
 * header for the called service. Any non-null message from authUser is returned as a 403 error.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.caucho.services.server.ServiceContext;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.caucho.HessianServiceExporter;

/**
 * 服务验证web方式<br>
 * 在暴露Hessian服务前，对请求进行自定义的BASIC认证。
 */
public class CommandHessianServiceExporter extends HessianServiceExporter {
	/** logger */
	private Log logger = LogFactory.getLog(CommandHessianServiceExporter.class);

	/**
	 * 在web的脚本方式命令执行中，用户验证处理<br>
	 * 调用者需要在请求头中进行 BASIC方式验证
	 * 
	 */
	@Override
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug(" logger:invoke in handleRequest() now......");
		}
		try {

			String serviceId = request.getPathInfo();
			String objectId = request.getParameter("id");
			// "ejbid" is the fallback object id when "id" is absent.
			if (objectId == null) {
				objectId = request.getParameter("ejbid");
			}
			String auth = request.getHeader("Authorization");
			// The context must be open before authUser, which adds the creator header to it.
			ServiceContext.begin(request, serviceId, objectId);
			String result = authUser(auth);
			if (result != null) {
				logger.error("认证错误，结果:" + result);
				response.sendError(HttpServletResponse.SC_FORBIDDEN, result);
			} else {
				super.handleRequest(request, response);
			}
		} finally {
			// ServiceContext is ended even when authentication or dispatch throws.
			ServiceContext.end();
		}
	}

	/**
	 * 认证用户，成功时返回null，否则返回错误信息
	 * 
	 * @param auth
	 * @return
	 * @throws ServletException
	 */
	public String authUser(String auth) throws ServletException {
		String userName = null;
		String passWord = null;
		try {
			if (auth == null || auth.length() == 0) {
				// 就认为是身份不明
				return "请求中没有包含认证信息";
			}
			String[] s = auth.split(" ");
			// The header must split into exactly two parts on a space. The scheme is compared
			// case-insensitively, so "Basic" and "basic" both pass.
			if (s.length == 2 && "BASIC".equals(s[0].toUpperCase())) {
				String decodeStr = new String(Base64.decodeBase64(s[1]));
				int index = decodeStr.indexOf(":");
				// index > 0 rejects an empty name before the colon. A decoded "u1:a:b" gives user
				// "u1" and password "a:b".
				if (index > 0) {
					userName = decodeStr.substring(0, index);
					passWord = decodeStr.substring(index + 1, decodeStr
							.length());
				}
			}
			// A wrong scheme, a missing colon or an empty name all end here.
			if (userName == null || userName.length() == 0) {
				// 缺少用户名
				return "缺少用户名";
			}
			// 与页面登录一样校验用户和密码
			String loginInfo = ((UserManager) Context.getContext().getAttribute(
					"userManager")).login(userName, passWord);
			// login returns null on success; any other value is passed back as the error message.
			if (loginInfo != null) {
				return loginInfo;
			}
			ServiceContext.getContext().addHeader("creator", userName);
		} catch (Exception ex) {
			logger.error("认证时发生异常", ex);
			// If the exception has no message, a generic message is used.
			return (ex.getMessage() == null) ? "认证错误" : ex.getMessage();
		}
		return null;
	}
}
