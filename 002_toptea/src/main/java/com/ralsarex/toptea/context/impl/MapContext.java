package com.ralsarex.toptea.context.impl;

import com.ralsarex.toptea.context.WritableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>以Map保存的可写上下文（非Web环境下使用）</p>
 */
public class MapContext implements WritableContext {
    private Map map = Collections.synchronizedMap(new java.util.HashMap());

    public Object getAttribute(String name) {
        return map.get(name);
    }

    public Enumeration getAttributeNames() {
        return getAttributeNames(null);
    }

    public Enumeration getAttributeNames(Class type) {
        ArrayList rst = new ArrayList();
        synchronized (map) {
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (type == null || type.isInstance(entry.getValue())) {
                    rst.add(entry.getKey());
                }
            }
        }
        return Collections.enumeration(rst);
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void reset() {
        map.clear();
    }
}
