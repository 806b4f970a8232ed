/*
 * Holds one alarm-owner rule as plain fields read and written through accessors, with no checks on
 * the values. The only logic is getMatchingMode, which derives the rule's matching mode from which
 * of the fields are non-null, so callers need not store the mode separately. Only source, code,
 * contentPattern, checkerNames, codeIds and logicMode affect that result. The other fields, such
 * as owners, includePaths, miniGrade, moState and alarmContent, are carried as data only.
 */
package com.ralsarex.toptea.sysmgr.fm;

public class AlarmOwnerRuleEntity {
    /**
     * Return values of getMatchingMode. NONE_ADVANCED_MODE is -1, so it lies outside the 0..2
     * range used by the other three.
     */
    public static final int LIST_MATCHING_MODE = 0;
    public static final int CUSTOM_MATCHING_MODE = 1;
    public static final int NONE_ADVANCED_MODE = -1;
    public static final int ADVANCE_MODE = 2;
    
    private String id;
    private String userId;
    private String owners;
    private String includePaths;
    
    private String source;
    private String code;
    private int miniGrade;
    private String moState;
    private String moCaptions;
    
    private String contentPattern;
    
    private boolean logicMode;
    private String checkerNames;
    
    private String codeIds;
    private String remark;
    
    private String alarmContent;
    private boolean alarmContentReg;//是否是正则表达式
    
    public String getAlarmContent() {
		return alarmContent;
	}

	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}

	public boolean isAlarmContentReg() {
		return alarmContentReg;
	}

	public void setAlarmContentReg(boolean alarmContentReg) {
		this.alarmContentReg = alarmContentReg;
	}

	public String getCheckerNames() {
        return checkerNames;
    }
    public void setCheckerNames(String checkerNames) {
        this.checkerNames = checkerNames;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getCodeIds() {
        return codeIds;
    }
    public void setCodeIds(String codeIds) {
        this.codeIds = codeIds;
    }
    public String getContentPattern() {
        return contentPattern;
    }
    public void setContentPattern(String contentPattern) {
        this.contentPattern = contentPattern;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public boolean isLogicMode() {
        return logicMode;
    }
    public void setLogicMode(boolean logicMode) {
        this.logicMode = logicMode;
    }
    
    public int getMiniGrade() {
        return miniGrade;
    }
    
    public void setMiniGrade(int miniGrade) {
        this.miniGrade = miniGrade;
    }
    
    public String getMoState() {
        return moState;
    }
    
    public void setMoState(String moState) {
        this.moState = moState;
    }
    public String getMoCaptions() {
        return moCaptions;
    }
    public void setMoCaptions(String moCaptions) {
        this.moCaptions = moCaptions;
    }
    public String getOwners() {
        return owners;
    }
    public void setOwners(String owners) {
        this.owners = owners;
    }
    
    public String getIncludePaths() {
        return includePaths;
    }
    public void setIncludePaths(String includePaths) {
        this.includePaths = includePaths;
    }

    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
    
    /**
     * The tests run in a fixed priority order. If any of source, code or contentPattern is
     * non-null, the result is CUSTOM_MATCHING_MODE. Otherwise, a non-null checkerNames or codeIds
     * gives LIST_MATCHING_MODE. Otherwise, logicMode false gives ADVANCE_MODE and true gives
     * NONE_ADVANCED_MODE. Example: source null, code "x" and checkerNames "a" returns 1, because
     * the custom test is checked first. Only null is tested, so a field holding an empty string
     * still counts as set.
     */
    public int getMatchingMode() {
        if(source != null || code != null || contentPattern != null) {
            return CUSTOM_MATCHING_MODE;
        } else if(checkerNames != null || codeIds != null) {
            return LIST_MATCHING_MODE;
        } else if(!logicMode) {
            return ADVANCE_MODE;
        } else {
            return NONE_ADVANCED_MODE;
        }
    }
}
