/*
 * Declares management of keyword rules used to unite alarms. It covers adding, fetching, removing
 * and listing rules by id, MO id, keyword or type, and finding invalid ones. getUnitedAlarms
 * groups the alarms from the given events into a map from one AlarmInfo to a list of AlarmInfo.
 * Interval, mode, paged grid data and an AlarmManager setter complete the contract.
 */
package com.ralsarex.toptea.sysmgr.fm;

import java.util.List;
import java.util.Map;

public interface AlarmUniteManager {
    void addKeyword(UniteKeywordsInfo keyword);                  //维护策略，增加

    List getAllKeywords();                                   //得到所有的策略List
    
    
    Map<AlarmInfo, List<AlarmInfo>> getUnitedAlarms(EventInfo[] events);
      
    long getIntervalTimeInMills();
    
    UniteKeywordsInfo getKeywordById(String keywordId);              //根据id获得策略
    
    void removeKeyword(String keywordId);
    
    List getRuleByMoId(String moId);
    
    List getRuleByKeyword(String keyword);
    
    List getRuleByType(String type);
    
    int getMode();
    
    List getPageGridData(String param);
    
    List<UniteKeywordsInfo> getInvalidRules();
    
    void setAlarmManager(AlarmManager alarmManage);
}
