/*
 * Forecast unite manager that inherits AlarmUniteManagerImpl unchanged, adding no members.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

class ForecastUniteManagerImpl extends AlarmUniteManagerImpl{

}
