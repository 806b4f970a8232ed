/*
 * Holds the fields of one topology chart record: ids, creator, creation time in epoch
 * milliseconds, label, file name, member mo ids, share and default flags, raw queried data, VML
 * markup, background settings, and object and line lists. Every setter stores its value as given,
 * except setMoList, which normalizes the comma-separated id list. getMo splits that list on
 * commas: "1,2," gives {"1","2"} because String.split drops trailing empty strings, while an empty
 * list gives one empty string, not an empty array. The TOPO_ and BG_ constants name the codes the
 * int fields hold.
 */
package com.ralsarex.toptea.sysmgr.topo;

/**
 * 拓扑图的数据类。
 */
public class ToPo {
    /**
	 * 记录id号(ID)
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String id = "";
	/** 设置记录id号(ID) */
	public void setID(String id) { this.id = id; }
	/** 取得记录id号(ID) */
	public String getID() { return id; }


	/**
	 * 记录id号(PID)
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String pid = "";
	/** 设置记录id号(PID) */
	public void setPID(String pid) { this.pid = pid; }
	/** 取得记录id号(PID) */
	public String getPID() { return pid; }


	/**
	 * 该拓扑图的创建人的userid
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String userid = "";
	/** 设置该拓扑图的创建人的userid */
	public void setUserId(String userid) { this.userid = userid; }
	/** 取得该拓扑图的创建人的userid */
	public String getUserId() { return userid; }


	/**
	 * 该拓扑图的创建时间
	 * 用0作为构造函数的默认值。
	 */
	private long ctime = 0;
	/** 设置该拓扑图的创建时间.该值为从1970年1月1日到当前的毫秒数 */
	public void setCreateTime(long time) { this.ctime = time; }
	/** 取得该拓扑图的创建时间.该值为从1970年1月1日到当前的毫秒数 */
	public long getCreateTime() { return ctime; }


	/**
	 * 该拓扑图的标签
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String lable = "";
	/** 设置该拓扑图的标签 */
	public void setLable(String lable) { this.lable = lable; }
	/** 取得该拓扑图的标签 */
	public String getLable() { return lable; }


	/**
	 * 该拓扑图的文件名称
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String filename = "";
	/** 设置该拓扑图的文件名称 */
	public void setFileName(String filename) { this.filename = filename; }
	/** 取得该拓扑图的文件名称 */
	public String getFileName() { return filename; }


	/**
	 * 该拓扑图包含的mo.m_id数组，用","分隔.
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String molist = "";
	/** 设置该拓扑图包含的mo.m_id数组 */
	public void setMoList(String list) {
		// null and the empty string both become "", so this setter never leaves molist null.
		if (list == null) {
			this.molist = ""; return;
		}
		if (list.equals("")) {
			this.molist = ""; return;
		}

		// Only one leading comma is removed: ",1,2" becomes "1,2", but ",,1" keeps ",1", and a
		// lone "," becomes "".
		if (list.substring(0, 1).equals(",")) {
			list = list.substring(1, list.length());
		}

		// Trailing commas are kept here and are dropped only later, by the split in getMo.
		this.molist = list;
	}
	/** 取得该拓扑图包含的mo.m_id数组，用","分隔 */
	public String getMoList() { return molist; }
	/** 取得该拓扑图包含的mo.m_id数组（String[]） */
	public String[] getMo() { return molist.split(","); }


	/**
	 * 是否为共享的拓扑图，0：否；1：是.
	 * 用0作为构造函数的默认值。
	 */
	private int isshare = 0;
	/** 是否为共享的拓扑图，0：否；1：是 */
	public void setIsShare(int isshare) { this.isshare = isshare; }
	/** 是否为共享的拓扑图，0：否；1：是 */
	public int getIsShare() { return isshare; }
	/** 设置共享与否状态 */
	public static final int TOPO_SHARE = 1;
	/** 设置共享与否状态 */
	public static final int TOPO_NO_SHARE = 0;


	/**
	 * 是否为默认的拓扑图，0：否；1：是.
	 * 用0作为构造函数的默认值。
	 */
	private int isdefault = 0;
	/** 是否为默认的拓扑图，0：否；1：是 */
	public void setIsDefault(int isdefault) { this.isdefault = isdefault; }
	/** 是否为默认的拓扑图，0：否；1：是 */
	public int getIsDefault() { return isdefault; }
	/** 设置是否为默认拓扑图的状态 */
	public static final int TOPO_DEFAULT = 1;
	/** 设置是否为默认拓扑图的状态 */
	public static final int TOPO_NO_DEFAULT = 0;



	/**
	 * 查询出来的原始数据moid
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String moid = "";
	/** 查询出来的原始数据moid */
	public void setMoId(String moid) { this.moid = moid; }
	/** 查询出来的原始数据moid */
	public String getMoId() { return moid; }


	/**
	 * 查询出来的原始数据moxml
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String moxml = "";
	/** 查询出来的原始数据moxml */
	public void setMoXML(String moxml) { this.moxml = moxml; }
	/** 查询出来的原始数据moxml */
	public String getMoXML() { return moxml; }


	/**
	 * 查询出来的原始数据xml
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String othvml = "";
	/** 查询出来的原始数据xml */
	public void setOthVML(String othvml) { this.othvml = othvml; }
	/** 查询出来的原始数据xml */
	public String getOthVML() { return othvml; }


	/**
	 * VML拓扑图
	 * 该字符串不含标签
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String vml = "";
	/** VML拓扑图(该字符串不含<html><head></head><body></body></html>标签) */
	public void setVML(String vml) { this.vml = vml; }
	/** VML拓扑图(该字符串不含标签) */
	public String getVML() { return vml; }


	/**
	 * 背景图的类型
	 * 1：标准TopTea背景图片 2：用户个性化背景图片
	 * 用1作为构造函数的默认值。
	 */
	private int backgroundtype = 1;
	/** 背景图的类型 1：标准TopTea背景图片 2：用户个性化背景图片 */
	public void setBackGroundType(int type) { this.backgroundtype = type; }
	/** 背景图的类型 1：标准TopTea背景图片 2：用户个性化背景图片 */
	public int getBackGroundType() { return backgroundtype; }
	/** 背景图的类型，1：标准TopTea背景图片*/
    public static final int BG_BZ = 1;
    /** 背景图的类型，2：用户个性化背景图片*/
    public static final int BG_PP = 2;
    /** 背景图的类型，0:无背景*/
    public static final int BG_NO = 0;


	/**
	 * 背景图的路径
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String bgurl = "";
	/** 背景图的路径 */
	public void setBackGroundURL(String url) { this.bgurl = url; }
	/** 背景图的路径 */
	public String getBackGroundURL() { return bgurl; }


	/**
	 * 多边型List
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String objectlist = "";
	/** 多边型List */
	public void setObjectList(String arr) { this.objectlist = arr; }
	/** 多边型List */
	public String getObjectList() { return objectlist; }


	/**
	 * 线List
	 * 用空的字符串作为构造函数的默认值。
	 */
	private String linelist = "";
	/** 线List */
	public void setLineList(String arr) { this.linelist = arr; }
	/** 线List */
	public String getLineList() { return linelist; }


}
