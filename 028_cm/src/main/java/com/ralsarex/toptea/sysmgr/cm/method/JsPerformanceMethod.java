/*
 * Performance method that only passes its name and content to the superclass; calculate returns
 * null and getCalculatedMoId always returns an empty string.
 */
package com.ralsarex.toptea.sysmgr.cm.method;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMethod;

public class JsPerformanceMethod extends PerformanceMethod {
    @Override
    public Object calculate(Object[] obj) {
        return null;
    }

    @Override
    public String getCalculatedMoId(ConfigManager cm, MoInfo reference) {
        return "";
    }

    public JsPerformanceMethod(String name, String content) throws Exception {
        super(name, content);
    }
}
