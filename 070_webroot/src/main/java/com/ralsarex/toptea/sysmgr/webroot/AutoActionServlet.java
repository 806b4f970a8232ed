package com.ralsarex.toptea.sysmgr.webroot;

import com.ralsarex.toptea.util.PackageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.ModuleConfigFactory;
import org.xml.sax.InputSource;

public class AutoActionServlet extends ActionServlet
{
    static Log log = LogFactory.getLog(AutoActionServlet.class);

    /*
     * 基本与父类相同，只是改变配置文件的加载方式
     * 使得每个模块都可独立有资源文件，
     * 资源文件名*struts.xml
     */
    protected ModuleConfig initModuleConfig(String prefix, String paths)
            throws ServletException 
    {
        // Only the default module, whose prefix is the empty string, gets the classpath scan.
        if (!prefix.equals(""))
        {
            return super.initModuleConfig(prefix, paths);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Initializing module path '" + prefix
                    + "' configuration from '" + paths + "'");
        }
        // Parse the configuration for this module
        ModuleConfigFactory factory = ModuleConfigFactory.createFactory();
        ModuleConfig config = factory.createModuleConfig(prefix);
        // One digester serves every file below, and the config is pushed before each parse so that
        // each file adds to the same ModuleConfig.
        Digester configDigester = initConfigDigester();
        String configPath = paths;
        String configFile = null;
        // Iterate over configuration files for this module
        while (configPath.length() > 0) 
        {
            // Push the current module configuration bean onto the stack
            configDigester.push(config);
            // Splits off one entry per pass. For "/a.xml, /b.xml" the first pass parses "/a.xml"
            // and leaves " /b.xml", which the next pass trims.
            int comma = configPath.indexOf(',');
            configFile = null;
            if (comma >= 0) 
            {
                configFile = configPath.substring(0, comma).trim();
                configPath = configPath.substring(comma + 1);
            } 
            else 
            {
                configFile = configPath.trim();
                configPath = "";
            }
            // An empty entry ends the loop, so in "a.xml,,b.xml" the file b.xml is never read.
            if (configFile.length() < 1) 
            {
                break;
            }
            parseModuleConfigFile(configDigester, configFile);
        }
        // 加载各模块的struts-config
        log.debug("加载各模块的struts配置");
        Enumeration<URL> urls = PackageUtil
                .getResources("META-INF/*struts.xml");
        // Classpath files are parsed after the configured ones, in enumeration order.
        while (urls.hasMoreElements())
        {
            URL url = urls.nextElement();
            // Push the current module configuration bean onto the stack
            configDigester.push(config);
            parseModuleConfigFile(configDigester, url);
        }
        // Register this configuration in the servlet context
        getServletContext().setAttribute("org.apache.struts.action.MODULE" + config.getPrefix(),
                config);
        // Finish configuring this module
        FormBeanConfig fbs[] = config.findFormBeanConfigs();
        // getDynaActionFormClass is called only for its side effect here; the returned class is
        // discarded.
        for (int i = 0; i < fbs.length; i++)
        {
            if (fbs[i].getDynamic())
            {
                fbs[i].getDynaActionFormClass();
            }
        }
        return (config);
    }

    protected void parseModuleConfigFile(Digester configDigester, URL url)
            throws UnavailableException
    {
        // Run the configuration digester to parse the configuration file
        InputStream input = null;
        try
        {
            // The URL's external form serves as system id so relative references resolve against
            // the file's location, while the bytes come from the opened stream.
            InputSource inputSource = new InputSource(url.toExternalForm());
            input = url.openStream();
            inputSource.setByteStream(input);
            configDigester.parse(inputSource);
        } 
        catch (Exception e)
        {
            // Any parse failure is logged and rethrown as UnavailableException naming the URL.
            log.error("解析struts失败", e);
            throw new UnavailableException(url.toExternalForm() + ":"
                    + e.getMessage());
        } 
        finally 
        {
            // The stream is closed whether or not parsing succeeded, and a close failure is also
            // reported as UnavailableException.
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    throw new UnavailableException(e.getMessage());
                }
            }
        }
    }
}
