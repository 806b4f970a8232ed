/*
 * Reads the process environment once through Ant's Execute helper, caches it as Properties, and
 * serves it to callers. Other programs can either look up single variables or copy the whole set
 * into the JVM system properties under an optional dotted prefix.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.taskdefs.Execute;

public class PlatformUtil {
    private static Log logger = LogFactory.getLog(PlatformUtil.class);

    private static Properties environment;
    
    /**
     * Synchronized so that concurrent first calls build the cache only once. Later calls return
     * the same shared Properties instance.
     */
    public static synchronized Properties getEnvironment() {
        if (environment == null) {
            Execute.getProcEnvironment();
            environment = new Properties();
            Vector osEnv = Execute.getProcEnvironment();
            for (Enumeration e = osEnv.elements(); e.hasMoreElements();) {
                String entry = (String) e.nextElement();
                // Splits at the first '=', so "A=x=y" stores A as "x=y". An entry with no '=' is
                // logged and skipped.
                int pos = entry.indexOf('=');
                if (pos == -1) {
                    logger.warn("Ignoring: " + entry);
                } else {
                    environment.put(entry.substring(0, pos), entry
                            .substring(pos + 1));
                }
            }
        }
        return environment;
    }

    public static void importEnvironment(String prefix) {
        Properties props = getEnvironment();
        // A prefix of "env" becomes "env.", so PATH is stored as "env.PATH". An empty prefix is
        // left as it is.
        if (prefix != null && prefix.length() != 0 && !prefix.endsWith(".")) {
            prefix += ".";
        }
        // a null prefix means the variables are imported under their own names
        String keyPrefix = prefix == null ? "" : prefix;
        for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Any existing system property with the same key is overwritten.
            System.getProperties().put(keyPrefix + e.getKey(), e.getValue());
        }
    }

    public static String getEnvironmentProperty(String name) {
        return getEnvironment().getProperty(name);
    }
    
}
