/*
 * Reads and updates service desk tables in the schema named by `user` through one caller-supplied
 * JDBC connection. `assignIncidentTo` writes an incident's workgroup and person, then commits, or
 * rolls back and rethrows. The read methods feed each other. `getAccounts` builds the
 * enabled-account map. `getPersonsWithAccoutAndWorkgroup` keeps only membership rows whose account
 * is in that map. `getWorkgroups` loads active workgroups, hangs those persons on them and returns
 * the root groups of the resulting tree. The read methods log failures and return whatever they
 * collected, which can be empty.
 */
package com.ralsarex.hp.ovsd;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 与Service desk接口
 */
public class ServiceDeskApi{
	private static Log logger = LogFactory.getLog(ServiceDeskApi.class);
	//数据库连接
	Connection conn;
	//数据库用户
	String user;
	
	/**
	 * The connection is only held here, never opened or closed. Commit and rollback are called on
	 * it directly, so every method acts on the caller's transaction state. `dbuser` is used as the
	 * schema prefix of every table name.
	 */
	public ServiceDeskApi(Connection dbconn, String dbuser){
		this.conn = dbconn;
		this.user = dbuser;
	}
	
	/**
	 * 指定工单的责任工作组和责任人
	 * @param workgroupOid
	 * @param personOid
	 * @param id
	 */
	public void assignIncidentTo(String workgroupOid, String personOid, Long id){
		PreparedStatement stmt = null;
		try {
			// Only the schema name is spliced into the SQL text; the three values are bound as
			// parameters 1 to 3.
			String sql = new StringBuilder(
							"update ").append(user).append(".itsm_incidents set ")
							.append("inc_assign_workgroup=?, inc_assign_person_to=? ")
							.append("where inc_id=?")
							.toString();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, workgroupOid);
			stmt.setString(2, personOid);
			stmt.setLong(3, id);
			stmt.executeUpdate();
			// On any failure the catch block rolls back and wraps the exception, so callers see
			// the error, unlike the read methods.
			conn.commit();
			stmt.close();
			// Nulling after a successful close lets the finally block skip a second close.
			stmt = null;
		}catch (Exception e) {
			logger.error(e);
			try {conn.rollback();} catch (SQLException ex) {}
			throw new RuntimeException(e);
		}finally{
			if(stmt!=null) {
				try {stmt.close();} catch (SQLException e) {}
				stmt = null;
			}
		}
	}
	
	/**
	 * 获取servicedesk中有效的服务账号
	 * @return
	 */
	public Map getAccounts(){
		Map m = new HashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only accounts with `acc_disabled=0` that are flagged as concurrent or named users
			// are returned.
			String sql = new StringBuilder(
					"select acc_oid, acc_loginname, acc_password from ").append(user).append(".rep_accounts where acc_disabled=0 and ")
					.append("(acc_concurrentuser=1 or acc_nameduser=1)")
					.toString();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String oid = rs.getString(1);
				Account account = new Account();
				account.setOid(oid);
				account.setLoginName(rs.getString(2));
				account.setPassword(rs.getString(3));
				// Keyed by account oid; a repeated oid would replace the earlier entry.
				m.put(oid, account);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (Exception e) {
			// The map is still returned after a failure, holding only rows read before the error.
			logger.error(e);
		}finally{
			if(rs!=null) {
				try {rs.close();} catch (SQLException e) {}
				rs = null;
			}
			if(stmt!=null) {
				try {stmt.close();} catch (SQLException e) {}
				stmt = null;
			}
		}
		return m;
	}
	
	/**
	 * 获取有效的服务人员
	 * @return
	 */
	public List getPersonsWithAccoutAndWorkgroup(String perOid){
		List list = new ArrayList();
		// Loaded first so that persons whose account is not enabled can be dropped by the lookup
		// inside the loop.
		Map accounts = getAccounts();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = new StringBuilder(
					"select t1.per_acc_oid,t1.per_name,t2.mem_wog_oid,t1.per_oid from ").append(user).append(".itsm_persons t1,")
					.append(user).append(".itsm_members t2 ")
					.append("where t1.per_oid=t2.mem_per_oid ")
					.append("and t1.per_acc_oid is not null")
					.toString();
			// A null `perOid` returns all persons. Otherwise the filter is appended after the
			// fixed text, so its value is the only placeholder, index 1.
			if(perOid!=null){
				sql += " and t1.per_oid=?";
			}
			stmt = conn.prepareStatement(sql);
			if(perOid!=null){
				stmt.setString(1, perOid);
			}
			rs = stmt.executeQuery();
			// One row comes back per membership. A person in workgroups A and B becomes two
			// `Person` objects sharing the same `Account`, each with a different workgroup oid.
			while(rs.next()) {
				Account acc = (Account)accounts.get(rs.getString(1));
				if(acc!=null){
					Person per = new Person();
					per.setAccount(acc);
					per.setName(rs.getString(2));
					per.setWorkgroupOid(rs.getString(3));
					per.setOid(rs.getString(4));
					list.add(per);
				}
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (Exception e) {
			logger.error(e);
		}finally{
			if(rs!=null) {
				try {rs.close();} catch (SQLException e) {}
				rs = null;
			}
			if(stmt!=null) {
				try {stmt.close();} catch (SQLException e) {}
				stmt = null;
			}
		}
		return list;
	}
	
	/**
	 * 获取service desk中有效的工作组
	 * @return
	 */
	public Map getWorkgroups(){
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map map = new HashMap();
		try {
			// The joins keep only workgroups whose status code is not disabled and whose status
			// text, in language 2052, equals `Workgroup.ACTIVE`.
			String sql = new StringBuilder(
					"select wog_oid, wog_parent, wog_name from ").append(user).append(".itsm_workgroups t1,")
					.append(user).append(".rep_codes_text t2,").append(user).append(".rep_codes t3 ")
					.append("where t1.wog_sta_oid=t2.rct_rcd_oid ")
					.append("and t2.rct_rcd_oid=t3.rcd_oid ")
					.append("and t3.rcd_codedisabled=0 ")
					.append("and t2.rct_lng_oid=2052 ")
					.append("and t2.rct_name='").append(Workgroup.ACTIVE).append("'")
					.toString();
			
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String oid = rs.getString(1);
				Workgroup wg = new Workgroup();
				wg.setOid(oid);
				wg.setParentOid(rs.getString(2));
				wg.setName(rs.getString(3));
				map.put(oid, wg);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (Exception e) {
			logger.error(e);
		}finally{
			if(rs!=null) {
				try {rs.close();} catch (SQLException e) {}
				rs = null;
			}
			if(stmt!=null) {
				try {stmt.close();} catch (SQLException e) {}
				stmt = null;
			}
		}
		// Persons are attached after all groups are loaded. Members of a group missing from the
		// map, because it is not active, are skipped.
		List persons = getPersonsWithAccoutAndWorkgroup(null);
		for(int i=0; i<persons.size(); i++){
			Person per = (Person)persons.get(i);
			Workgroup wg = (Workgroup)map.get(per.getWorkgroupOid());
			if(wg!=null){
				wg.addPerson(per);
			}
		}
		// Only root groups are returned, keyed by oid. Deeper groups are reached through
		// `getChilds`. One call runs three queries: workgroups, accounts and persons.
		return Workgroup.toWorkgroupTree(map.values().toArray());
	}
}
