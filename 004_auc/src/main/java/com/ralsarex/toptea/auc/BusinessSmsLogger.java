/*
 * Declares queries over SMS log records selected by an SmsLogFilter, optionally paged.
 */
package com.ralsarex.toptea.auc;

import java.util.List;

public interface BusinessSmsLogger {
    List fetchSmsLogByFilter(final SmsLogFilter filter, final int start, final int count);
    
    List fetchSmsLogByFilter(final SmsLogFilter filter);
}
