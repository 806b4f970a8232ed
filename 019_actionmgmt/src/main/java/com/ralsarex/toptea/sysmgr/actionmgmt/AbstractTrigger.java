/*
 * Wraps an ActionTriggerInfo and delegates its id, caption and define XML to it, so one info
 * object backs each trigger. The class name is derived from the define XML and cached in
 * className. Changing the XML or swapping the info invalidates that cache. Subclasses supply the
 * event check (isTrigger), the event class they subscribe to, and the bind and XML output.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

public abstract class AbstractTrigger implements ITrigger {
    protected ActionTriggerInfo info;
    /**
     * 记录是否已初始化.
     * 为FALSE表明没有初始化实例
     */
    protected boolean isInit = false;
    /**
     * 触发器表达式
     */
    protected String expr;
    /**
     * 触发器脚本
     */
    protected String script = "";
    public abstract void xmlStr();
    public abstract String getTriggerBind();

    public String getId() {
        return info.getId();
    }
    public void setId(String id) {
        info.setId(id);
    }
    public String getCaption() {
        return info.getCaption();
    }
    public void setCaption(String caption) {
        info.setCaption(caption);
    }
    public String getDefineXml() {
        return info.getDefineXml();
    }
    public void setDefineXml(String defineXml) {
        info.setDefineXml(defineXml);
        // Clearing the cache makes the next getClassName parse the new XML; without this it would
        // keep returning the class of the old definition.
        className = null;
    }
    protected String className;
    /**
     * Lazy cache: null means not yet derived, so the first call parses getDefineXml() and later
     * calls reuse the stored value.
     */
    public String getClassName() {
        if (className == null)
            className=Utils.getTriggerClassName(getDefineXml());
        return className;
    }

    /**
     * The class name is not derived here; it is computed on the first getClassName call or by
     * setActionTriggerInfo.
     */
    public AbstractTrigger(ActionTriggerInfo info){
        this.info=info;
    }

    public abstract boolean isTrigger(ActionExecuteRule rule,Object event);

    public String getScript() {
        return script;
    }

    /**
     * 当该Trigger订阅EventCenter消息时, 需要返回一个Event具体类型的class
     */
    public abstract Class getVerifyEventClass();
    /**
     * Swapping the info marks the instance uninitialized again and, unlike setDefineXml,
     * re-derives the class name at once from the new info's XML.
     */
    public void setActionTriggerInfo(ActionTriggerInfo actionTriggerInfo) {
        this.info = actionTriggerInfo;
        this.isInit=false;
        this.className=Utils.getTriggerClassName(getDefineXml());
    }
   
}
