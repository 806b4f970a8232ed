/*
 * Struts dispatch action for OVSD tickets of four kinds, chosen by the type parameter: event,
 * prblm, chnge and works. getSearch loads the search form's choices: person names, work group
 * names and the status names of that kind. getResult runs a filtered list query, and showDetail
 * loads every column of one ticket by ID. Both go through getInfo, which builds the WHERE clause,
 * binds its values and stores a table of strings under the request attribute data. Any other type
 * forwards to typeNotFound.
 */
package com.ralsarex.toptea.sysmgr.opt.ovsd.action;

import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SearchAction extends DispatchAction {

	private static Category logger = Category.getInstance(SearchAction.class);

	private DataSource source;

	/**
	 * <p>Description: 获取搜索页面所需要的数据</p>
	 */
	public ActionForward getSearch(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Users and groups are queried before the type check, so they run even for an unknown
		// type; the three attributes are set only for a known type.
		String type = request.getParameter("type");
		String[] users = this.getOvsdUsers();
		String[] groups = this.getOvsdGroups();
		String[] status = null;
		if ("event".equalsIgnoreCase(type)) {
			status = this.getEventStatus();
		} else if ("prblm".equalsIgnoreCase(type)) {
			status = this.getPrblmStatus();
		} else if ("chnge".equalsIgnoreCase(type)) {
			status = this.getChngeStatus();
		} else if ("works".equalsIgnoreCase(type)) {
			status = this.getWorksStatus();
		} else {
			return mapping.findForward("typeNotFound");
		}

		request.setAttribute("ovsdUsers", users);
		request.setAttribute("ovsdGroups", groups);
		request.setAttribute("status", status);
		return mapping.findForward("search");
	}

	/**
	 * Status names offered for type works: the rct_name texts whose code has a fixed rcd_subtype,
	 * for a fixed rct_lng_oid. On SQLException the error is logged and an empty array is returned,
	 * so the form shows no status choices instead of failing.
	 */
	private String[] getWorksStatus() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn
					.prepareStatement("select ct.rct_name from uovsd.rep_codes_text ct where ct.rct_lng_oid='2052' and ct.rct_rcd_oid in (select rcd_oid from uovsd.rep_codes where rcd_subtype='854589446')");
			ResultSet rs = ps.executeQuery();
			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return new String[0];
	}

	/**
	 * <p>Description: 展现工单详情</p>
	 */
	public ActionForward showDetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Only id is passed on; with a null or empty id getInfo adds no WHERE clause, so select *
		// returns every row of the view.
		String type = request.getParameter("type");
		String id = request.getParameter("id");
		if ("event".equalsIgnoreCase(type)) {
			this.getInfo(id, null, null, null, null, request, 1, -1, -1,
					"select * from vf_tt_ovsd_event");
		} else if ("prblm".equalsIgnoreCase(type)) {
			this.getInfo(id, null, null, null, null, request, 1, -1, -1,
					"select * from vf_tt_ovsd_prblm");
		} else if ("chnge".equalsIgnoreCase(type)) {
			this.getInfo(id, null, null, null, null, request, 1, -1, -1,
					"select * from vf_tt_ovsd_chnge");
		} else if ("works".equalsIgnoreCase(type)) {
			this.getInfo(id, null, null, null, null, request, 1, -1, -1,
					"select * from vf_tt_ovsd_works");
		} else {
			return mapping.findForward("typeNotFound");
		}
		return mapping.findForward("detail");
	}

	/**
	 * <p>Description: 搜索工单</p>
	 */
	public ActionForward getResult(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String type = request.getParameter("type");
		String asker = request.getParameter("asker");
		try {
			if (asker != null) {
				// Rebuilds the value from its ISO-8859-1 bytes as GB2312, so GB2312 text that was
				// decoded as Latin-1 reads correctly; receiver, group and state below get the same
				// treatment, and an unsupported charset leaves the value as received.
				asker = new String(asker.getBytes("8859_1"), "GB2312");
			}
		} catch (UnsupportedEncodingException e) {
		}
		String receiver = request.getParameter("receiver");
		try {
			if (receiver != null) {
				receiver = new String(receiver.getBytes("8859_1"), "GB2312");
			}
		} catch (UnsupportedEncodingException e) {
		}
		String group = request.getParameter("group");
		try {
			if (group != null) {
				group = new String(group.getBytes("8859_1"), "GB2312");
			}
		} catch (UnsupportedEncodingException e) {
		}
		String state = request.getParameter("state");
		try {
			if (state != null) {
				state = new String(state.getBytes("8859_1"), "GB2312");
			}
		} catch (UnsupportedEncodingException e) {
		}
		// Defaults to 1 when the parameter is missing or not a number; getInfo then filters on
		// 登记时间, and any other number filters on 工单修改时间.
		int dateType = 1;
		try {
			dateType = Integer.parseInt(request.getParameter("dateType"));
		} catch (NumberFormatException e) {
		}
		// -1 marks an absent bound; a missing or unparsable startDay is swallowed and leaves the
		// range open at the start.
		long start = -1;
		try {
			start = (StringUtil.getDayFormatter().parse(request
					.getParameter("startDay"))).getTime();
		} catch (Exception e) {
		}
		long end = -1;
		try {
			// Adding 24*60*60*1000 = 86,400,000 ms moves the bound to the start of the following
			// day; because getInfo compares with < end, the whole end day is included.
			end = (StringUtil.getDayFormatter().parse(request
					.getParameter("endDay"))).getTime() + (24 * 60 * 60 * 1000);
		} catch (Exception e) {
		}

		// 分配对象 is renamed 当前处理人 only in the result header; the filters in getInfo still use the
		// view's own column names.
		if ("event".equalsIgnoreCase(type)) {
			this
					.getInfo(
							null,
							asker,
							receiver,
							group,
							state,
							request,
							dateType,
							start,
							end,
							"select ID,事件标题,当前状态,请求者,事件性质,登记时间,分配对象 当前处理人,是否超时 from vf_tt_ovsd_event");
		} else if ("prblm".equalsIgnoreCase(type)) {
			this
					.getInfo(
							null,
							asker,
							receiver,
							group,
							state,
							request,
							dateType,
							start,
							end,
							"select ID,问题标题,请求者,登记时间,分配对象 当前处理人,当前状态 from vf_tt_ovsd_prblm");
		} else if ("chnge".equalsIgnoreCase(type)) {
			this
					.getInfo(
							null,
							asker,
							receiver,
							group,
							state,
							request,
							dateType,
							start,
							end,
							"select ID,变更标题,请求者,登记时间,分配对象 当前处理人,当前状态 from vf_tt_ovsd_chnge");
		} else if ("works".equalsIgnoreCase(type)) {
			this
					.getInfo(
							null,
							asker,
							receiver,
							group,
							state,
							request,
							dateType,
							start,
							end,
							"select ID,标题,请求者,登记时间,分配对象 当前处理人,当前状态 from vf_tt_ovsd_works");
		} else {
			return mapping.findForward("typeNotFound");
		}
		// The page is reached through the forward named reslut, which must match the Struts
		// mapping.
		return mapping.findForward("reslut");
	}

	/**
	 * <p>Description: 搜索工单</p>
	 */
	private String[][] getInfo(String _id, String _asker, String _receiver,
			String _group, String _state, HttpServletRequest request,
			int dateType, long start, long end, String base) {
		// A non-empty _id gives only WHERE ID=? and ignores every other filter; otherwise each
		// filter that is non-null and not "-" adds one condition, the first joined with where and
		// the rest with and. Example: asker "-", receiver X, state "$1", both dates set, dateType
		// 1 give base where "分配对象"=? and "当前状态" not in ('关闭','结束并关闭') and "登记时间" >= ? and "登记时间" <
		// ?, with X bound at index 1 and the timestamps at 2 and 3.
		StringBuffer sql = new StringBuffer(base);
		// 字符串条件的绑定值，按其在sql中出现的顺序
		List<String> params = new ArrayList<String>();
		if (_id != null && _id.length() > 0) {
			sql.append(" where ID=?");
			params.add(_id);
		} else {
			boolean hasWhere = false;
			if (_asker != null && !"-".equals(_asker)) {
				sql.append(" where \"请求者\"=?");
				params.add(_asker);
				hasWhere = true;
			}
			if (_receiver != null && !"-".equals(_receiver)) {
				if (hasWhere) {
					sql.append(" and");
				} else {
					sql.append(" where");
				}
				sql.append(" \"分配对象\"=?");
				params.add(_receiver);
				hasWhere = true;
			}
			if (_group != null && !"-".equals(_group)) {
				if (hasWhere) {
					sql.append(" and");
				} else {
					sql.append(" where");
				}
				sql.append(" \"分配组\"=?");
				params.add(_group);
				hasWhere = true;
			}
			if (_state != null && !"-".equals(_state)) {
				if (hasWhere) {
					sql.append(" and");
				} else {
					sql.append(" where");
				}
				// $0 and $1 select fixed status lists written into the SQL and bind nothing; $0
				// excludes the six listed states, $1 only '关闭' and '结束并关闭'. Any other value must
				// match exactly.
				if ("$0".equals(_state)) {
					sql
							.append(" \"当前状态\" not in ('关闭','已解决','已审核','结束并关闭','已完成','完成')");
				} else if ("$1".equals(_state)) {
					sql.append(" \"当前状态\" not in ('关闭','结束并关闭')");
				} else {
					sql.append(" \"当前状态\"=?");
					params.add(_state);
				}
				hasWhere = true;
			}
			// Date conditions come after every string condition, which lets the binding below set
			// all strings first and the timestamps last; any new clause must keep its placeholder
			// in step with that order.
			if (start != -1) {
				if (hasWhere) {
					sql.append(" and");
				} else {
					sql.append(" where");
				}
				hasWhere = true;
				if (dateType == 1) {
					sql.append(" \"登记时间\" >= ?");
				} else {
					sql.append(" \"工单修改时间\" >= ?");
				}
			}
			if (end != -1) {
				if (hasWhere) {
					sql.append(" and");
				} else {
					sql.append(" where");
				}
				hasWhere = true;
				if (dateType == 1) {
					sql.append(" \"登记时间\" < ?");
				} else {
					sql.append(" \"工单修改时间\" < ?");
				}
			}
		}
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			logger.debug("sql=" + sql);
			int paramIndex = 1;
			// Strings bind from index 1 in list order; start and end then take the next indexes,
			// each only when it is not -1.
			for (int i = 0; i < params.size(); i++) {
				ps.setString(paramIndex++, params.get(i));
			}
			if (start != -1) {
				ps.setTimestamp(paramIndex++, new Timestamp(start));
			}
			if (end != -1) {
				ps.setTimestamp(paramIndex++, new Timestamp(end));
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData data = rs.getMetaData();
			List<String[]> list = new ArrayList<String[]>();
			// Row 0 of the result holds the column names from the metadata, so n matching rows
			// give n+1 rows.
			String[] head = new String[data.getColumnCount()];
			for (int i = 0; i < head.length; i++) {
				head[i] = data.getColumnName(i + 1);
			}
			list.add(head);
			while (rs.next()) {
				String[] rowData = new String[head.length];
				for (int i = 0; i < rowData.length; i++) {
					// Every value is read with getString, so dates and numbers reach the page as
					// strings and SQL NULL becomes null.
					rowData[i] = rs.getString(i + 1);
				}
				list.add(rowData);
			}
			String[][] result = new String[list.size()][head.length];
			list.toArray(result);
			// On SQLException nothing is stored under data and an empty array is returned.
			if (request != null) {
				request.setAttribute("data", result);
			}
			return result;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return new String[0][];
	}

	/**
	 * Same pattern as getWorksStatus, with the rcd_subtype used for type chnge.
	 */
	private String[] getChngeStatus() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn
					.prepareStatement("select ct.rct_name from uovsd.rep_codes_text ct where ct.rct_lng_oid='2052' and ct.rct_rcd_oid in (select rcd_oid from uovsd.rep_codes where rcd_subtype='724041777')");
			ResultSet rs = ps.executeQuery();
			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return new String[0];
	}

	/**
	 * Same pattern, with the rcd_subtype used for type prblm.
	 */
	private String[] getPrblmStatus() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn
					.prepareStatement("select ct.rct_name from uovsd.rep_codes_text ct where ct.rct_lng_oid='2052' and ct.rct_rcd_oid in (select rcd_oid from uovsd.rep_codes where rcd_subtype='717488236')");
			ResultSet rs = ps.executeQuery();
			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return new String[0];
	}

	/**
	 * Same pattern, with the rcd_subtype used for type event.
	 */
	private String[] getEventStatus() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn
					.prepareStatement("select ct.rct_name from uovsd.rep_codes_text ct where ct.rct_lng_oid='2052' and ct.rct_rcd_oid in (select rcd_oid from uovsd.rep_codes where rcd_subtype='743309330')");
			ResultSet rs = ps.executeQuery();
			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return new String[0];
	}

	/**
	 * Every work group name, in no set order; an empty array on failure.
	 */
	private String[] getOvsdGroups() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn
					.prepareStatement("select wog_name from uovsd.itsm_workgroups");
			ResultSet rs = ps.executeQuery();
			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return new String[0];
	}

	/**
	 * Every person name, sorted by per_name; an empty array on failure.
	 */
	private String[] getOvsdUsers() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn
					.prepareStatement("select per_name from uovsd.itsm_persons order by per_name");
			ResultSet rs = ps.executeQuery();
			List<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return new String[0];
	}

	/**
	 * Must be set before any dispatch method runs, since every query starts with
	 * source.getConnection().
	 */
	public void setSource(DataSource source) {
		this.source = source;
	}
}
