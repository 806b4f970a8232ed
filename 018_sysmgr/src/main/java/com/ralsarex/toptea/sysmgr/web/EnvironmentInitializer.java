/*
 * At servlet startup, copies each servlet init parameter into the JVM system properties, passing
 * both name and value through StringUtil.parseMacro first. The MultiMacro given to it combines two
 * resolvers registered in this order: one reading system properties, and one mapping WEB_HOME to
 * the web application's real root path.
 */
package com.ralsarex.toptea.sysmgr.web;

import com.ralsarex.toptea.sysmgr.util.Macro;
import com.ralsarex.toptea.sysmgr.util.MultiMacro;
import com.ralsarex.toptea.util.StringUtil;

import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class EnvironmentInitializer
    extends HttpServlet {

  // 定义web容器HOME环境变量名
  public static final String WEB_HOME="web.home";

  public void init() throws ServletException {

    // 定义变量扩展器
    MultiMacro macro = new MultiMacro();
    
    // 注册系统属性
    macro.add(new Macro() {
      public String getValue(String key) {
        return System.getProperty(key);
      }
    });

    // 注册应用服务器的地址替换
    macro.add(new Macro() {
      public String getValue(String key) {
        if (key.equals(WEB_HOME)) {
          return getServletContext().getRealPath("/");
        }
        // Every key other than WEB_HOME gets null from this resolver.
        return null;
      }
    });

    // 将初始参数增加到环境变量中去
    Enumeration names = getInitParameterNames();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      String value = getServletConfig().getInitParameter(name);
      name = StringUtil.parseMacro(name, macro);
      value = StringUtil.parseMacro(value, macro);
      // The first resolver reads System.getProperty, so properties set here can affect expansion
      // of parameters handled later. The container decides the enumeration order.
      System.setProperty(name, value);
    }
    
  }

}
