/*
 * Turns an ActionLog-shaped filter into an SQL WHERE fragment plus positional bind values for the
 * action record queries in ActionDao. getCondition starts from "1=1" so each optional criterion
 * can be appended as " and ...". It appends values to the caller's list in the same order as its
 * placeholders. Inherited ActionLog fields act as equality or LIKE filters, while the fields
 * declared here add time ranges, a status range and ROWNUM paging.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.dao;

import java.sql.Timestamp;
import java.util.List;

public class ActionFilter extends ActionLog {
	/**
	 * Time range bounds per column. Either end may be null to leave that side open.
	 */
	Timestamp create_pre_time;
	Timestamp create_last_time;
	Timestamp start_pre_time;
	Timestamp start_last_time;
	Timestamp end_pre_time;
	Timestamp end_last_time;
	/**
	 * -1 means no bound for that side of the status range.
	 */
	int statusLeft = -1;
	int statusRight = -1;
	/**
	 * Paging bounds on row number R. limit is the last row, not a page size, and 0 disables
	 * paging.
	 */
	int start;
	int limit;

	public Timestamp getCreate_pre_time() {
		return create_pre_time;
	}

	public void setCreate_pre_time(Timestamp create_pre_time) {
		this.create_pre_time = create_pre_time;
	}

	public Timestamp getCreate_last_time() {
		return create_last_time;
	}

	public void setCreate_last_time(Timestamp create_last_time) {
		this.create_last_time = create_last_time;
	}

	public Timestamp getStart_pre_time() {
		return start_pre_time;
	}

	public void setStart_pre_time(Timestamp start_pre_time) {
		this.start_pre_time = start_pre_time;
	}

	public Timestamp getStart_last_time() {
		return start_last_time;
	}

	public void setStart_last_time(Timestamp start_last_time) {
		this.start_last_time = start_last_time;
	}

	public Timestamp getEnd_pre_time() {
		return end_pre_time;
	}

	public void setEnd_pre_time(Timestamp end_pre_time) {
		this.end_pre_time = end_pre_time;
	}

	public Timestamp getEnd_last_time() {
		return end_last_time;
	}

	public void setEnd_last_time(Timestamp end_last_time) {
		this.end_last_time = end_last_time;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * 获取查询条件
	 * 
	 * @param obj
	 *            查询条件中的参数
	 * @return 查询条件
	 */
	public String getCondition(List obj) {
		StringBuffer condition = new StringBuffer();
		condition.append(" 1=1 ");
		// String criteria are skipped when null or empty. Numeric ones such as actionType and the
		// response code are skipped when 0.
		if (this.getId() != null && !"".equals(this.getId())) {
			condition.append(" and ");
			condition.append(" id = ? ");
			obj.add(this.getId());
		}
		if (this.getName() != null && !"".equals(this.getName())) {
			condition.append(" and ");
			condition.append(" name like ? ");
			// Wrapped in % so the name matches anywhere, e.g. "sync" becomes "%sync%".
			obj.add("%" + this.getName() + "%");
		}
		int actionType = this.getActionType();
		if (actionType != 0) {
			condition.append(" and ");
			condition.append(" ACTIONTYPE = ? ");
			obj.add(actionType);
		}
		// 创建时间
		this.timeQueryCondition(create_pre_time, create_last_time, condition,
				" CREATE_TIME ", obj);
		String ip = this.getIp();
		if (ip != null && !"".equals(ip)) {
			condition.append(" and ");
			condition.append(" ip = ? ");
			obj.add(ip);
		}

		String creator = this.getCreator();
		if (creator != null && !"".equals(creator)) {
			condition.append(" and ");
			condition.append(" CREATOR = ? ");
			obj.add(creator);
		}

		String resourceId = this.getResourceId();
		if (resourceId != null && !"".equals(resourceId)) {
			condition.append(" and ");
			condition.append(" RESOURCEID = ? ");
			obj.add(resourceId);
		}
		this.statusQueryCondition(statusLeft, statusRight, condition,
				" STATUS ", obj);
		int reponseCode = this.getReponseStatus();
		if (reponseCode != 0) {
			condition.append(" and ");
			condition.append(" RESPONSE_CODE = ? ");
			obj.add(reponseCode);
		}
		return condition.toString();
	}

	/**
	 * 获取分页条件
	 * 
	 * @param pageObj
	 *            分页条件的参数
	 * @return 分页条件，无分页时为null
	 */
	public String getPageCondition(List pageObj) {
		String pageStr = null;

		if (limit != 0) {
			// Both values are inclusive, e.g. start 11 and limit 20 return rows 11 to 20 of the
			// sorted result.
			pageStr = " where t2.R between ? and ?";
			// The DAO appends these values after the condition values.
			pageObj.add(start);
			pageObj.add(limit);
		}
		return pageStr;
	}

	/**
	 * 时间段查询拼接
	 * 
	 * @param pre_time
	 *            开始时间
	 * @param last_time
	 *            结束时间
	 * @param condition
	 *            拼接条件
	 * @param name
	 *            字段名称
	 * @param obj
	 *            参数集
	 */
	private void timeQueryCondition(Timestamp pre_time, Timestamp last_time,
			StringBuffer condition, String name, List obj) {
		// Both ends give an inclusive BETWEEN, one end gives >= or <=, and neither adds nothing.
		if (pre_time != null && last_time != null) {
			condition.append(" and ");
			condition.append(name).append(" between ? and ?");
			obj.add(pre_time);
			obj.add(last_time);
		} else if (pre_time != null && last_time == null) {
			condition.append(" and ");
			condition.append(name).append(" >= ?");
			obj.add(pre_time);
		} else if (pre_time == null && last_time != null) {
			condition.append(" and ");
			condition.append(name).append(" <= ?");
			obj.add(last_time);
		}
	}

	/**
	 * 状态查询条件拼接
	 * 
	 * @param start
	 *            起始状态
	 * @param end
	 *            结束状态
	 * @param condition
	 *            拼接条件
	 * @param name
	 *            字段名称
	 * @param obj
	 *            参数集
	 */
	private void statusQueryCondition(int start, int end,
			StringBuffer condition, String name, List obj) {
		// Equal bounds mean an exact match. Otherwise both ends are exclusive, e.g. left 1 and
		// right 4 give STATUS > 1 and STATUS < 4.
		if (start != -1 && end != -1) {
			if (start == end) {
				condition.append(" and ");
				condition.append(" STATUS = ? ");
				obj.add(start);
			} else {
				condition.append(" and ");
				condition.append(" STATUS > ? and STATUS < ?");
				obj.add(start);
				obj.add(end);
			}
		} else if (start != -1 && end == -1) {
			// With only one bound set, the comparison is strict and single-sided.
			condition.append(" and ");
			condition.append(" STATUS > ? ");
			obj.add(start);
		} else if (start == -1 && end != -1) {
			condition.append(" and ");
			condition.append(" STATUS < ? ");
			obj.add(end);
		}
	}

	public int getStatusLeft() {
		return statusLeft;
	}

	public void setStatusLeft(int statusLeft) {
		this.statusLeft = statusLeft;
	}

	public int getStatusRight() {
		return statusRight;
	}

	public void setStatusRight(int statusRight) {
		this.statusRight = statusRight;
	}

}
