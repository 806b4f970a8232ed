/*
 * Resolves a macro name against the service information first and the order item second. An
 * information parameter with a non-null value wins; otherwise the item's value for that name is
 * returned.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.util.Macro;

/**
 * 将服务定义参数和服务实例参数作为宏映射.
 *
 */
public class ParameterMacro implements Macro {

    private Information information;
    private ServiceOrder.Item item;
    
    /**
     * 创建一个基于服务定义和服务实例的宏映射.
     * 
     * @param information
     * @param item
     */
    public ParameterMacro(Information information,ServiceOrder.Item item){
        this.information = information;
        this.item = item;
    }
    
    /**
     * 获取参数名的值, 优先使用服务定义中的非空值.
     * @param macro 参数名
     */
    public String getValue(String macro) {
        // For example, information port=8080 over item port=9090 gives 8080, while an information
        // port with a null value falls through to 9090.
        Parameter p = information.getParameter(macro);
        if(p!=null){
            String v = p.getValue();
            if(v!=null){
                return v;
            }
        }
        return item.get(macro);
    }

}
