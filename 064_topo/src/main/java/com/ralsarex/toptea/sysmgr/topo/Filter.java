package com.ralsarex.toptea.sysmgr.topo;

/**
 * 用于搜索的定义。
 *
 */
public class Filter {

	/** Constructor */
	public Filter() {
	}


	/**
	 * userid
	 * 搜索条件：拓扑图的创建人的userid.
	 * 用空的字符串做为构造函数的默认值。
	 */
	private String userid = "";
	/** 设置拓扑图的创建人的userid. */
	public void setUserId(String userid) { this.userid = userid; }
	/** 取得拓扑图的创建人的userid. */
	public String getUserId() { return userid; }


	/**
	 * MID列表
	 * 搜索条件：该拓扑图中包含的mo.m_id数组.
	 */
	private String[] moid = null;
	/** 设置拓扑图的的 MID 列表. */
	public void setMoId(String[] moid) { this.moid = moid; }
	/** 设置拓扑图的的 MID. */
	public void setMoId(String moid) { String[] mid = {moid}; this.moid = mid; }
	/** 取得拓扑图的的 MID 列表. */
	public String[] getMoId() { return moid; }


	/**
	 * 标签
	 * 搜索条件：拓扑图的标签，空字符串表示：使用"模糊搜索"
	 * 用空的字符串做为构造函数的默认值。
	 */
	private String label = "";
	/** 设置拓扑图的标签. */
	public void setLable(String label) { this.label = label; }
	/** 取得拓扑图的标签. */
	public String getLable() { return label; }


	/**
	 * 是否为默认的拓扑图。-1表示：模糊搜索
	 * 用-1做为构造函数的默认值。
	 */
	private int isdefault = -1;
	/** 拓扑图是否为默认的。(0 表示：否； 1 表示：是) */
	public void setIsDefault(int isdefault) { this.isdefault = isdefault; }
	/** 拓扑图是否为默认的。(0 表示：否； 1 表示：是) */
	public int getIsDefault() { return isdefault; }


	/**
	 * 是否为共享的拓扑图。-1表示：模糊搜索
	 * 用-1做为构造函数的默认值。
	 */
	private int isshare = -1;
	/** 拓扑图是否为共享的。(0 表示：否； 1 表示：是) */
	public void setIsShare(int isshare) { this.isshare = isshare; }
	/** 拓扑图是否为共享的。(0 表示：否； 1 表示：是) */
	public int getIsShare() { return isshare; }


	/**
	 * 拓扑图创建的起始时间。0表示：模糊搜索
	 * 用0做为构造函数的默认值。
	 */
	private long cstime = 0;
	/** 设置拓扑图创建的起始时间。该时间是从1970年1月1日到现在的毫秒数。用其与拓扑图的 CreateTime进行比较。0表示：模糊搜索*/
	public void setCreateStartTime(long cstime) { this.cstime = cstime; }
	/** 拓扑图创建的起始时间。该时间是从1970年1月1日到现在的毫秒数。用其与拓扑图的 CreateTime进行比较。0表示：模糊搜索*/
	public long getCreateStartTime() { return cstime; }


	/**
	 * 拓扑图创建的结束时间。0表示：模糊搜索
	 * 用0做为构造函数的默认值。
	 */
	private long cetime = 0;
	/** 拓扑图创建的结束时间。该时间是从1970年1月1日到现在的毫秒数。用其与拓扑图的 CreateTime进行比较。0表示：模糊搜索*/
	public void setCreateEndTime(long cetime) { this.cetime = cetime; }
	/** 拓扑图创建的结束时间。该时间是从1970年1月1日到现在的毫秒数。用其与拓扑图的 CreateTime进行比较。0表示：模糊搜索*/
	public long getCreateEndTime() { return cetime; }


	/**
	 * 当前登录用户的 userid.
	 * 用空的字符串做为构造函数的默认值。
	 */
	private String loginuserid = "";
	/** 设置加载时,当前登录用户的 userid */
	public void setLoginUserId(String userid) { this.loginuserid = userid; }
	/** 加载时,当前登录用户的 userid */
	public String getLoginUserId() { return loginuserid; }


}
