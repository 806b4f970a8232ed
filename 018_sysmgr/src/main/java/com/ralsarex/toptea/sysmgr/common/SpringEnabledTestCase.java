/*
 * Base JUnit case that builds the Spring application context once per JVM, in its static
 * initializer, and shares it with every test through a static Context. Subclasses fetch beans by
 * name or the DAO registered as baseHibernateDao, and each test runs between ContextHelper.begin
 * and end.
 */
package com.ralsarex.toptea.sysmgr.common;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.util.PlatformUtil;
import com.ralsarex.toptea.util.PackageUtil;

import java.net.URL;
import java.util.Enumeration;

/**
 * 基于Spring的单元测试类
 * 初始化过程会调用Spring, 所以第一次初始化过程较慢.
 */
public class SpringEnabledTestCase extends AbstractTestCase {

    private static Context context;
    
    static {
            // The SYSMGR_HOME environment variable, when set, overrides any -Dsysmgr.home; if
            // neither exists, class initialization fails with BaseException and no test in the
            // class can run.
            String path = PlatformUtil.getEnvironmentProperty("SYSMGR_HOME");
            if (path != null) {
                    System.setProperty("sysmgr.home", path);
            }
            if (System.getProperty("sysmgr.home") == null) {
            		throw new BaseException("没有设置主目录, 可以在环境变量中设置SYSMGR_HOME=..., 或在命令行上定义 -Dsysmgr.home=...");
            }
            ContextHelper.initAppContext(getContextLocation());
			context = Context.getContext();
    }

    private BaseHibernateDao dao;

    protected static String getContextLocation() {
            String path = System.getProperty("sysmgr.home");
            // The static block calls this after sysmgr.home is ensured, so this branch is always
            // taken there; /opt/sysmgr gives /opt/sysmgr/conf/sysmgr.bean.xml. The classpath
            // search only serves other callers.
            if (path != null) {
                    return path + "/conf/sysmgr.bean.xml";
            } else {
                    Enumeration e = PackageUtil.getResources("**/sysmgr.bean.xml");
                    if (e.hasMoreElements()) {
                            URL url = (URL)e.nextElement();
                            return PackageUtil.pickupCodePath(url);
                    } else {
                            throw new BaseException("无法定位Spring配置文件");
                    }
            }
    }
    
    protected Context getContext() {
    	return context;
    }
    
   	protected Object getAttribute(String key)
	{
		return context.getAttribute(key);
	}
   	
   	protected Object getBean(String key)
	{
		return context.getAttribute(key);
	}

    protected IBaseHibernateDao getDao() {
            return (IBaseHibernateDao)context.getAttribute("baseHibernateDao");
    }

    public SpringEnabledTestCase() {
    }

    public SpringEnabledTestCase(String arg0) {
            super(arg0);
    }
    
	protected void setUp() throws Exception {
		super.setUp();
		ContextHelper.begin();
	}

	protected void tearDown() throws Exception {
		ContextHelper.end();
	}

}
