/*
 * Holds one upgrade strategy of a grade-upgrade rule. It records the strategy code, its thresholds
 * (count, repeat time, limit time), the grade to raise to and the target content, code and source.
 * It also keeps the target string and a back-reference to the owning AlarmGradeDefineInfo. The
 * owner reference and the rule id are stored separately, and nothing here keeps them in step.
 */
package com.ralsarex.toptea.sysmgr.fm;

/**
 * 告警升级策略
 * 
 */
public class AlarmGradeStrategyInfo
{

    /**
     * Defaults to an empty string and is independent of ownerRule; setting one does not update the
     * other.
     */
    private String ruleId = "";

    /**
     * Every Integer field here except strategy starts as null, so unboxing one to int before it is
     * set throws NullPointerException.
     */
    private Integer priority;

    /**
     * Starts at -1, the only numeric field in this class with a non-null default.
     */
    private Integer strategy = new Integer(-1);

    private Integer count;

    private Integer repeatTime;

    private Integer targetGrade;

    private Integer limitTime;

    private String targetContent = "";

    private String target = "";

    private String targetCode = ""; 
    
    private String targetSource  = "";
    
    /**
     * 告警升级规则
     */
    private AlarmGradeDefineInfo ownerRule;

    /**
     * 升级为手工工单
     *
     */
    public static final String ALARM_TARGET_TYPE_1 = "1";

    /**
     * 升级为网管故障
     *
     */
    public static final String ALARM_TARGET_TYPE_2 = "2";

    /**
     * 为策略插件取的值
     *
     */
    public static final String ALARM_TARGET_TYPE_3 = "3";
    /**
     * 升级为代维故障
     *
     */
    public static final String ALARM_TARGET_TYPE_4 = "4";
 
    /**
     * 构造方法
     *
     */
    public AlarmGradeStrategyInfo()
    {

    }

    /**
     * 获取升级策略规则id
     * 
     * @return
     */
    public String getRuleId()
    {
        return ruleId;
    }

    /**
     * 设置升级策略规则id
     * 
     * @param ruleId
     */
    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }

    /**
     * 获取重复次数
     * 
     * @return
     */
    public Integer getCount()
    {
        return count;
    }

    /**
     * 设置重复次数
     * 
     * @param count
     */
    public void setCount(Integer count)
    {
        this.count = count;
    }

    /**
     * 获取处理时限
     * 
     * @return
     */
    public Integer getLimitTime()
    {
        return limitTime;
    }

    /**
     * 设置处理时限
     * 
     * @param limitTime
     */
    public void setLimitTime(Integer limitTime)
    {
        this.limitTime = limitTime;
    }

    /**
     * 获取优先级别
     * 
     * @return
     */
    public Integer getPriority()
    {
        return priority;
    }

    /**
     * 设置优先级别
     * 
     * @param priority
     */
    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

     

    /**
     * 获取重复时间
     * 
     * @return
     */
    public Integer getRepeatTime()
    {
        return repeatTime;
    }

    /**
     * 设置重复时间
     * 
     * @param repeatTime
     */
    public void setRepeatTime(Integer repeatTime)
    {
        this.repeatTime = repeatTime;
    }

    /**
     * 获取升级策略
     * 
     * @return
     */
    public Integer getStrategy()
    {
        return strategy;
    }

    /**
     * 设置升级策略
     * 
     * @param strategy
     */
    public void setStrategy(Integer strategy)
    {
        this.strategy = strategy;
    }

    /**
     * 获取升级目标内容
     * 
     * @return
     */
    public String getTargetContent()
    {
        return targetContent;
    }

    /**
     * 设置升级目标内容
     * 
     * @param targetContent
     */
    public void setTargetContent(String targetContent)
    {
        this.targetContent = targetContent;
    }

    /**
     * 获取升级目标，用于取策略插件
     * 
     * @return
     */
    public String getTarget()
    {
        return target;
    }

    /**
     * 设置升级目标，用于取策略插件
     * 
     * @param target
     */
    public void setTarget(String target)
    {
        this.target = target;
    }

    /**
     * 获取升级目标级别
     * 
     * @return
     */
    public Integer getTargetGrade()
    {
        return targetGrade;
    }

    /**
     * 设置升级目标级别
     * 
     * @param on
     */
    public void setTargetGrade(Integer on)
    {
        // Stores the argument as given. Null is accepted, and nothing checks the value against the
        // grade range.
        this.targetGrade = on;
    }

    public String getTargetCode()
    {
        return targetCode;
    }

    public void setTargetCode(String targetCode)
    {
        this.targetCode = targetCode;
    }

    public String getTargetSource() {
        return targetSource;
    }

    public void setTargetSource(String targetSource) {
        this.targetSource = targetSource;
    }
    
    
    /**
     * 获取所属的告警升级规则
     * @return
     */
    public AlarmGradeDefineInfo getOwnerRule() {
        return ownerRule;
    }
    
    /**
     * Only stores the reference. It neither adds this strategy to the owner's list nor copies its
     * ruleId. AlarmGradeDefineInfo.setStrategys likewise leaves owners unset, so callers must link
     * both sides themselves.
     */
    public void setOwnerRule(AlarmGradeDefineInfo ownerRule) {
        this.ownerRule = ownerRule;
    }
}
