/*
 * Package-private subclass of AlarmManagerImpl that adds no members and inherits all of its
 * behaviour.
 */
package com.ralsarex.toptea.sysmgr.fm;

class ForecastManagerImpl extends AlarmManagerImpl {

}
