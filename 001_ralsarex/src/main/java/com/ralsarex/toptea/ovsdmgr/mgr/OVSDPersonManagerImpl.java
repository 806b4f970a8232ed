/*
 * Decides whether a login name belongs to a workgroup identified by its search code, getting a
 * fresh connection from `ds` for each query. Queries are built on schema `ovsduser`, and optional
 * filters are appended as placeholders. `setParameters` binds the same non-empty values in the
 * same order. The membership query yields a person's direct groups. When parents are requested,
 * each group's parent chain is walked through search-code lookups, which first try `workgroupMap`,
 * filled by `init`/`loadOVSDWorkgroup`. `setDs` and `setOvsduser` must be called before any query.
 */
package com.ralsarex.toptea.ovsdmgr.mgr;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 判断某个用户是否在某个工作组中
 */
public class OVSDPersonManagerImpl implements OVSDPersonManager {
	private Category logger = Category.getInstance(OVSDPersonManager.class);
	private DataSource ds;
	//key: loginName  value: OVSDPerson
	private Map personMap = new HashMap();
	//key: searchCode  value: OVSDWorkgroup
	private Map workgroupMap = new HashMap();
	//ovsd account
	public String ovsduser;

	//按顺序绑定非空的查询条件参数
	private static void setParameters(PreparedStatement ps, String[] values) throws SQLException{
		// The index advances only for non-empty values, matching the placeholders appended for the
		// same arguments in the same order. For example, `{null, "jdoe", null}` binds "jdoe" to
		// index 1.
		int index = 1;
		for(int i=0; i<values.length; i++){
			if(values[i]!=null && values[i].length()>0){
				ps.setString(index++, values[i]);
			}
		}
	}

	/**
	 * Subquery `r` joins account, person and custom-field rows to expose login name, display name,
	 * role, phone and status. The `(+)` outer join keeps groups that have no parent, with a null
	 * parent column. Filters are appended in argument order: search code, login name, show name.
	 */
	private String getWorkgroupMemberSQL(String wg_searchCode, String per_loginName, String per_showName){
		String sql = new StringBuilder("select w.wog_searchcode as searchcode,w.wog_name as text,wp.wog_searchcode as parent ,")
					.append("r.showname as showname,r.loginname as loginname ,")
					.append("r.status as status, r.phone, r.role ")
					.append(" from ")
					.append(ovsduser).append(".itsm_members t,")
					.append(ovsduser).append(".itsm_workgroups w ,")
					.append(ovsduser).append(".itsm_workgroups wp, ")
					.append(" (select r.acc_loginname as loginName,p.per_name as showName,")
					.append("c.pec_cod1_oid as role,p.per_primarytelnr as phone ,p.per_sta_oid as status,p.per_oid ")
					.append("from ")
					.append(ovsduser).append(".rep_accounts r, ")
					.append(ovsduser).append(".itsm_persons p,")
					.append(ovsduser).append(".itsm_per_custom_fields c ")
					.append("where r.acc_oid = p.per_acc_oid and c.pec_per_oid = p.per_oid) r ")
					.append(" where t.mem_per_oid=r.per_oid and t.mem_wog_oid=w.wog_oid and wp.wog_oid(+) = w.wog_parent ")
					.toString();
		if(wg_searchCode!=null && wg_searchCode.length()>0){
			sql += " and w.wog_searchcode=?";
		}
		if(per_loginName!=null && per_loginName.length()>0){
			sql += " and r.loginName=?";
		}
		if(per_showName!=null && per_showName.length()>0){
			sql += " and r.showName=?";
		}
		sql += " order by text,showname";
		return sql;
	}

	/**
	 * Same outer join as the member query, so top-level groups appear with a null parent.
	 */
	private String getWorkgroupSQL(String searchCode, String parent){
		String sql = new StringBuilder("select t.wog_searchcode searchcode,t.wog_name text,p.wog_searchcode parent ")
					.append("from ")
					.append(ovsduser).append(".itsm_workgroups t ,")
					.append(ovsduser).append(".itsm_workgroups p ")
					.append("where p.wog_oid(+) = t.wog_parent")
					.toString();
		if(searchCode!=null && searchCode.length()>0){
			sql += " and t.wog_searchcode=?";
		}
		if(parent!=null && parent.length()>0){
			sql += " and p.wog_searchcode=?";
		}
		sql += " order by text";
		return sql;
	}

	/**
	 * On a cache miss the database is queried, but the result is not stored in `workgroupMap`.
	 * Only the first row is used. Null is returned when nothing matches or the query fails.
	 */
	public OVSDWorkgroup getOVSDWorkgroupBySearchCode(String searchCode){
		if(workgroupMap.get(searchCode)!=null){
			return (OVSDWorkgroup)workgroupMap.get(searchCode);
		}
		String sql = getWorkgroupSQL(searchCode, null);
		if(sql==null||sql.length()==0){
			return null;
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = ds.getConnection();
			ps = con.prepareStatement(sql);
			// Array order must match `getWorkgroupSQL`'s parameter order: search code, then
			// parent.
			setParameters(ps, new String[]{searchCode, null});
			rs = ps.executeQuery();
			if(rs.next()){
				OVSDWorkgroup wg = new OVSDWorkgroup();
				wg.setSearchCode(rs.getString("SEARCHCODE"));
				wg.setText(rs.getString("TEXT"));
				wg.setParentWorkgroup(rs.getString("PARENT"));
				return wg;
			}
		} catch (Exception e) {
			String message = new StringBuilder("取OVSD工作组失败，搜索代码：")
								.append(searchCode)
								.toString();
			logger.error(message, e);
		}finally{
			BeanUtil.closeResource(rs, con);
		}
		return null;
	}

	/**
	 * Returns one entry per membership row, an empty list if the person has none, or null on
	 * failure. The SQL text is logged at info level.
	 */
	public List getOVSDWorkgroupByPerson(String person){
		String sql = getWorkgroupMemberSQL(null, person, null);
		if(sql==null||sql.length()==0){
			return null;
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			logger.info(new StringBuilder("SQL: ").append(sql).toString());
			con = ds.getConnection();
			ps = con.prepareStatement(sql);
			setParameters(ps, new String[]{null, person, null});
			rs = ps.executeQuery();
			List list = new ArrayList();
			while(rs.next()){
				OVSDWorkgroup wg = new OVSDWorkgroup();
				wg.setSearchCode(rs.getString("SEARCHCODE"));
				wg.setText(rs.getString("TEXT"));
				wg.setParentWorkgroup(rs.getString("PARENT"));
				list.add(wg);
			}
			return list;
		} catch (Exception e) {
			String message = new StringBuilder("取OVSD用户（")
								.append(person)
								.append("）的工作组列表失败")
								.toString();
			logger.error(message, e);
		}finally{
			BeanUtil.closeResource(rs, con);
		}
		return null;
	}
	/**
	 * 获取某人所在的工作组(includeParent为true时结果包括其上级工作组)
	 * @param person
	 * @param includeParent
	 * @return
	 */
	public List getOVSDWorkgroupByPerson(String person, boolean includeParent){
		// Direct groups are added first, then each one's ancestors, until a group has no parent
		// search code or cannot be found. For example, membership in C with C→B→A gives [C, B, A].
		// Ancestors shared by two direct groups are added twice. Errors are logged and the groups
		// gathered so far are returned.
		List wgs = new ArrayList();
		try{
			List list = getOVSDWorkgroupByPerson(person);
			if(list!=null&&list.size()>0){
				wgs.addAll(list);
			}
			if(includeParent){
				for(int i=0; i<list.size(); i++){
					OVSDWorkgroup wg = (OVSDWorkgroup)list.get(i);
					while(wg!=null && wg.getParentWorkgroup()!=null){
						wg = getOVSDWorkgroupBySearchCode(wg.getParentWorkgroup());
						if(wg!=null)
							wgs.add(wg);
					}
				}
			}
		}catch(Exception e){
			logger.error(e);
		}
		return wgs;
	}
	/**
	 * Rebuilds the whole cache. After a failure the map holds only the rows read before the error,
	 * and the exception is rethrown.
	 */
	public void loadOVSDWorkgroup() throws Exception {
		String sql = getWorkgroupSQL(null, null);
		if(sql==null||sql.length()==0){
			return;
		}
		workgroupMap.clear();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = ds.getConnection();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()){
				OVSDWorkgroup wg	 = new OVSDWorkgroup();
				wg.setSearchCode(rs.getString("SEARCHCODE"));
				wg.setText(rs.getString("TEXT"));
				wg.setParentWorkgroup(rs.getString("PARENT"));
				workgroupMap.put(wg.getSearchCode(), wg);
			}
		} catch (Exception e) {
			String message = "取OVSD所有工作组失败";
			logger.error(message);
			throw e;
		}finally{
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Swallows load errors so setup continues; lookups then fall back to querying the database.
	 */
	public void init(){
		try{
			loadOVSDWorkgroup();
			logger.debug("载入工作组成功。。。");
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Null or empty arguments return false without a query. Matching compares search codes with
	 * exact, case-sensitive `equals`.
	 */
	public boolean personIsInWorkgroup(String person, String workgroup, boolean includeParent) {
		if(person==null||person.length()==0||workgroup==null||workgroup.length()==0){
			return false;
		}
		List list = getOVSDWorkgroupByPerson(person, includeParent);
		if(list!=null && list.size()>0){
			for(int i=0; i<list.size(); i++){
				if(((OVSDWorkgroup)list.get(i)).getSearchCode().equals(workgroup)){
					return true;
				}
			}
		}else{

			return false;
		}
		return false;
	}
	public void setOvsduser(String ovsduser) {
		this.ovsduser = ovsduser;
	}
	public String getOvsduser() {
		return ovsduser;
	}
	public DataSource getDs() {
		return ds;
	}
	public void setDs(DataSource ds) {
		this.ds = ds;
	}
}
