package com.ralsarex.toptea.userview;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Only declarations live here; what each call does is up to the implementing class.
 */
public interface UserViewManager {

	/**
	 * 新建视图(包括视图，视图树)
	 * 
	 * @param authtype
	 * @param key
	 * @param label
	 * @param memo
	 * @param pid
	 * @param author
	 * @return
	 */
	public String create(String authtype, String key, String label, String memo,
			String pid, String author);

	/**
	 * 保存视图信息
	 * 
	 * @param view
	 * @return
	 */
	public View create(View view);

	/**
	 * 创建视图信息
	 * 
	 * @param viewId
	 * @param label
	 * @param memo
	 * @return
	 */
	public String saveView(String viewId, String[] label, String[] memo);
	
	/**
	 * 修改视图信息
	 * 
	 * @param view
	 */
	public void update(View view);
	
	/**
	 * 修改视图标签信息
	 * 
	 * @param viewId
	 * @param label
	 */
	public void updateViewLabel(String viewId, String label);
	
	
	

	/**
	 * 级联删除视图信息 主要是删除视图树，视图节点（包括视图，视图节点场景）
	 * 
	 * @param ids
	 * @param obj
	 */
	public void delAllByStartid(String[] ids, String obj);
	
	/**
	 * * 删除视图树
	 * 
	 * @param viewTreeId
	 */
	public void remove(String viewTreeId);
	
	/**
	 * * 删除视图树
	 * 
	 * @param viewTreeId
	 */
	public void remove(String[] viewTreeId);
	
	

	/**
	 * 查寻视图宝，返回其带视图树的结构
	 * 
	 * @param uid
	 * @return [viewtree*,map] map中为orderNumber,jigsaw的信息
	 */
	public Map addViewToMe(String[] viewPId, String uid);
	
	
	/**
	 * Takes the same filter as findViewByFilter but no start or limit.
	 */
	public int findViewByFilterCount(ViewFilter filter);
	
	
	/**
	 * start and limit page the results of the filter.
	 */
	public List findViewByFilter(ViewFilter filter,int start,int limit);
	

	/**
	 * 获取我的视图树信息
	 * 
	 * @param userid
	 * @return
	 */
	public List findViewByUserId(String userid);
	
	
	/**
	 * 获取视图信息
	 * 
	 */
	public View findViewById(String userid);
	
	/**
	 * 获取视图标签名称
	 */
	
	public String findViewLabelById(String viewid);
	
	
	/**
	 * 获取所有者信息
	 * @return
	 */
	public List getAuthors();
	
	/**
	 * 视图移动
	 * @param old
	 * @param _new
	 */
	public void moveOutView(String old,String _new);


	/**
	 * 获取我的图片列表
	 */
	public File[] getUserImgs();

	
	/** 取得web应用的绝对路径 */
	public String getImgpath();
	
	/**
	 * 生成一个id
	 * @return
	 */
	public String getNewID();
	
	
	/**
	 * 获取kpi值得集合
	 * @param moids		
	 * @return
	 */
	public String[] getKpiValues(String moids);
	
	/**
	 * The width arrives as a String, not a number.
	 */
	public String[] getKpiStatus(String moid,String width);
	
	
	/**
	 * 获取视图树
	 * @param treeid
	 * @return
	 */
	public View getViewTree(String treeid);
   
	/**
	 * starttime is an int, not a long like a millisecond time.
	 */
	public String[] getkpi(String[] kpiids,int starttime);
	
	/**
	 * 取得kpi颜色级别
	 * @param mo
	 * @param prestarttime
	 * @return
	 */
	public int getMograde(String mo,int prestarttime);

	public  String getPinYin(String names) ;
	
	/**
	 * 视图转xml
	 * @param viewid
	 * @param viewname
	 * @param userid
	 * @return
	 */
	public String turnToXmlByViewId(String viewid,String viewname,String userid);
	/**
	 * 导入视图
	 * @param xml
	 * @param ownerName
	 * @return
	 */
	public boolean importViewByXml(String xml,String ownerName);
	
	/**
	 * isfull and isLink both arrive as strings rather than booleans.
	 */
	public void updateFullScreenConfig(String userid,String isfull,String isLink);
	
	
	/**
	 * Returns an array, not a single value, for one user id.
	 */
	public String[] getFullScreenConfigByUserid(String userid);
	
   
	/**
	 * moids is one String, as in getKpiValues.
	 */
	public String getMosGradeNum(String moids);

   /**
    * 
    * @param models
    * @param colors
    * @return List 元素SvgJson
    */
	public List GetSvgJsons(String models,String colors);
	
	public List getLinksSpeed(List links);
	
		
	/**
	 * Returns a length as an int for the given string.
	 */
	public int textLen(String str);
	
	
	
}
