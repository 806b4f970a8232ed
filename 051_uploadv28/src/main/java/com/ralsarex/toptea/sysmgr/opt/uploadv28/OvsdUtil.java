/*
 * Static helpers that read reference data over plain JDBC and map system names to two-digit codes.
 * getConnection loads the driver class and opens a connection. queryCIInfo builds a map from each
 * search code to six text attributes, taken from configuration rows not marked deleted.
 * querySysname builds a map from each enabled category code to its name and parent code. Both
 * query methods log failures and return whatever was read so far instead of throwing. getSysCode
 * needs no database; it looks names up in the fixed table.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Description:   新监控工具类
 *
 */
public class OvsdUtil {
	private static Log logger = LogFactory.getLog(OvsdUtil.class);
	
	/**
	 * Keys are "level|name" because the same code repeats across levels, e.g. "01" at both level 1
	 * and level 2. For example, "2|融合计费" maps to "10". The bare key "其他" is the fallback that
	 * getSysCode uses.
	 */
	private static Map sysnameMap = new HashMap();
	static{
		sysnameMap.put("1|BOSS系统","01");
		sysnameMap.put("1|容灾系统","02");
		sysnameMap.put("1|经营分析系统","03");
		sysnameMap.put("1|运营管理系统","04");
		sysnameMap.put("1|其他","99");
		sysnameMap.put("2|营销管理","01");
		sysnameMap.put("2|渠道管理","02");
		sysnameMap.put("2|客户服务","03");
		sysnameMap.put("2|产品管理","04");
		sysnameMap.put("2|客户管理","05");
		sysnameMap.put("2|订单管理","06");
		sysnameMap.put("2|服务开通","07");
		sysnameMap.put("2|资源管理","08");
		sysnameMap.put("2|综合采集","09");
		sysnameMap.put("2|融合计费","10");
		sysnameMap.put("2|综合帐务","11");
		sysnameMap.put("2|综合结算","12");
		sysnameMap.put("2|合作伙伴管理","13");
		sysnameMap.put("2|系统管理","14");
		sysnameMap.put("2|统计报表","15");
		sysnameMap.put("2|一级BOSS","16");
		sysnameMap.put("2|客服管理","17");
		sysnameMap.put("2|其他","99");
		sysnameMap.put("其他","99");
	}

	
	/**
	 * Class.forName loads the driver before DriverManager is asked for a connection. A missing
	 * driver class raises ClassNotFoundException. The caller owns the connection and must close
	 * it.
	 */
	public static Connection getConnection(String driver, String url, String userName, String passWord) throws SQLException,
			ClassNotFoundException {
		Connection conn = null;
		Class.forName(driver);
		conn = DriverManager.getConnection(url, userName, passWord);
		return conn;
	}
	
	/**
	 * 取监控表的CI信息
	 * @param driver
	 * @param url
	 * @param userName
	 * @param password
	 * @return Map<String,Map<String,String>>  Map<SEARCHCODE,Map<属性名,属性值>>
	 */
	public static Map queryCIInfo(String driver, String url, String userName, String password){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		// Because errors are caught below, a failed connection or query yields an empty map, or a
		// partial one if the failure comes mid-read.
		Map ovsdCIInfo = new HashMap(100);
		try {
			conn = OvsdUtil.getConnection(driver, url, userName, password);
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT SEARCHCODE,NAME,MANUFACTURE,MODELCODE,SYSNAME,VERSION,PATCHVER FROM ITSM_CONFIGURATION_VIEW WHERE DELSTATUS != '已删除'");

			Map attr;
			while(rs.next()){
				attr = new HashMap(10);
				// Null columns become "", so each attribute value read from a row is a non-null
				// string.
				attr.put("NAME",rs.getString(2)!=null?rs.getString(2):"");
				attr.put("MANUFACTURE",rs.getString(3)!=null?rs.getString(3):"");
				attr.put("MODELCODE",rs.getString(4)!=null?rs.getString(4):"");
				attr.put("SYSNAME",rs.getString(5)!=null?rs.getString(5):"");
				attr.put("VERSION",rs.getString(6)!=null?rs.getString(6):"");
				attr.put("PATCHVER",rs.getString(7)!=null?rs.getString(7):"");
				// Rows are keyed by SEARCHCODE, so for a repeated search code the later row
				// replaces the earlier one.
				ovsdCIInfo.put(rs.getString(1), attr);
			}
		} catch (SQLException sqlex) {
			logger.error("OVSD:取CI信息失败",sqlex);
		} catch (Exception ex) {
			logger.error("OVSD:取CI信息失败",ex);
		} finally {
			// Runs in finally, so all three resources are handed to closeResource after success or
			// failure, even when some were never opened and are still null.
			BeanUtil.closeResource(rs, stmt, conn);
		}
		return ovsdCIInfo;
	}

	/**
	 * 取所属系统信息
	 * @return Map<编码,String[]{名称,上级编码}>
	 */
	public static Map querySysname(String driver, String url, String userName, String password){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Map ovsdSysname = new HashMap(100);
		
		try {
        	conn = OvsdUtil.getConnection(driver, url, userName, password);
        	stmt = conn.createStatement();

       	    // The query joins the code text to the code rows. It keeps codes not disabled, text
       	    // with language id 2052, and codes whose subtype is the entity named 'Incident
       	    // Category'. It returns the code, name and parent code in that column order.
       	    rs = stmt.executeQuery(" SELECT T1.rcd_oid AS oid, T2.rct_name AS oname, " +
       			" T1.rcd_rcd_oid AS p_oid  FROM rep_codes_text T2,rep_codes T1 " +
       			" WHERE (t1.rcd_codedisabled = 0) and (T2.rct_lng_oid = 2052) " +
       			" AND (T2.rct_rcd_oid = T1.rcd_oid) " +
       			" AND (T1.rcd_subtype = (select ent_oid from ifc_entities t where ent_name='Incident Category'))");
			String[] attr = null;
			while(rs.next()){
				// A new array per row is needed because the map keeps a reference to it, and
				// reusing one array would leave every entry holding the last row.
				attr = new String[2];
				attr[0] = rs.getString(2);
				attr[1] = rs.getString(3);
				ovsdSysname.put(rs.getString(1), attr);
			}
		} catch (SQLException sqlex) {
			logger.error("OVSD:取所属系统失败",sqlex);
		} catch (Exception ex) {
			logger.error("OVSD:取所属系统失败",ex);
		} finally {
			BeanUtil.closeResource(rs, stmt, conn);
		}
		return ovsdSysname;
	}
	
	/**
	 * 根据名称和层次取所属系统的编码，一级为1，二级为2；找不到时取"其他"的编码
	 * @param sysname
	 * @param level
	 * @return
	 */
	public static String getSysCode(String sysname,int level){
		// Built the same way as the static keys. For example, getSysCode("客户服务",2) looks up
		// "2|客户服务" and returns "03". An unknown name, a null name or a level other than 1 or 2
		// falls through to "其他" and returns "99".
		String key = String.valueOf(level)+"|"+sysname;
		if(sysnameMap.get(key)!=null){
			return (String)sysnameMap.get(key);
		}else{
			return (String)sysnameMap.get("其他");
		}
	}
}
