/*
 * A column that takes an object attribute; its value class is looked up from the owner type and
 * name.
 */
package com.ralsarex.toptea.sysmgr.pm.design;

import com.ralsarex.toptea.sysmgr.pm.util.DataHelper;

/**
 * 属性类
 */
public class Attribute extends Item {
    public Attribute(String name) {
        super(name);
    }

    public Class getValueClass(){
        // Resolved once and cached, so ownerType must be set before the first call.
        if (valueClass == null)
            valueClass = DataHelper.getAttributeTypeByExpr(ownerType, name);
        return valueClass;
    }
}
