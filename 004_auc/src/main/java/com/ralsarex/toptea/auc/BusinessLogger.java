/*
 * Declares how business log entries are recorded as LogInfo objects, from loose fields or a built
 * entry, queried by a LogFilter with or without start and count paging, and updated.
 */
package com.ralsarex.toptea.auc;

import java.util.List;

public interface BusinessLogger {
    LogInfo log(final String logType, final String userId, final String doWhat);
    
    LogInfo log(final String logType, final String userId, final String objectId, final String doWhat);
    
    LogInfo log(final String logType, final String userId, final String objectId, final String doWhat, final String opType, final int result);
    
    LogInfo log(final LogInfo logInfo);
    
    List fetchLogByFilter(final LogFilter filter);
    
    List fetchLogByFilter(final LogFilter filter, final int start, final int count);
    
    void updateLog(final LogInfo logInfo);
}
