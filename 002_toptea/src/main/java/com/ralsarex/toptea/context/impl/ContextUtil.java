package com.ralsarex.toptea.context.impl;

import com.ralsarex.toptea.util.PackageUtil;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.UrlResource;

/**
 * Context 上下文工具类
 * 
 * 
 */
public abstract class ContextUtil {

    /** BEAN配置文件的匹配样式 */
    public static final String BEAN_XML = "META-INF/*bean.xml";

    private static Log logger = LogFactory.getLog(ContextUtil.class);

    /**
     * 在CLASSPATH下寻找bean的配置文件
     * 
     * @return
     */
    static final Map findAllBeanXml() {
        HashMap map = new HashMap();

        // 先把所有文件都找出来
        Enumeration resources = PackageUtil.getResources(BEAN_XML);
        // Keyed by URL string, so a URL returned twice is stored once; the HashMap keeps no order.
        while (resources.hasMoreElements()) {
            URL url = (URL) resources.nextElement();

            map.put(url.toString(), new UrlResource(url));

            String file = url.getFile();

            // jar包中的资源路径含有"!/META-INF"，取其前面的jar包路径
            int end = file.lastIndexOf("!/META-INF");
            // For "file:/srv/app/WEB-INF/lib/x.jar!/META-INF/a-bean.xml" this gives
            // "file:/srv/app/WEB-INF/lib/x.jar"; for "/srv/app/classes/META-INF/a-bean.xml" it
            // gives "/srv/app/classes/".
            String contextPath = "";
            if (end != -1) {
                contextPath = file.substring(0, end);
            } else {
                end = file.lastIndexOf("META-INF");
                contextPath = file.substring(0, end);
            }
            // Jar URLs still carry the "file:" scheme in their file part, and it is removed so the
            // path can be compared below.
            if (contextPath.startsWith("file:")) {
                contextPath = contextPath.substring("file:".length());
            }

            if (contextPath.endsWith("/WEB-INF/lib/sm-toptea.common.jar")) {// toptea web http 容器中
                contextPath = contextPath.substring(0, contextPath.indexOf("/WEB-INF/lib/sm-toptea.common.jar"));
                // The last path segment before /WEB-INF is taken as the name, so
                // "/srv/webapps/shop" gives "shop".
                String conName = contextPath.substring(contextPath.lastIndexOf("/") + 1);
                com.ralsarex.toptea.context.util.ContextUtil.contextPath = conName;
                
                System.out.println("Find context path = '" + conName + "'");

                // A missing or unreadable properties file is only printed, and the scan goes on.
                try {
                    String path = com.ralsarex.toptea.context.util.ContextUtil.getContextPath() + "/WEB-INF/system.properties";
                    System.out.println("loading " + path + " ...");
                    try (FileInputStream in = new FileInputStream(path)) {
                        com.ralsarex.toptea.context.util.ContextUtil.properties.load(in);
                    }
                } catch (Exception ex) {
                    System.out.println("加载system.properties失败");
                }
            }
        }

        return map;
    }
}
