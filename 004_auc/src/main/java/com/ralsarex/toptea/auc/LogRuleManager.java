/*
 * Declares how log rules are added, updated, deleted and found, how LogInfo entries are fetched
 * for a rule, and two isAccord checks of a LogInfo, one against a given rule and one returning
 * rules.
 */
package com.ralsarex.toptea.auc;

import java.util.List;

public interface LogRuleManager
{
    void addLogRule(final LogRule rule);
    
    void updateLogRule(final LogRule rule);
    
    void deleteLogRule(final String[] ruleIds);
    
    List findAllLogRule();
    
    LogRule findLogRuleById(final String ruleId);
    
    LogInfo[] findLogs(final LogRule rule);
    
    boolean isAccord(final LogInfo logInfo, final LogRule rule);
    
    LogRule[] isAccord(final LogInfo logInfo);
}
