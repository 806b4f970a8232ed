/*
 * Keeps rules that map alarms to responsible owners, stored through Hibernate and grouped by user
 * ID in an in-memory cache. The add, modify and delete methods write to the database first, then
 * write a business log entry, then update the cache. getAlarmOwner and the list methods re-read
 * every rule from the database on each call. getAlarmOwner tests an alarm against the rules in
 * query order and returns the owners of the first rule whose content filter and AlarmInfoChecker
 * both pass. A rule's include paths are a ";"-separated list of MO IDs, which configManager
 * resolves to dot paths.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmOwnerRuleEntity;
import com.ralsarex.toptea.sysmgr.fm.AlarmOwnerRuleManager;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmInfoChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.hibernate.Hibernate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class AlarmOwnerRuleManagerImpl extends HibernateDaoSupport implements AlarmOwnerRuleManager{
	
	private Log logger = LogFactory.getLog(this.getClass());
	
	public static final String PATH_ROOT = "-1";
	
	/**
	 * Cache from user ID to a list of that user's rules; it is filled by init and kept in step by
	 * the add, modify and delete methods.
	 */
	private Map allRules = new HashMap();
	private BusinessLogger businessLogger ;
	private ConfigManager configManager;
	private AlarmCodeManager alarmCodeManager;

	/**
	 * spring注入configManager
	 * @param _configManager
	 */
	public void setConfigManager(ConfigManager _configManager)
	{
		this.configManager = _configManager ;
	}
	
	/**
	 * @param alarmCodeManager the alarmCodeManager to set
	 */
	public void setAlarmCodeManager(AlarmCodeManager alarmCodeManager) {
		this.alarmCodeManager = alarmCodeManager;
	}

	/**
	 * 初始化方法
	 *
	 */
	public void init()
	{
		logger.debug("Loading all subscribes...");
		// Must run after configManager and the Hibernate session factory are injected, since the
		// load goes through the Hibernate template.
		this.loadAllRules();
		logger.debug("Adding listener...");
	}
	
	/**
	 * 加载所有数据
	 *
	 */
	private void loadAllRules()
	{
        List allAlarmOwnerRuleList = Collections.EMPTY_LIST;
        try{
        	allAlarmOwnerRuleList = this.getHibernateTemplate().find("from "+AlarmOwnerRuleEntity.class.getName());
        }catch(DataAccessException e){
            // On failure the list stays empty, so the cache starts empty and no exception leaves
            // init.
            logger.error("Cant load all data of " + AlarmOwnerRuleEntity.class.getName() , e);
        }
        
        Iterator iter = allAlarmOwnerRuleList.iterator();
        
        while(iter.hasNext())
        {
        	AlarmOwnerRuleEntity subscribe = (AlarmOwnerRuleEntity)iter.next();
        	this.insertCache(subscribe);
        }
        
	}
	
	/**
	 * 将订阅规则插入到缓存
	 * @param alarmOwnerRule
	 */
	private void insertCache(AlarmOwnerRuleEntity alarmOwnerRule)
	{
		String operator = alarmOwnerRule.getUserId();
		// Groups rules by userId; a null userId is a valid HashMap key, so such rules share one
		// list.
		if(allRules.containsKey(operator))
		{
			List currentSubscibes = (List)allRules.get(operator);
			if(currentSubscibes != null)
				currentSubscibes.add(alarmOwnerRule);
		}
		else
		{
			List currentSubscibes = new ArrayList();
			currentSubscibes.add(alarmOwnerRule);
			allRules.put(operator,currentSubscibes);
		}

	}
	
	/**
	 * spring注入businessLogger
	 * @param businessLogger
	 */
	public void setBusinessLogger(BusinessLogger businessLogger)
	{
		this.businessLogger = businessLogger;
	}

	
	public void addRule(AlarmOwnerRuleEntity rule) {
		// The rule is saved first so that its ID is set before it is logged and cached.
		this.getHibernateTemplate().save(rule);
		// 记日志
		this.businessLogger.log("alarownerrule", rule.getId(), "新增一条订阅规则ID为:"
				+ rule.getId() + ",包括对象路径：" + rule.getIncludePaths()
				+ ",操作人：" + rule.getUserId());
		//将订阅的数据添加到缓存
		this.insertCache(rule);
	}

	/**
	 * 根据订阅ID删除规则
	 */
	public void deleteRule(String id) {
		// The rule is loaded before the delete so that its paths, user and owners can still be
		// written to the business log.
		AlarmOwnerRuleEntity subscribe = this.getRuleById(id);
		this.getHibernateTemplate().delete(
				"from " + AlarmOwnerRuleEntity.class.getName()
						+ " as subscribe where subscribe.id = ?", id,
				Hibernate.STRING);
		//记日志
		this.businessLogger.log("subscribe", id, "删除订阅规则,包含路径为"
				+ subscribe.getIncludePaths() + ",操作人：" + subscribe.getUserId()
				+ ",责任人为" + subscribe.getOwners());
		//从缓存里删除数据
		this.removeCache(id);
	}
	
	/**
	 * 从缓存里删除数据
	 */
	private void removeCache(String id)
	{
		// Searches every user's list, because only the ID is known and not the owner; at most one
		// match is removed from each list.
		for(Iterator iter = allRules.values().iterator();iter.hasNext();)
		{
			List subscribes = (List)iter.next();
			for(Iterator it = subscribes.iterator();it.hasNext();)
			{
				AlarmOwnerRuleEntity subscribe = (AlarmOwnerRuleEntity)it.next();
				if(id.equals(subscribe.getId()))
				{
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * 修改订阅信息
	 */
	public void modifyRule(AlarmOwnerRuleEntity rule) {
		this.getHibernateTemplate().saveOrUpdate(rule);
		//记日志
		this.businessLogger.log("AlarmOwnerRuleEntity",rule.getId(),"修改订阅规则,操作人："+rule.getUserId());
		//更新缓存里的数据
		this.updateCache(rule);
	}
	
	/**
	 * 更新缓存
	 * @param rule
	 */
	private void updateCache(AlarmOwnerRuleEntity rule)
	{
		boolean flag = false;
		// Removes the cached copy with the same ID and re-inserts the new rule under its current
		// userId, so a rule whose user changed moves to the right list. When no cached copy is
		// found, flag stays false and the rule is not added.
		for(Iterator iter = allRules.keySet().iterator();iter.hasNext();)
		{
			String userId = (String)iter.next();
			List subscribes = (List)allRules.get(userId);
			for(Iterator it = subscribes.iterator();it.hasNext();)
			{
				AlarmOwnerRuleEntity current = (AlarmOwnerRuleEntity)it.next();
				if(rule.getId().equals(current.getId()))
				{
					it.remove();
					flag = true;
					break;
				}
			}
			if(flag)
			{	//将订阅的数据添加到缓存
				insertCache(rule);
				break;
			}
		}
	}

	/**
	 * 获得告警匹配的第一条规则的责任人
	 */
	public String[] getAlarmOwner(AlarmInfo info) {
		List ruleList = this.getAllRules();
		
		for(Iterator iter = ruleList.iterator();iter.hasNext();)
		{
			AlarmOwnerRuleEntity subscribe = (AlarmOwnerRuleEntity)iter.next();
			
			// Rules are tried in the order the query returns them; the first rule whose content
			// and checker both pass decides the owners.
			if(this.validateContent(subscribe.getAlarmContent(),info.getContent(),subscribe.isAlarmContentReg()))
			{	
				StringBuffer paths = new StringBuffer();
				
				if(subscribe.getIncludePaths() != null && !"".equals(subscribe.getIncludePaths()))
				{
					String[] moIds = subscribe.getIncludePaths().split(";");
					for(int i = 0; i < moIds.length; i ++) {
						// A "-1" entry clears any paths gathered so far and stops the scan.
						if("-1".equals(moIds[i])) {
							paths = new StringBuffer();
							break;
						} else {
							if(configManager.findMoById(moIds[i]) != null) {
								paths.append(configManager.findMoById(moIds[i]).getDotPath());
							} else {
								paths.append(moIds[i]);
							}
							if(i != moIds.length-1) {
								paths.append(";");
							}
						}
					}
				}
				
                AlarmInfoChecker checker = new AlarmInfoChecker(
        				subscribe.getSource(),
        				subscribe.getCode(),
        				subscribe.getContentPattern(),
        				subscribe.getCheckerNames(),
        				subscribe.getCodeIds(),
        				subscribe.getMiniGrade(),
        				subscribe.getMoState(),
        				this._getPathsByMoIds(subscribe.getIncludePaths()),
        				null,
        				null,
        				0,
        				0
                		);
                checker.setLogicMode(subscribe.isLogicMode());
                checker.setCodeManager(alarmCodeManager);
                
                MoInfo moInfo = configManager.findMoById(info.getMoId());
                
				// An alarm whose MO is unknown to configManager never matches, so that rule is
				// skipped.
				if(moInfo != null && checker.pass(info,moInfo))
				{	//进行路径的匹配
					// Owners are stored as a ";"-separated string; for example, "u1;u2" gives
					// ["u1","u2"].
					return subscribe.getOwners().split(";");
				}
			}
		}
		
		logger.debug("Validate failed...");
		// Null, not an empty array, means no rule matched.
		return null;
	}
	
	/**
	 * 根据moId获得操作路径
	 * @param moId
	 * @return
	 */
	private String _getPathByMoId(String moId) {
		// Empty or null IDs return null, so _getPathsByMoIds drops them.
		if(moId == null || moId.length() == 0) {
			return null;
		}
		if("-1".equals(moId)) {
			return AlarmOwnerRuleManagerImpl.PATH_ROOT;
		}
		MoInfo mo = this.configManager.findMoById(moId);
		// Falls back to the raw ID when the MO can't be found, so that entry stays in the path
		// list.
		return mo != null ? mo.getDotPath() : moId;
	}

	/**
	 * 根据moId数组获得多条分割路径
	 * @param moIdStr
	 * @return
	 */
	private String[] _getPathsByMoIds(String moIdStr) 
	{
		if(moIdStr == null || moIdStr.length() == 0) 
			return null;
		
		// Example: "5;7;5", where both 5 and 7 resolve to "a.b", gives the single path "a.b".
		// Entries from split that are empty, as in "5;;7", resolve to null and are skipped.
		String[] moIds = moIdStr.split(";");
		//使用一个Set是为了避免出现相同的路径
		
		Set<String> set = new HashSet<String>();
		
		String path = null;
		
		for(int i = 0; i < moIds.length; i ++) 
		{
			path = this._getPathByMoId(moIds[i]);
			if(path != null && path.length() > 0) {
				set.add(path);
			}
		}
		
		// Returns null rather than an empty array when nothing resolves.
		if(set.size() == 0) {
			return null;
		}		
		
		String[] moPaths = new String[set.size()];
		set.toArray(moPaths);
		
		return moPaths;
	}
	
	/**
	 * 告警内容过滤
	 * @param ruleContent
	 * @param alarmContent
	 * @param isRegExpr
	 * @return
	 */
	private boolean validateContent(String ruleContent,String alarmContent,boolean isRegExpr)
	{
		if(ruleContent == null)
			return true;
		if(alarmContent == null)
			return false;
		if(!isRegExpr)
		{
			// Plain mode is a substring test; for example, rule "disk" matches content "disk
			// full".
			if(alarmContent.indexOf(ruleContent)> -1)
				return true;
			else
				return false;
		}
		else
		{	//创建正则表达式子
			// Regex mode uses matches(), which needs the whole content to match, so "disk" fails
			// against "disk full" where ".*disk.*" passes. A bad pattern throws
			// PatternSyntaxException to the caller.
			Pattern pattern = Pattern.compile(ruleContent); 
			Matcher matcher = pattern.matcher(alarmContent);
			if (matcher.matches())
				return true;
			else
				return false;
		}
	}

	
	public List getAllRules() {
		// Reads the database on each call rather than the cache; returns an empty list when the
		// query fails.
		List subscribes = Collections.EMPTY_LIST;
		try{
			subscribes = this.getHibernateTemplate().find("from "+AlarmOwnerRuleEntity.class.getName());
		}catch(DataAccessException e){
	        logger.error("Cant load all data of " + AlarmOwnerRuleEntity.class.getName() , e);
	    }
		return subscribes;
	}
	
	public AlarmOwnerRuleEntity getRuleById(String id) {
		// Uses Hibernate load, which expects the row to exist.
		return (AlarmOwnerRuleEntity)this.getHibernateTemplate().load(AlarmOwnerRuleEntity.class,id);
	}
	
	public String getRulesPathList() {
		StringBuffer paths = new StringBuffer();
		// Collects raw MO IDs, not dot paths, from all rules; the HashSet removes duplicates but
		// gives no order. For example, "a;b" and "b;c" give "a", "b" and "c", joined by ";" in any
		// order.
		Set uniqueset = new HashSet(); 
		for(Iterator it = this.getAllRules().iterator(); it.hasNext();) {
			AlarmOwnerRuleEntity current = (AlarmOwnerRuleEntity) it.next();
			// 将当前alarmOwnerRule中的IncludePaths 封装到一个Set中
			if(current.getIncludePaths() == null || "".equals(current.getIncludePaths())) {
				continue;
			} else {
				String[] pathlist = current.getIncludePaths().split(";");
				for(int i = 0; i < pathlist.length; i ++) {
					uniqueset.add(pathlist[i]);
				}
			}
		}
		// 遍历Set中的IncludePaths
		for(Iterator iter = uniqueset.iterator(); iter.hasNext();) {
			String path = (String)iter.next();
			paths.append(path);
			// Adds a separator only between entries, so the result has no trailing ";" and is ""
			// when no rule has paths.
			if(iter.hasNext()) {
				paths.append(";");
			}
		}
		return paths.toString();
	}
	
	public String getRulesUserList() {
		StringBuffer users = new StringBuffer();
		// Same union-and-join as getRulesPathList, over the owners field.
		Set uniqueset = new HashSet(); 
		for(Iterator it = this.getAllRules().iterator(); it.hasNext();) {
			AlarmOwnerRuleEntity current = (AlarmOwnerRuleEntity) it.next();
			// 将当前alarmOwnerRule中的Owners 封装到一个Set中
			if(current.getOwners() == null || "".equals(current.getOwners())) {
				continue;
			} else {
				String[] userlist = current.getOwners().split(";");
				for(int i = 0; i < userlist.length; i ++) {
					uniqueset.add(userlist[i]);
				}
			}
		}
		// 遍历Set中的Owners
		for(Iterator iter = uniqueset.iterator(); iter.hasNext();) {
			String userid = (String)iter.next();
			users.append(userid);
			if(iter.hasNext()) {
				users.append(";");
			}
		}
		return users.toString();
	}
	
	   public  String  ChineseToBytesString(String chineseStr) {  

	      // Uses the platform default charset, so the result depends on the JVM.
	      byte b[] = chineseStr.getBytes();
	      StringBuffer result = new StringBuffer();
	      for (int i = 0; i < b.length; i++) {
	         // Each signed byte value is followed by ";", so every result ends with a trailing
	         // ";".
	         result.append(b[i]).append(";");
	      }
	      return result.toString();
	   }
	
}
