package com.ralsarex.toptea.context.impl;

import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.context.SimpleContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * <p>Spring类型的SimpleContext实现</p>
 * 
 *
 */
public class WebSpringContext extends XmlWebApplicationContext implements SimpleContext {

    private Map autoConfig;

    private Log logger = LogFactory.getLog(WebSpringContext.class);

    /** 正在 refresh：此时别的线程 getBean 会与 refresh 互相等待锁 */
    private static volatile boolean refreshing;

    /**
     * 构造方法
     */
    public WebSpringContext() {
        super();
        // It is registered before it is configured or refreshed. A later instance replaces this
        // one in the shared list, because addContext swaps entries of the same class.
        ContextHelper.addContext(ContextHelper.TYPE_GLOBAL, this);
    }

    @Override
    public void refresh() {
        // The flag is static, so it covers every instance, and finally resets it even when refresh
        // throws.
        refreshing = true;
        try {
            super.refresh();
        } finally {
            refreshing = false;
        }
    }

    /**
     * Other code can check this before calling getBean, to avoid waiting on a refresh in progress.
     */
    public static boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 在CLASSPATH下寻找bean的配置文件
     * 
     * @return
     */
    public Map findAllBeanXml() {
        return ContextUtil.findAllBeanXml();
    }

    /**
     * @see org.springframework.context.support.AbstractRefreshableConfigApplicationContext#setConfigLocations(java.lang.String[])
     */
    @Override
    public void setConfigLocations(String[] locations) {
        // This must run before refresh, because getResourceByPath reads autoConfig while
        // definitions load.
        autoConfig = findAllBeanXml();

        if (autoConfig.size() == 0) {
            super.setConfigLocations(locations);
        } else {
            // The configured locations come first and the found URL keys follow, in HashMap order,
            // as in AppSpringContext.
            String[] configLocations = new String[autoConfig.size() + locations.length];
            System.arraycopy(locations, 0, configLocations, 0, locations.length);

            Iterator it = autoConfig.keySet().iterator();
            int i = locations.length;
            while (it.hasNext()) {
                configLocations[i] = (String) it.next();
                i++;
            }
            // The superclass only stores the locations; the bean definitions load at the next
            // refresh.
            super.setConfigLocations(configLocations);
        }
    }

    @Override
    protected Resource getResourceByPath(String path) {
        // /WEB-INF/ paths go to the superclass, which resolves them against the servlet context.
        if (path.startsWith("/WEB-INF/")) {
            return super.getResourceByPath(path);
        } else {
            Resource res = (Resource) autoConfig.get(path);
            if (res != null) {
                return res;
            } else {
                // Any other unknown path is treated as a file-system path, with no classpath
                // fallback as in AppSpringContext.
                return new FileSystemResource(path);
            }
        }
    }

    public Object getAttribute(String name) {
        // An unknown name gives null, so ContextImpl goes on to the contexts after this one.
        return this.containsBean(name) ? this.getBean(name) : null;
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(Arrays.asList(this.getBeanDefinitionNames()));
    }

    public Enumeration getAttributeNames(Class type) {
        return Collections.enumeration(Arrays.asList(this.getBeanNamesForType(type)));
    }
}
