package com.ralsarex.toptea.sysmgr.subscribe.impl;

/*************************************************************************
 * 描述： 预告订阅业务实现类
 **************************************************************************/
class ForecastSubscribeManagerImpl extends SubscribeManagerImpl {

}
