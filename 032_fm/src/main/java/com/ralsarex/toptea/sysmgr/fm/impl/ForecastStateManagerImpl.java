/*
 * Forecast state manager that inherits AlarmStateManagerImpl unchanged, adding no members.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

class ForecastStateManagerImpl extends AlarmStateManagerImpl {

}
