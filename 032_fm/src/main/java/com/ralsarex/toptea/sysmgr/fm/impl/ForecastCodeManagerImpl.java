/*
 * Forecast code manager that inherits AlarmCodeManagerImpl unchanged, adding no members.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

class ForecastCodeManagerImpl extends AlarmCodeManagerImpl{

}
