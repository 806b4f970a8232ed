package com.ralsarex.toptea.context.impl;

import com.ralsarex.toptea.context.SimpleContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * <p>Spring类型的SimpleContext实现</p>
 * 
 */
public class AppSpringContext extends AbstractXmlApplicationContext implements SimpleContext {

    private String[] configLocations;

    private Map autoConfig;

    /**
     * @see org.springframework.context.support.AbstractXmlApplicationContext#AbstractXmlApplicationContext()
     */
    public AppSpringContext() {
    }

    public AppSpringContext(String configLocation) throws BeansException {
        this.setConfigLocations(new String[] { configLocation });
    }

    public AppSpringContext(String[] configLocations) throws BeansException {
        this.setConfigLocations(configLocations);
    }

    /*
     * 在给定的配置文件之后追加CLASSPATH下找到的bean配置文件，然后刷新上下文
     * 
     * @see org.springframework.context.support.AbstractRefreshableConfigApplicationContext#setConfigLocations(java.lang.String[])
     */
    @Override
    public void setConfigLocations(String[] configLocations) {
        // autoConfig has to be filled before refresh below, because getResourceByPath reads it
        // while the definitions load.
        autoConfig = ContextUtil.findAllBeanXml();

        if (autoConfig.size() == 0) {
            this.configLocations = configLocations;
        } else {
            // For example, one given location and two found files give an array of three: the
            // given one at index 0, then the two URL keys in HashMap iteration order.
            String[] configLocations1 = new String[autoConfig.size() + configLocations.length];
            System.arraycopy(configLocations, 0, configLocations1, 0, configLocations.length);

            Iterator it = autoConfig.keySet().iterator();
            int i = configLocations.length;
            while (it.hasNext()) {
                configLocations1[i] = (String) it.next();
                i++;
            }

            this.configLocations = configLocations1;
        }

        // Unlike a plain Spring context, the refresh runs here, so calling setConfigLocations
        // again rebuilds all beans.
        this.refresh();
    }

    /**
     * @see org.springframework.context.support.AbstractXmlApplicationContext#getConfigLocations()
     */
    @Override
    protected String[] getConfigLocations() {
        return this.configLocations;
    }

    @Override
    protected Resource getResourceByPath(String path) {
        // The keys are the URL strings appended in setConfigLocations, so those locations resolve
        // straight to their UrlResource.
        Resource res = (Resource) autoConfig.get(path);
        if (res != null) {
            return res;
        }

        File file = new File(path);
        if (file.exists()) {
            return new FileSystemResource(path);
        }

        // A leading slash is dropped before the classpath lookup, so "/app-bean.xml" becomes
        // "app-bean.xml".
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }

        return new ClassPathResource(path);
    }

    @Override
    public Object getAttribute(String name) {
        // An unknown name gives null, so ContextImpl goes on to the contexts after this one.
        return this.containsBean(name) ? this.getBean(name) : null;
    }

    @Override
    public Enumeration getAttributeNames() {
        // Only bean definition names are listed; ContextImpl merges them with the names of the
        // other registered contexts.
        return Collections.enumeration(Arrays.asList(this.getBeanDefinitionNames()));
    }

    @Override
    public Enumeration getAttributeNames(Class type) {
        // getBeanNamesForType also matches beans whose class is a subclass or an implementation of
        // the given type.
        return Collections.enumeration(Arrays.asList(this.getBeanNamesForType(type)));
    }
}
