package com.ralsarex.toptea.sysmgr.ovsd;

import com.ralsarex.toptea.util.BeanUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OvsdInteraction {
	private Log logger = LogFactory.getLog(this.getClass());

	public String server;

	public String username;

	public String ovsduser;

	public String hostid;

	private DataSource source;

	public static String OVSD_HOST_IP = "";

	public static int OVSD_WEB_PORT = 80;

	/**
	 * 设置OVSD数据库表所属的用户
	 * 
	 * @param ovsduser
	 */
	public void setOvsduser(String ovsduser) {
		this.ovsduser = ovsduser;
	}

	public String getOvsduser() {
		return ovsduser;
	}

	public String getServer() {
		return this.server;
	}

	public String getUsername() {
		return this.username;
	}

	/**
	 * Also sets the static OVSD_HOST_IP, which is shared by every instance.
	 */
	public void setServer(String server) {
		this.server = server;
		OVSD_HOST_IP = server;
	}

	public void setHostid(String hostid) {
		this.hostid = hostid;
	}

	public String getHostid() {
		return this.hostid;
	}

	/**
	 * The port is static only, so it applies to all instances.
	 */
	public void setWebPort(int webPort) {
		OVSD_WEB_PORT = webPort;
	}

	public int getWebPort() {
		return OVSD_WEB_PORT;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public DataSource getSource() {
		return source;
	}

	private OvsdUser ouser = null;

	public void setOuser(OvsdUser ouser) {
		this.ouser = ouser;
	}

	public OvsdUser getOuser() {
		return ouser;
	}

	private String usr = "";

	/**
	 * Builds a quoted, comma-separated IN list from the help-desk users, e.g. {"a","b"} gives
	 * "'a','b'". It is empty when username is blank or no OvsdUser is set.
	 */
	private String getUsrSqlStr() {
		if (this.username != null && !this.username.equals("")) {
			String[] items = null;
			if (this.ouser != null) {
				items = this.ouser.getHelpDeskUsers();
				String userList = "";
				for (int i = 0; i < items.length; i++) {
					if(i>0){
						userList = userList + ",";
					}
					userList = userList + "'" + items[i] + "'";
				}
				return userList;
			}
			return "";
		}
		return "";
	}

	/**
	 * 获取OVSD用户的列表
	 * 
	 * @return
	 */

	public Map getHelpDeskUser() {
		Map items = new HashMap();
		if (this.username == null || this.username.equals("")) {
			return null;
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		try {
			con = source.getConnection();
			sql = new StringBuilder("select t.acc_loginname,t.acc_showname from ").append(this.ovsduser).append(
					".rep_accounts t where t.acc_loginname in (").append(this.getUsrSqlStr()).append(")").toString();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getString(1) != null) {
					items.put(rs.getString(1), rs.getString(2));
				}
			}
			rs.close();
			return items;
		} catch (Exception e) {
			logger.error(new StringBuilder("OVSD:用户查询失败：").append(e.getMessage()).toString());
			return items;
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * 获取OVSD[Incident Category]事件分类列表
	 * 
	 * @return
	 */
	public List getSystype() {
		List resultList = new ArrayList();

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sql = new StringBuffer(128);
		sql
				.append("select * from").append("(select t1.rcd_oid as oid, t2.rct_name as name, t1.rcd_rcd_oid as parent_oid").append(
						" from ").append(this.ovsduser).append(".rep_codes_text t2,").append(this.ovsduser).append(
						".rep_codes t1").append(" where (t1.rcd_codedisabled = 0) and (t2.rct_lng_oid = 2052)").append(
						" and (t2.rct_rcd_oid = t1.rcd_oid)").append(
						" and (t1.rcd_subtype = (select ent_oid from ").append(this.ovsduser).append(
						".ifc_entities t where ent_name='Incident Category'))) order by oid");

		logger.debug(sql.toString());
		try {
			conn = this.source.getConnection();
			ps = conn.prepareStatement(sql.toString());

			rs = ps.executeQuery();

			while (rs.next()) {
				TreeNode s = new TreeNode();
				s.setOid(rs.getBigDecimal(1));
				s.setName(rs.getString(2));
				s.setParentOid(rs.getBigDecimal(3));
				resultList.add(s);
			}

			rs.close();
			return resultList;
		} catch (Exception ex) {
			logger.error("OVSD:加载所属系统失败", ex);
			return resultList;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * 获取OVSD[Incident Classification]事件分类列表
	 * 
	 * @return
	 */
	public List getIncidentClassification() {
		List resultList = new ArrayList();

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sql = new StringBuffer();
		sql.append("select * from").append(
				"(select t1.cod_oid as oid, t2.cdl_name as name, t1.cod_cod_oid as parent_oid").append(" from ").append(this.ovsduser).append(
				".itsm_codes_locale t2,").append(this.ovsduser).append(".itsm_codes t1").append(
				" where  (t2.cdl_lng_oid = 2052) AND (t2.cdl_cod_oid = t1.cod_oid)").append(
				" and (t1.cod_subtype = (select ent_oid from ").append(this.ovsduser).append(
				".ifc_entities t where ent_name='Incident Classification'))) order by oid");

		logger.debug(sql.toString());
		try {
			conn = this.source.getConnection();
			ps = conn.prepareStatement(sql.toString());

			rs = ps.executeQuery();

			while (rs.next()) {
				TreeNode s = new TreeNode();
				s.setOid(rs.getBigDecimal(1));
				s.setName(rs.getString(2));
				s.setParentOid(rs.getBigDecimal(3));
				resultList.add(s);
			}

			return resultList;
		} catch (Exception ex) {
			logger.error("OVSD:加载事件分类失败", ex);
			return resultList;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * 获取事件单状态
	 * 
	 * @param oid
	 * @return
	 */
	public String getIncidentStatus(String oid) {
		String status = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sql = new StringBuffer();
		sql.append(
				"select t1.rct_name from ").append(this.ovsduser).append(".rep_codes_text t1,").append(this.ovsduser).append(
				".itsm_incidents t2").append(" where t1.rct_lng_oid=2052 and t1.rct_rcd_oid=t2.inc_sta_oid").append(
				" and t2.inc_id=?");

		logger.debug(sql.toString());

		try {
			conn = this.source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			// oid must parse as a number; otherwise the error is logged and null is returned.
			ps.setBigDecimal(1, new BigDecimal(oid));
			rs = ps.executeQuery();

			// If several rows match, the last one wins.
			while (rs.next()) {
				status = rs.getString(1);
			}
			return status;
		} catch (Exception ex) {
			logger.error(new StringBuilder("OVSD:查询事件单").append(oid).append("状态失败").toString(), ex);
			return status;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * 获取事件单分配人
	 * 
	 * @param workId
	 * @return
	 */
	public String getIncidentAssignToPerson(String workId) {
		String assignToPerson = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sql = new StringBuffer();
		sql.append(
				"select per.per_name from ").append(this.ovsduser).append(".itsm_persons per,").append(this.ovsduser).append(
				".itsm_incidents t").append(" where per.per_oid=t.inc_assign_person_to and t.inc_id=?");
		logger.debug(sql.toString());
		try {
			conn = this.source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, workId);
			rs = ps.executeQuery();
			while (rs.next()) {
				assignToPerson = rs.getString(1);
			}
			return assignToPerson;
		} catch (Exception ex) {
			logger.error(new StringBuilder("OVSD:查询事件单").append(workId).append("分配人失败,SQL=").append(sql).toString(), ex);
			return assignToPerson;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * 增加OVSD事件单，返回系统内相应事件单的ID
	 * 
	 * @param information
	 * @param description
	 * @param level
	 * @param firstdate
	 * @return
	 */
	public Long addIncident(String information, String description, int level, long firstdate, String ciid) {
		return this.addIncident(information, description, level, firstdate, ciid, null);
	}

	/**
	 * 增加OVSD事件单，以usernm作为登录OVSD的工号
	 * 
	 * @param information
	 * @param description
	 * @param level
	 * @param firstdate
	 * @param ciid
	 * @param usernm
	 * @return
	 */
	public Long addIncident(String information, String description, int level, long firstdate, String ciid, String usernm) {
		this.usr = usernm;
		return this.addIncident(information, description, level, firstdate, ciid, null, null, null, null);
	}

	/**
	 * 增加OVSD事件单，该事件单的分配人员指定为user，包括影响级别,事件类型,事件分类等系统信息
	 * 
	 * @param information
	 * @param description
	 * @param level
	 * @param firstdate
	 * @param impact
	 * @param priority
	 * @param systype
	 * @param inccls
	 * @param user
	 * @return
	 */
	public Long addIncident(String information, String description, int level, long firstdate, String ciId,
			String impact, String priority, String systype, String inccls, String user) {
		Long value = null;
		Date date = new Date();
		date.setTime(firstdate);
		Connection con = null;
		PreparedStatement ps = null;
		String password = "";
		String items[] = null;
		if (this.ouser != null) {
			items = this.ouser.getHelpDeskUsers();
		}
		System.out.println(new StringBuilder(" ouser = ").append(this.ouser).toString());
		System.out.println(new StringBuilder(" items = ").append(items).toString());
		System.out.println(new StringBuilder(" usr = ").append(this.usr).toString());

		String user1 = "";
		if (this.usr != null && !this.usr.equals("")) {
			user1 = this.usr;
		} else {// 如果外部指定的工号为空，则从OVSD处理工号中选择
			user1 = OvsdUser.getUserByIndex(items);
		}
		String sql = "";
		ResultSet rs = null;

		System.out.println(new StringBuilder(" user = ").append(user).toString());
		System.out.println(new StringBuilder(" user1 = ").append(user1).toString());
		if (user == null || user.equals("")) {
			return null;
		}
		try {
			con = source.getConnection();
			sql = new StringBuilder("select t.acc_password  from ").append(this.ovsduser).append(
					".rep_accounts t where t.acc_loginname = ?").toString();
			System.out.println(new StringBuilder(" sql = ").append(sql).toString());
			ps = con.prepareStatement(sql);

			ps.setString(1, user1);
			rs = ps.executeQuery();

			// The login's stored password is decrypted and used to call the service desk. No
			// account row leaves the result null.
			if (rs.next()) {
				password = rs.getString(1);
				if (password == null) {
					return null;
				}
				password = Passwd.DeCrypt(password);
				value = ServiceDeskApi.addIncident(this.server, user1, password, description, information, level, date,
						ciId, impact, priority, systype, user, inccls);
			}
			// The result set is closed only on success; finally closes just the statement and
			// connection.
			rs.close();
		} catch (Exception e) {
			logger.error(new StringBuilder("前转SQL：").append(sql).toString());
			logger.error(new StringBuilder("OVSD:告警前转失败：").append(e.getMessage()).toString(), e);
			e.printStackTrace();
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		return value;
	}

	/**
	 * 增加OVSD事件单，包括影响级别,事件类型,事件分类等系统信息
	 * 
	 * @param information
	 * @param description
	 * @param level
	 * @param firstdate
	 * @param ciId
	 * @param impact
	 * @param priority
	 * @param systype
	 * @param inccls
	 * @return
	 */
	public Long addIncident(String information, String description, int level, long firstdate, String ciId,
			String impact, String priority, String systype, String inccls) {
		Long value = null;
		Date date = new Date();
		date.setTime(firstdate);
		Connection con = null;
		PreparedStatement ps = null;
		String password = "";
		String items[] = null;
		if (this.ouser != null) {
			items = this.ouser.getHelpDeskUsers();
		}
		String user = "";
		if (this.usr != null && !this.usr.equals("")) {
			user = this.usr;
		} else {// 如果外部指定的工号为空，则从OVSD处理工号中选择
			user = OvsdUser.getUserByIndex(items);
		}

		String sql = "";
		ResultSet rs = null;
		if (user == null || user.equals("")) {
			return null;
		}
		try {
			con = source.getConnection();
			sql = new StringBuilder("select t.acc_password  from ").append(this.ovsduser).append(
					".rep_accounts t where t.acc_loginname = ?").toString();
			ps = con.prepareStatement(sql);
			ps.setString(1, user);
			rs = ps.executeQuery();
			if (rs.next()) {
				password = rs.getString(1);
				if (password == null) {
					return null;
				}
				password = Passwd.DeCrypt(password);
				value = ServiceDeskApi.addIncident(this.server, user, password, description, information, level, date,
						ciId, impact, priority, systype, inccls);
			}
			rs.close();
		} catch (Exception e) {
			logger.error(new StringBuilder("前转SQL：").append(sql).toString());
			logger.error(new StringBuilder("OVSD:告警前转失败：").append(e.getMessage()).toString(), e);
			e.printStackTrace();
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		return value;
	}

	/**
	 * 根据oid信息更新相应的ovsd事件单状态信息，返回状态
	 * 
	 * @param oid
	 * @param content
	 * @return
	 */
	public int updateIncident(String oid, String content) {
		int returnValue = 0;
		String user = "system";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = new StringBuilder("select t.acc_password from ").append(this.ovsduser).append(
				".rep_accounts t where t.acc_loginname = ?").toString();
		try {
			conn = this.source.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, user);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return returnValue;
			}
			String password = rs.getString(1);
			if (password == null) {
				logger.error(new StringBuilder("无法取得").append(user).append("用户的密码").toString());
				return 0;
			}
			password = Passwd.DeCrypt(password);
			logger.debug(new StringBuilder("OVSD登录用户名:").append(user).toString());

			returnValue = ServiceDeskApi.updateIncident(this.server, user, password, oid, content);
			return returnValue;
		} catch (Exception ex) {
			logger.error(new StringBuilder("前转SQL：").append(sql).toString());
			logger.error("OVSD:更新工单失败", ex);
			return returnValue;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

}
