package com.ralsarex.toptea.sysmgr.agent.entity;

import java.io.Serializable;

/**
 * Gateway的入口IP信息, 由Gateway注册时给出.
 */
public class IpAddressInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
}
