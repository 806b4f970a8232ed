/*
 * Orders MoInfo objects by caption using the inherited string comparison; passing any other type
 * fails the cast.
 */
package com.ralsarex.toptea.sysmgr.cm.util;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.ChineseComparator;

public class MoComparator extends ChineseComparator {

    /**
     * 支持管理对象比较
     */
    public int compare(Object o1, Object o2){
        return super.compare(((MoInfo) o1).getCaption(),((MoInfo) o2).getCaption());
    }
}
