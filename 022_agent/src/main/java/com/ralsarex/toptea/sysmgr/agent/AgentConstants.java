package com.ralsarex.toptea.sysmgr.agent;

/**
 * Agent常量.
 */
public interface AgentConstants
{
}
