/*
 * Holds one grade-upgrade rule for alarms as a mutable bean. It records the object the rule
 * applies to and the rule type. It records the matching criteria: source, code, content, a
 * regular-expression flag and whether children are included. It also keeps the original grades
 * covered, the strategy list, a mapped grade, priority and who recorded the rule and when.
 * Original grades are kept twice, as a ';'-separated string and as an int array, and only
 * setOriginalGrades fills the array. getTypeDesc turns one of the TYPE_ constants into display
 * text.
 */
package com.ralsarex.toptea.sysmgr.fm;

import java.sql.Timestamp;
import java.util.List;

/**
 * 存储升级规则
 * 
 */
public class AlarmGradeDefineInfo
{
    private String ruleId = "";

    private String moId = "";

    private String type = "";

    private String caption = "";

    private String checkTime = "";

    private String originalGrades = "";

    /**
     * Parsed form of originalGrades. It stays null until setOriginalGrades receives a non-empty
     * string, and nothing else writes it.
     */
    private int[] iOriginalGrades;

    private String source = "";

    private String code = "";

    private String alarmContent = "";

    private boolean regExpr;

    private boolean includeChildren;

    /**
     * Null until setStrategys is called. The list is stored and returned as given, and its entries
     * are not linked back to this rule automatically.
     */
    private List<AlarmGradeStrategyInfo> strategys = null;

    private Integer state = null;

    /**
     * Starts at -1 rather than null, unlike state, which is null until set.
     */
    private Integer mapGrade = new Integer(-1);

    private String userId = "";

    private Integer priority = new Integer(0);

    private Timestamp recordTime = null;

    private String remark;

    public AlarmGradeDefineInfo()
    {

    }

    public String getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }

    public String getMoId()
    {
        return moId;
    }

    public void setMoId(String moId)
    {
        this.moId = moId;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getOriginalGrades()
    {
        return originalGrades;
    }

    public void setOriginalGrades(String originalGrades)
    {
        // The string is stored before parsing. If one part is not a number, the string field
        // already holds the new value while the int array keeps its previous content.
        this.originalGrades = originalGrades;
        // Null or empty input leaves iOriginalGrades as it was, which is null on a new object.
        if (originalGrades != null && originalGrades.length() > 0)
        {
            // String.split drops trailing empty parts, so "1;3;" gives {1, 3}. "1;;3" yields an
            // empty part, which parseInt rejects with NumberFormatException, and spaces around
            // numbers are rejected the same way.
            String[] strGrades = originalGrades.split(";");
            this.iOriginalGrades = new int[strGrades.length];
            for (int i = 0; i < strGrades.length; i++)
            {
                // For "2;4" the array becomes {2, 4}. No range check is made against the grade
                // constants.
                iOriginalGrades[i] = Integer.parseInt(strGrades[i]);
            }
        }
    }

    public String getAlarmContent()
    {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent)
    {
        this.alarmContent = alarmContent;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getCheckTime()
    {
        return checkTime;
    }

    public void setCheckTime(String checkTime)
    {
        this.checkTime = checkTime;
    }

    public Integer getState()
    {
        return state;
    }

    public void setState(Integer state)
    {
        this.state = state;
    }

    public boolean isRegExpr()
    {
        return regExpr;
    }

    public void setRegExpr(boolean regExpr)
    {
        this.regExpr = regExpr;
    }

    public boolean isIncludeChildren()
    {
        return includeChildren;
    }

    public void setIncludeChildren(boolean includeChildren)
    {
        this.includeChildren = includeChildren;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public Integer getMapGrade()
    {
        return mapGrade;
    }

    public void setMapGrade(Integer mapGrade)
    {
        this.mapGrade = mapGrade;
    }

    public List<AlarmGradeStrategyInfo> getStrategys()
    {
        return strategys;
    }

    public void setStrategys(List<AlarmGradeStrategyInfo> strategys)
    {
        this.strategys = strategys;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

    public Timestamp getRecordTime()
    {
        return recordTime;
    }

    public void setRecordTime(Timestamp recordTime)
    {
        this.recordTime = recordTime;
    }

    /**
     * 按重复次数升级
     */
    public static final int TYPE_REPEAT_COUNT = 0;

    /**
     * 按告警数量升级
     */
    public static final int TYPE_ALARM_COUNT = 1;

    /**
     * 按处理时限升级
     */
    public static final int TYPE_DEAL_TIME = 2;

    /**
     * 按时间段重复告警数量升级
     */
    public static final int TYPE_TIME_REPEAT = 3;

    /**
     * 按时间段告警数量升级
     */
    public static final int TYPE_TIME_COUNT = 4;

    /**
     * 类型描述
     * 
     * @param type
     * @return
     */
    public static String getTypeDesc(int type)
    {
        // Any int outside 0 to 4 falls through to the default text.
        switch (type)
        {
            case TYPE_REPEAT_COUNT:
                return "按重复次数升级";
            case TYPE_ALARM_COUNT:
                return "按告警数量升级";
            case TYPE_DEAL_TIME:
                return "按处理时限升级";
            case TYPE_TIME_REPEAT:
                return "按时间次数升级";
            case TYPE_TIME_COUNT:
                return "按时间数量升级";
            default:
                return "不采用任何策略:";
        }
    }

    /**
     * 返回原始告警级别（整数型）
     * 
     * @return
     */
    public int[] getIntOriginalGrades()
    {
        // Returns the internal array itself, so a caller that writes into it changes this rule. It
        // is null when no non-empty grade string was ever set.
        return iOriginalGrades;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

}
