/*
 * Static helpers that map a managed object, or the object named by one of its attributes, to a
 * host id. The ConfigManager is fetched lazily from the application Context under "configManager"
 * and cached in a static field. A resource group yields its host attribute, and a host yields its
 * dotId. Anything else, or an unknown id, yields null.
 */
package com.ralsarex.toptea.sysmgr.opt.base;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

/**
 * 系統工具類，用於查找對象對應的主機。
 */
public class SystemUtil {
    
    private static ConfigManager configManager;
    
    private SystemUtil(){}
    
    /**
     * The first call must come after the Context holds the attribute. A null result is not cached,
     * so the lookup is retried on the next call.
     */
    private static ConfigManager getConfigManager() {
        if(configManager == null) {
            configManager = (ConfigManager)Context.getContext().getAttribute("configManager");
        }
        return configManager;
    }

    /**
     * 取對象屬性所指對象對應的主機ID。
     *
     * @param mo 對象
     * @param attName 屬性名稱
     * @return 主機ID，找不到時返回null
     */
    public static String getHostAttribute(MoInfo mo, String attName) {
        // The attribute holds the id of another object, and that id is what gets converted. The
        // argument mo must not be null.
        String id = mo.getAttribute(attName);
        return toHostId(id);
    }
    
    /**
     * 取對象屬性所指對象對應的主機ID。
     *
     * @param moId 對象ID
     * @param attName 屬性名稱
     * @return 主機ID，找不到時返回null
     */
    public static String getHostAttribute(String moId, String attName) {
        MoInfo mo = getConfigManager().findMoById(moId);
        if(mo == null) {
            return null;
        }
        return getHostAttribute(mo, attName);
    }
    
    
    /**
     * 將對象ID轉換爲主機ID：資源組取其host屬性，主機取其dotId。
     *
     * @param moId 對象ID
     * @return 主機ID，找不到時返回null
     */
    public static String toHostId(String moId) {
        MoInfo mo = getConfigManager().findMoById(moId);
        if(mo == null) {
            return null;
        }
        // ResourceGroup is tested before host, so a type passing both tests returns its host
        // attribute.
        if(getConfigManager().isBaseType("ResourceGroup", mo.getType().getType())) {
            return mo.getAttribute("host");
        }
        else if(getConfigManager().isBaseType("host", mo.getType().getType())) {
            return mo.getDotId();
        }
        return null;
    }
}
