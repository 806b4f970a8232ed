/*
 * Stores one subscription rule: its alarm filters, its delivery settings, and the notification
 * strategies attached to it, grouped by strategy type. Receivers from the rule itself and from
 * every added strategy are merged into one set, which isInclude checks. The filter fields decide
 * the matching mode. Once all of them are set, setChecker copies them into an AlarmInfoChecker. A
 * clone copies the receiver set and the strategy lists but drops the checker, so setChecker must
 * be called again on the clone before it can filter.
 */
package com.ralsarex.toptea.sysmgr.subscribe;

import com.ralsarex.toptea.sysmgr.fm.util.AlarmInfoChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 可以动态配置的定制规则，主要用于高级模式的存储和管理
 *
 */
public class SubscribeEntity implements Cloneable{
	
	/** 定制模式：列表分别定制，但按照有交集的用户进行合并 */
	public final static int LIST_MATCHING_MODE = 0;
	/** 定制模式：自定义模式，所有策略都生效，通过策略定制接收人手机号 */
	public final static int CUSTOM_MATCHING_MODE = 1;
	/** 既不是列表定制模式，也不是高级模式，属于非法状态 */
	public final static int NONE_ADVANCED_MODE = -1;
	/** 定制模式：高级模式，所有( 包括checker 和  code ) 策略都生效 */
	public final static int ADVANCE_MODE = 2;

	private String id;
	private String userId;
	private int remindPeriod;
	private String receivers;
	private String includePaths;
	private String excludePaths;
	private String source;
	private String code;
	private String grades;
	private String contentPattern;
	private String moState;
	
	/**
	 * This hour window is passed to the checker by setChecker, together with the filter strings
	 * above.
	 */
	private int beginHour;
	private int endHour;
		
	private boolean forSelf;
	private boolean logicMode;
	private String checkerNames;
	private String codeIds;
	
	private String message;
	private String moCaptions;	
	private String remark;
	
	private String dutyOfficers;
	
	/**
	 * Both start at 0 until set.
	 */
	private int timeLimit = 0;
	private int remindTimes = 0;

	//定制的所有策略，key为type
	private Map<Integer, List<SubscribeStrategy>> strategyListMap = new HashMap<Integer, List<SubscribeStrategy>>();
	//定制的所有接收人
	private Set<String> allReceivers = new HashSet<String>();
		
	/**
	 * Null until setChecker runs, and reset to null in clone. It takes the field values at the
	 * time of that call, so later setter calls do not change it.
	 */
	private AlarmInfoChecker checker;
	
	public String getCode() {
		return code;
	}
	public void setCode(String operatorCode) {
		this.code = operatorCode;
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
	public String getIncludePaths() {
		return includePaths;
	}
	public void setIncludePaths(String paths) {
		this.includePaths = paths;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public int getBeginHour() {
		return beginHour;
	}
	public void setBeginHour(int beginHour) {
		this.beginHour = beginHour;
	}
	public int getEndHour() {
		return endHour;
	}
	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}
	public String getExcludePaths() {
		return excludePaths;
	}
	public void setExcludePaths(String excludePaths) {
		this.excludePaths = excludePaths;
	}

	
	public String getMoState() {
		return moState;
	}
	public void setMoState(String moStatus) {
		this.moState = moStatus;
	}

	
	public String getReceivers() {
		return receivers;
	}
	/**
	 * The raw string is kept as given and also split on ';' into allReceivers; for example,
	 * "u1;u2" adds u1 and u2. Existing entries stay in the set, so a second call adds to the
	 * earlier receivers rather than replacing them. An empty middle segment, as in "u1;;u2", adds
	 * an empty string.
	 */
	public void setReceivers(String receivers) {
		this.receivers = receivers;
		if ((receivers != null) && (receivers.length() > 0)){
			String[] temp = receivers.split(";");
			for (int i = 0; i < temp.length; i++){
				this.allReceivers.add(temp[i]);
			}
		
		}
	}
	
	public int getRemindPeriod() {
		return remindPeriod;
	}
	public void setRemindPeriod(int remindPeriod) {
		this.remindPeriod = remindPeriod;
	}
	public boolean isForSelf() {
		return forSelf;
	}
	public void setForSelf(boolean forSelf) {
		this.forSelf = forSelf;
	}
	public String getCheckerNames() {
		return checkerNames;
	}
	public void setCheckerNames(String alarmCodeCheckerNames) {
		this.checkerNames = alarmCodeCheckerNames;
	}
	public String getCodeIds() {
		return codeIds;
	}
	public void setCodeIds(String codeIds) {
		this.codeIds = codeIds;
	}
	public boolean isLogicMode() {
		return logicMode;
	}
	public void setLogicMode(boolean logicMode) {
		this.logicMode = logicMode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getMoCaptions() {
		return moCaptions;
	}
	public void setMoCaptions(String moCaptions) {
		this.moCaptions = moCaptions;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * 获取定制的模式,包括{ LIST_MATCHING_MODE , CUSTOM_MATCHING_MODE , ADVANCE_MODE , NONE_ADVANCED_MODE }
	 */
	public int getMatchingMode(){
		// The checks run in a fixed order and the first match wins. Any of source, code or
		// contentPattern being set gives CUSTOM, even when checkerNames or codeIds are also set.
		// logicMode decides between ADVANCE (false) and NONE (true) only when all five of these
		// fields are null.
		if ((this.source != null) ||  (this.code != null) ||  (this.contentPattern != null)){
			return SubscribeEntity.CUSTOM_MATCHING_MODE;
		} else if ((this.checkerNames!=null) ||  (this.codeIds!=null) ){
			return SubscribeEntity.LIST_MATCHING_MODE;
		} else if (this.logicMode == false) {
			return SubscribeEntity.ADVANCE_MODE;
		} else
			return SubscribeEntity.NONE_ADVANCED_MODE;
	}
	public String getDutyOfficers() {
		return dutyOfficers;
	}
	public void setDutyOfficers(String dutyOfficers) {
		this.dutyOfficers = dutyOfficers;
	}
	public int getTimeLimit() {
		return timeLimit;
	}
	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}
	public String getGrades() {
		return grades;
	}
	public void setGrades(String grades) {
		this.grades = grades;
	}
	public int getRemindTimes() {
		return remindTimes;
	}
	public void setRemindTimes(int remindTimes) {
		this.remindTimes = remindTimes;
	}	
	
	public AlarmInfoChecker getChecker() {
		return this.checker;
	}
	
	
	/**
	 * 请在设置完所有属性后，再调用setChecker，避免checker与定制的规则在属性上不一致
	 */
	public void setChecker(String[] includePaths, String[] excludePaths) {
		// The include and exclude paths come from the arguments, not from the includePaths and
		// excludePaths fields.
		checker = new AlarmInfoChecker(this.getSource(), this.getCode(),this.getContentPattern(),
			this.getCheckerNames(), this.getCodeIds(), 	0, this.getMoState(), 
			includePaths, excludePaths, null, this.getBeginHour(), this.getEndHour());
	}
	
	public void addStrategy(SubscribeStrategy strategy){
		// The strategy's type must be set, through setExpression or setType, before it is added.
		// The list it joins is chosen here, and the strategy does not move if its type changes
		// later.
		int type = strategy.getType();
		List<SubscribeStrategy> strategyList = strategyListMap.get(type);
		if (strategyList == null){			
			strategyList = new ArrayList<SubscribeStrategy>();
			strategyListMap.put(type, strategyList);
		}
		strategyList.add(strategy);
		// Links the strategy back to this rule; clones of the strategy have this link cleared.
		strategy.setRule(this);		
		String receivers = strategy.getReceivers();
		// Strategy receivers are split on ';' in the same way as in setReceivers and merged into
		// the shared set, so isInclude sees users from any strategy.
		if ((receivers != null) && (receivers.length() > 0)){
			String[] temp = receivers.split(";");
			for (int i = 0; i < temp.length; i++){
				this.allReceivers.add(temp[i]);
			}
		}
	}
	
	public Set<String> getAllReceivers(){
		// Returns the live set, so changes the caller makes also change this rule's receivers.
		return allReceivers;
	}
	
	/**
	 * 是否包含此用户
	 * @param userId
	 * @return true  false
	 */
	public boolean isInclude(String userId){
		// Exact match against the entries gathered by setReceivers and addStrategy.
		return allReceivers.contains(userId);
	}
	
	/**
	 * 根据类型获取策略，当不存在时，返回null
	 * @param type
	 */
	public List<SubscribeStrategy> getStrategyListByType(int type){
		return strategyListMap.get(type);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone is shallow, so allReceivers is copied into a set of its own. The checker
		// is dropped, and the strategy lists are rebuilt from strategy clones whose rule is null.
		SubscribeEntity rule = (SubscribeEntity)super.clone();
		rule.checker = null;
		rule.allReceivers = new HashSet<String>(this.allReceivers);
		if (this.strategyListMap != null)
		{
			Map<Integer, List<SubscribeStrategy>> newStrategyListMap = new HashMap<Integer, List<SubscribeStrategy>>();
			rule.strategyListMap = newStrategyListMap;
			List<SubscribeStrategy> newlist = null;
			List<SubscribeStrategy> list = null;
			for (Iterator<Integer> iter = this.strategyListMap.keySet().iterator(); iter.hasNext();)
			{
				// Types whose list is null are skipped, so the copy has no key for them.
				Integer type = iter.next();
				list = this.strategyListMap.get(type);
				if (list != null)
				{
					newlist = new ArrayList<SubscribeStrategy>();
					newStrategyListMap.put(type, newlist);
					// Strategies are cloned one by one, so the copy gets its own lists and objects
					// while each type keeps its order.
					for (int i = 0; i < list.size(); ++i)
						newlist.add((SubscribeStrategy)list.get(i).clone());
				}
			}
			return rule;
		}
		return rule;
	}
}
