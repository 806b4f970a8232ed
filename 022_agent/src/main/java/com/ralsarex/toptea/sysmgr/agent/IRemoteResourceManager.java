package com.ralsarex.toptea.sysmgr.agent;

/**
 * 远程资源管理器.
 */
public interface IRemoteResourceManager
{
}
