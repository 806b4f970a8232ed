package com.ralsarex.toptea.sysmgr.cm.util;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.ChineseComparator;

public class MoComparator extends ChineseComparator {

    /**
     * 支持管理对象比较
     */
    public int compare(MoInfo o1, MoInfo o2){
        // Orders managed objects by caption only, using the inherited comparison.
        return super.compare(o1.getCaption(),o2.getCaption());
    }
}
