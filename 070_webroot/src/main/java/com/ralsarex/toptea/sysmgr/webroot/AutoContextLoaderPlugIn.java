package com.ralsarex.toptea.sysmgr.webroot;

import com.ralsarex.toptea.context.impl.WebSpringContext;
import com.ralsarex.toptea.util.PackageUtil;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionServlet;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.core.io.UrlResource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.struts.ContextLoaderPlugIn;

public class AutoContextLoaderPlugIn extends ContextLoaderPlugIn {

    @Override
    protected WebApplicationContext createWebApplicationContext(
            WebApplicationContext parent) throws BeansException {
        if (logger.isDebugEnabled()) {
            logger.debug("ContextLoaderPlugIn for Struts ActionServlet '"
                    + getServletName() + "', module '" + getModulePrefix()
                    + "' will try to create custom WebApplicationContext " +
                    "context of class '" + getContextClass().getName() +
                    "', using parent context [" + parent + "]");
        }

        // The parent, servlet context and namespace come from the plug-in, but the context class
        // is always MyStrutsActionContext.
        MyStrutsActionContext wac = new MyStrutsActionContext();
        wac.setParent(parent);
        wac.setServletContext(getServletContext());
        wac.setNamespace(getNamespace());
        wac.setConfigLocations(new String[0]);
        // Make the Struts ActionServlet available to the beans of this context
        wac.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
                beanFactory.addBeanPostProcessor(new ActionServletAwareProcessor(getActionServlet()));
            }
        });
        wac.refresh();
        return wac;
    }
    
    /**
     * Sets the ActionServlet on each Struts Action bean and clears it on destroy
     * (Spring's own ActionServletAwareProcessor is package-private).
     */
    static class ActionServletAwareProcessor implements DestructionAwareBeanPostProcessor {
        private final ActionServlet actionServlet;

        ActionServletAwareProcessor(ActionServlet actionServlet) {
            this.actionServlet = actionServlet;
        }

        /**
         * Runs before any init callback, so an Action can already use its servlet while
         * initializing; other beans pass through unchanged.
         */
        public Object postProcessBeforeInitialization(Object bean, String beanName) {
            if (bean instanceof Action) {
                ((Action) bean).setServlet(this.actionServlet);
            }
            return bean;
        }

        public Object postProcessAfterInitialization(Object bean, String beanName) {
            return bean;
        }

        /**
         * Clearing the reference drops each Action's link to the servlet when the context shuts
         * down.
         */
        public void postProcessBeforeDestruction(Object bean, String beanName) {
            if (bean instanceof Action) {
                ((Action) bean).setServlet(null);
            }
        }
    }

    public static class MyStrutsActionContext extends WebSpringContext {
        /**
         * Keys are URL strings, so a resource returned twice by the scan is stored once; each
         * value wraps its URL as a Spring resource.
         */
        public Map findAllBeanXml() {
            Map<String, UrlResource> rs = new HashMap<String, UrlResource>();
            Enumeration<URL> urls = PackageUtil
                    .getResources("META-INF/*action.xml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                rs.put(url.toString(), new UrlResource(url));
            }
            return rs;
        }
    }

    
}
