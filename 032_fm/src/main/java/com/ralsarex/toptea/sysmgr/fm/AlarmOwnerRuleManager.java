/*
 * Declares the operations of an alarm-owner rule store: adding, modifying, deleting and looking up
 * rules by id, listing the MO paths and operators the rules cover, resolving the owners of a given
 * alarm as a string array, and converting Chinese characters to a byte string.
 */
package com.ralsarex.toptea.sysmgr.fm;

import java.util.List;

public interface AlarmOwnerRuleManager {
    void addRule(AlarmOwnerRuleEntity rule);                  //维护策略，增加
    void modifyRule(AlarmOwnerRuleEntity rule);               //维护策略，修改
    void deleteRule(String ruleId);                           //维护策略，删除
    
    List getAllRules();                                   //得到所有的策略List
    
    String getRulesPathList();                           //获得所有策略中的MO路径列表
    String getRulesUserList();                           //获得所有策略中的操作员的列表
    
    AlarmOwnerRuleEntity getRuleById(String ruleId);          //根据id获得策略
    
    String[] getAlarmOwner(AlarmInfo alarm);
    
    //增加中文字符转换为字节字符
    String ChineseToBytesString(String str);
}
