/*
 * Runs host searches against a DataSource that must be injected through setDataSource before any
 * call. The count and the paged list share port_sql, which selects tf_tt_port_info rows on or
 * after a start date, optionally limited to a comma-separated list of mo_ids. Each row is labelled
 * with the host name and IP from v_host_port. searchHost matches host name or IP by substring in
 * that view. Every search opens its own connection, closes it in finally, and rethrows failures as
 * RuntimeException.
 */
package com.ralsarex.toptea.search.hostinfo.impl;

import com.ralsarex.toptea.search.hostinfo.Host;
import com.ralsarex.toptea.search.hostinfo.HostInfo;
import com.ralsarex.toptea.search.hostinfo.SearchHostInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * @ClassName SearchHostInfoImpl
 * @Description 查询主机信息实现类
 * 
 */
public class SearchHostInfoImpl implements SearchHostInfo {
	private DataSource dataSource;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void init() {

	}
	SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Must stay above port_sql: field initializers run in order, and port_sql reads this while it
	 * is built, so moving it below would put the text null into the SQL.
	 */
	String common_table = "v_host_port";//设备宽表
    //查询条件
	public String port_sql = new StringBuilder("(select distinct (select a.name ||' : '||a.ip from ")
		.append(common_table)
		.append(" a where a.port_moid = b.mo_id ) name,b.time,b.varchar_2  from tf_tt_port_info b where b.time >= to_date(?,'yyyy-mm-dd') #param#) n").toString();


	/**
	 * @param paramContent
	 * @param startTime
	 * @return long
	 * @Description 根据输入的mo_id列表和起始日期查询端口信息条数
	 */
	public long searchHostInfo(String paramContent, String startTime) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		String sql = null;
		long resultCount = 0;
		List<HostInfo> dataList = null;
		try {
			String[] moIds = new String[0];
			// A null or blank paramContent means no mo_id filter. Otherwise each comma-separated
			// piece gets one placeholder, so "A,B" gives " and b.mo_id in(?,?)". Pieces are not
			// trimmed, so "A, B" binds " B".
			if (paramContent != null && !paramContent.trim().equals("")) {
				moIds = paramContent.split(",");
				paramContent = new StringBuilder(" and b.mo_id in(").append(generatePlaceholders(moIds.length)).append(")").toString();
			} else
				paramContent = "";
			sql = new StringBuilder("select count(*) as count from").append(port_sql).toString();
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql.replace("#param#", paramContent));
			// Index 1 is the date in port_sql's to_date(?,'yyyy-mm-dd'), and the mo_ids follow
			// from index 2 in the order of the in-list.
			ps.setString(1, startTime);
			int idx = 2;
			for (String moId : moIds) {
				ps.setString(idx++, moId);
			}
			rset = ps.executeQuery();
			if (rset.next()) {
				resultCount = rset.getLong("count");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}

		return resultCount;
	}

	/**
	 * @param paramContent
	 * @param startTime
	 * @param limit
	 * @param start
	 * @return List
	 * @Description 根据输入的mo_id列表和起始日期分页查询端口信息
	 */
	public List searchHostInfo(String paramContent, String startTime, int limit, int start) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		HostInfo hostInfo = null;
		String sql = null;
		List<HostInfo> dataList = null;
		try {
			// A null paramContent or startTime skips the query and returns null, whereas the count
			// method treats a null paramContent as no filter.
			if (paramContent != null && startTime != null) {
				dataList = new ArrayList<HostInfo>();
				String[] moIds = new String[0];
				if (!paramContent.trim().equals("")) {
					moIds = paramContent.split(",");
					paramContent = new StringBuilder(" and b.mo_id in(").append(generatePlaceholders(moIds.length)).append(")").toString();
				} else
					paramContent = "";
				// Paging uses Oracle rownum. The inner query keeps the first start+limit rows and
				// the outer query drops the first start, so start 20 and limit 10 give rows 21 to
				// 30.
				sql = new StringBuilder(
						"select m.name,m.time,m.varchar_2 from (select n.name,n.time,n.varchar_2,rownum as rn  from ")
						.append(port_sql).append(" where rownum <=?) m where rn > ?").toString();
				con = this.dataSource.getConnection();
				ps = con.prepareStatement(sql.replace("#param#", paramContent));
				ps.setString(1, startTime);
				int idx = 2;
				for (String moId : moIds) {
					ps.setString(idx++, moId);
				}
				// Binding follows the order of the SQL text. With two mo_ids they take indexes 2
				// and 3, the upper bound takes 4 and the lower bound takes 5.
				ps.setInt(idx++, start + limit);
				ps.setInt(idx, start);
				rset = ps.executeQuery();
				int i = 0;
				while (rset.next()) {
					hostInfo = new HostInfo();
					i++;
					hostInfo.setHostInfoId(i);
					hostInfo.setName(rset.getString("name"));
					// A null time would make format throw, but b.time >= the start date leaves
					// such rows out.
					// format is shared by every search of this bean and not thread-safe.
					synchronized (format) {
						hostInfo.setTime(format.format(rset.getDate("time")));
					}
					hostInfo.setVarchar_2(rset.getString("varchar_2"));
					dataList.add(hostInfo);
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}

		return dataList;
	}

	/**
	 * @param name
	 * @return List<Host>
	 * @Description 根据输入参数模糊匹配主机名称或IP查询主机
	 */
	public List<Host> searchHost(String name) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		Host host = null;
		String sql = new StringBuilder("select v.host_type,v.name,v.ip,v.port_moid from ").append(common_table)
				.append(" v").toString();
		// Without a search term the where clause is left out, and every row of v_host_port is
		// returned.
		if (name != null && !name.equals("")) {
			// instr(...)>0 is a plain substring test, so % and _ in the term match literally. The
			// same term is bound to both placeholders.
			sql = new StringBuilder(sql).append(" where instr(v.name,?)>0 or instr(v.ip,?)>0").toString();
		}
		List<Host> dataList = null;
		try {
			dataList = new ArrayList<Host>();
			con = this.dataSource.getConnection();
			ps = con.prepareStatement(sql);
			// Must use the same test as the where clause above, so the number of bound values
			// matches the number of placeholders.
			if (name != null && !name.equals("")) {
				ps.setString(1, name);
				ps.setString(2, name);
			}
			rset = ps.executeQuery();
			long i = 0;
			while (rset.next()) {
				host = new Host();
				i++;
				host.setHostId(i);
				host.setHost_type(rset.getString("host_type"));
				host.setName(rset.getString("name"));
				host.setIp(rset.getString("ip"));
				host.setPort_moid(rset.getString("port_moid"));
				dataList.add(host);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return dataList;
	}

	/**
	 * @param paramContent
	 * @return String
	 * @Description 将输入参数拼成in的形式例：'203.0.113.10','203.0.113.91','134.48651'
	 */
	public String generateMoId(String paramContent) {
		// Quotes each comma-separated piece and joins the pieces, so "a,b" becomes 'a','b'. The
		// loop puts a comma before every piece, and substring(1) then removes the first one.
		String[] resultArray = paramContent.split(",");
		String resultStr = "";
		for (int i = 0; i < resultArray.length; i++) {
			// 转义单引号，防止拼入SQL的值破坏字符串字面量
			resultStr = new StringBuilder(resultStr).append(",'").append(resultArray[i].replace("'", "''")).append("'").toString();
		}
		resultStr = resultStr.substring(1, resultStr.length());
		return resultStr;
	}

	/**
	 * Returns count placeholders separated by commas, so 3 gives ?,?,? and 0 gives an empty
	 * string.
	 */
	private String generatePlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i > 0 ? ",?" : "?");
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		SearchHostInfoImpl s = new SearchHostInfoImpl();
		// The argument holds one comma, so two quoted pieces are printed.
		System.out.print(s.generateMoId("203.0.113.10,203.0.113.91.134.48651"));
	}

}
