/*
 * Forecast define manager that inherits AlarmDefineManagerImpl unchanged, adding no members.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

class ForecastDefineManagerImpl extends AlarmDefineManagerImpl{

}
