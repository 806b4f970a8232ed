/*
 * A column whose values are always Dates.
 */
package com.ralsarex.toptea.sysmgr.pm.design;

import java.util.Date;

/**
 * 时间类
 */
public class DateTime extends Item {

    public DateTime(String name) {
        super(name);
    }

    public Class getValueClass() {
        return Date.class;
    }
}
