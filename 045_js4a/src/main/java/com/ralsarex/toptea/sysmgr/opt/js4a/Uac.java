/*
 * Rebuilds the readable privilege table from the role privileges in one transaction. It deletes
 * every row of tf_tt_privilege_readable, reads each distinct role id, and for each role and each
 * domain name from RoleUpdateUtil inserts one row holding operation names and include/exclude path
 * text. Any exception rolls the work back and is only logged, so doIt never throws to its caller.
 */
package com.ralsarex.toptea.sysmgr.opt.js4a;

import com.ralsarex.toptea.auc.PrivilegeInfo;
import com.ralsarex.toptea.auc.RoleUpdateUtil;
import com.ralsarex.toptea.auc.SecurityDomain;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 根据tf_tt_privilege表中的角色权限，生成tf_tt_privilege_readable表中的可读权限数据
 */
public class Uac {

	/**
	 * Must be set through setSource before doIt; if it is null, getting the connection throws and
	 * doIt only logs the failure.
	 */
	private DataSource source = null; // 数据源

	public DataSource getDataSource() {
        return source;
    }

	public void setSource(DataSource source) {
        this.source = source;
    }

	private Log logger = LogFactory.getLog(this.getClass());

	public void doIt() {

		System.out.println("正在更新权限。。。");

		String sql = "";
		String sql2 = "";
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;

		try {
			con = source.getConnection();
			// Auto-commit is off so the delete and all inserts become visible together at the
			// commit below, or not at all.
			con.setAutoCommit(false);

			//清空tf_tt_privilege_readable表
			sql = "delete from tf_tt_privilege_readable";
			ps = con.prepareStatement(sql);
			ps.executeUpdate();
			ps.close();

			//查询角色ID
			sql = "select distinct(t.role_id) from tf_tt_privilege t";
			ps = con.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();

			//遍历角色ID
			while (rs.next()) {

				String roleId = rs.getString("role_id");

				//获取角色对应的权限信息
				String[] domainlist = RoleUpdateUtil.listDomainName();
				// The role's privilege list is fetched once and reused for every domain lookup
				// below.
				ArrayList privlist = RoleUpdateUtil.listPrivileges(roleId);

				for (int i = 0; i < domainlist.length; i++) {

						PrivilegeInfo privinfo = RoleUpdateUtil
								.findDomainPrivileges(roleId, domainlist[i],
										privlist);

						//生成操作标识串
						String option_value = privinfo == null ? "所有" : "";
						// With no PrivilegeInfo for this domain, the mask becomes "*", which the
						// branch below turns into "所有".
						String option = privinfo == null ? "*" : privinfo
								.getOperations();
						String include = privinfo == null ? "" : privinfo
								.get_includes_str_();
						String exclude = privinfo == null ? "" : privinfo
								.get_excludes_str_();

						SecurityDomain sd = RoleUpdateUtil
								.getSecurityDomainByName(domainlist[i]);
						char[] option_key = sd != null ? sd.operations()
								.toCharArray()
								: new char[0];
						String[] option_name = sd != null ? sd.operationNames()
								: new String[0];
						// A null mask from PrivilegeInfo is treated as empty, so it is written as
						// "无".
						option = option == null ? "" : option;

						if (option.equals("*")) {
							option_value = "所有";
						} else if (option.equals("")) {
							option_value = "无";
						} else if (!option_value.equals("所有")) {
							// Lists the name of each operation whose key character is in the mask.
							// With keys "rwd", names {读,写,删} and mask "rd", the result is "读;删".
							// The separator is placed only between listed names.
							for (int j = 0; j < option_key.length; j++) {
								if (option.indexOf(option_key[j]) >= 0) {
									if (option_value.length() > 0) {
										option_value += ";";
									}
									option_value += option_name[j];
								}
							}
						}

						//生成路径串
						String[] include_str = privinfo != null ? privinfo
								.getIncludes() : new String[0];
						String[] exclude_str = privinfo != null ? privinfo
								.getExcludes() : new String[0];
						String tempstr = null;

						if (privinfo != null) {
							// The path text starts as "无" only when the array is empty. With
							// includes {"a","b"}, where "a" maps to path "X" and "b" has no path,
							// the result is "X;b(路径已不存在);".
							include = include_str.length == 0 ? "无" : "";
							exclude = exclude_str.length == 0 ? "无" : "";
							for (int k = 0; k < include_str.length; k++) {
								tempstr = sd.getNamingPath(include_str[k]);
								if (tempstr == null || "".equals(tempstr)) {
									include += include_str[k]
											+ "(路径已不存在);";
								} else {
									if (k < include_str.length - 1) {
										include += tempstr + ";";
									} else {
										include += tempstr;
									}
								}
							}
							for (int k = 0; k < exclude_str.length; k++) {
								tempstr = sd.getNamingPath(exclude_str[k]);
								if (tempstr == null || "".equals(tempstr)) {
									exclude += exclude_str[k]
											+ "(路径已不存在);";
								} else {
									if (k < exclude_str.length - 1) {
										exclude += tempstr + ";";
									} else {
										exclude += tempstr;
									}
								}
							}
						}

						// Stays null when the role has no privilege for the domain, so the id
						// column gets SQL NULL.
						String id = privinfo == null ? null : privinfo.getId();
						//写入tf_tt_privilege_readable表
						sql2 = "insert into tf_tt_privilege_readable(domain,operations,role_id,includes,excludes,id) values(?,?,?,?,?,?)";
						// One row is inserted for every role and domain pair, including domains
						// where the role has no privilege entry.
						ps2 = con.prepareStatement(sql2);
						ps2.setString(1, domainlist[i]);
						ps2.setString(2, option_value);
						ps2.setString(3, roleId);
						ps2.setString(4, include);
						ps2.setString(5, exclude);
						ps2.setString(6, id);
						ps2.executeUpdate();
						ps2.close();
					}
			}

			con.commit();
			// Auto-commit is restored only after a successful commit.
			con.setAutoCommit(true);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (con != null) {
					// Rolling back also undoes the initial delete, so a failed run leaves the
					// earlier readable rows in place.
					con.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
				logger.error("回退失败：" + e1);
			}
			logger.error("用户权限更新失败：" + e);
		} finally {
			BeanUtil.closeResource(ps, ps2, con);
		}

		// Printed whether the update succeeded or failed.
		System.out.println("更新权限结束。。。");
	}
}
