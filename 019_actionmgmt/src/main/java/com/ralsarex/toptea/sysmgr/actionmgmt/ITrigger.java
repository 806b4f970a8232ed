package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * <p>说明：此接口是触发器对象定义的所有函数，所有的触发器实现类必须要实现此接口
 */
public interface ITrigger {
    /**
     * 得到触发器对象ID
     */
    String getId();
    
    /**
     * 得到触发器描述
     */
    String getCaption();

    /**
     * 得到触发器类名
     */
    String getClassName();

    /**
     * 得到触发器定义XML
     */
    String getDefineXml();
    
    /**
     * 获得触发器对应的事件类
     * 
     * @return 事件类型
     */
    Class getVerifyEventClass();
    
    /**
     * 是否响应事件
     * @param ael 动作执行语句
     * @param eo 事件对象
     * @return true:响应,false:不响应
     */
    boolean isTrigger(ActionExecuteRule ael, Object eo);
    
    /**
     * 获得绑定对象ID
     * @return 绑定对象ID
     */
    String getBindObjectId(ActionExecuteRule ael, Object eo) ;

    /**
     * 替换宏:事件属性宏和个人变量宏(注意：此方法不替换动作参数宏)
     * @param parameters 执行动作语句参数组
     * @param eo 事件对象
     */
    void replaceParamMacro(List parameters, Object eo) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
    
    /**
     * 设置触发器信息
     * @param actiontrigger 触发器信息
     */
    void setActionTriggerInfo(ActionTriggerInfo actiontrigger);
    
    /**
     * 以XML的格式处理触发器
     */
    void xmlStr();
    
    
    /**
     * 获得触发器绑定的topic
     * 
     */
    String getTriggerBind();

    /**
     * 获得javaScript脚本
     */
    String getScript();
}
