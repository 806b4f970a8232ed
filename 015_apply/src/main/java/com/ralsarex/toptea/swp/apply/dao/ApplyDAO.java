/*
 * Stores and loads application records, their typed item rows and their audit trail through a JDBC
 * connection that the caller passes into each call. init must run first. It loads the mapping from
 * type-qualified attribute names to storage columns and resumes the id counter from the highest
 * stored apply id, and the column lookups, the order-clause check and getNextApplyId all read that
 * state. Filter criteria become one shared FROM/WHERE/ORDER text that the count and list queries
 * both reuse, and row-mapping helpers turn result rows into Apply, ApplyItem and Audit objects.
 * saveApplyAll drives a full save in this order: the apply row, then attachments, then item lists
 * per type, then audits. Values reach SQL either as literal text through getSqlParameter or as
 * bound parameters through psSet, chosen by the SQLTYPE codes.
 */
package com.ralsarex.toptea.swp.apply.dao;

import com.ralsarex.toptea.swp.apply.Apply;
import com.ralsarex.toptea.swp.apply.ApplyFilter;
import com.ralsarex.toptea.swp.apply.ApplyItem;
import com.ralsarex.toptea.swp.apply.Audit;
import com.ralsarex.toptea.swp.apply.staff.Agent;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * An instance carries the column maps filled by init and the year/code counter advanced by
 * getNextApplyId, so ids are sequential only within the instance that both initialised and
 * generated them.
 */
public class ApplyDAO {
	
	private Category logger = Category.getInstance(ApplyDAO.class);
	
	/**
	 * Prefix put in front of every generated item id by getNextItemId.
	 */
	public static final String ITEM_PREFIX = "item";
	
	/**
	 * Sequence number of the last issued apply id within the current year, written as six digits
	 * in the id.
	 */
	private long code;
	/**
	 * Year of the last issued id. When the calendar year moves past it, getNextApplyId restarts
	 * code at zero.
	 */
	private int  year;
	
	/**
	 * Keys are "type.attr", and values are storage columns of SWP_ADT_APPLY for rows with ISITEM
	 * 0. item2Col holds the same for every other ISITEM value.
	 */
	Map apply2Col = new HashMap();
	Map item2Col = new HashMap();
	
	/**
	 * Rebuilds both maps from scratch, so a second call replaces the mapping instead of merging
	 * into it. If the apply table is empty, MAX(ID) yields null and year and code keep their
	 * current values, which are zero on a fresh instance.
	 */
	public void init(Connection conn) throws Exception {
		if( conn == null) {
			throw new SQLException("Connection is null");
		}		
		apply2Col.clear();
		item2Col.clear();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM SWP_ADT_ATTR_COL";
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while( rs.next() ) {
				String type = rs.getString("TYPE");
				String attr = rs.getString("ATTR");
				String column = rs.getString("SAVECOLUMN");
				int isItem = rs.getInt("ISITEM");
				// Only ISITEM 0 counts as an apply attribute. Any nonzero value, not just 1, files
				// the mapping under items.
				if( isItem == 0 ) {
					apply2Col.put(type+"."+attr,column);
				} else {
					item2Col.put(type+"."+attr,column);
				}
			}
			// Closing here matters because ps and rs are reassigned next, and the finally block
			// only closes the last pair.
			rs.close();
			ps.close();
			// resume the id sequence from the highest stored id
			sql = "SELECT MAX(ID) from SWP_ADT_APPLY";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if(rs.next()){
				String sid = rs.getString(1);
				if(sid != null && sid.length()>0){
					// Ids start with yyyyMMdd, so characters 0 to 3 are the year and everything
					// from index 8 on is the sequence. For example, an id ending in 000042 resumes
					// code at 42.
					String yearPart = sid.substring(0,4);
					String codePart = sid.substring(8,sid.length());
					year = Integer.parseInt(yearPart);
					code = Long.parseLong(codePart);
				}
			}
		} catch(Exception e) {
			throw e;
		} finally{
			BeanUtil.closeResource(rs, ps);
		}
	}
	
	
	/**
	 * Resolves a property name to an apply column. Nine fixed names map to the same column for
	 * every type, and any other name is looked up under "type.name". The result is null if either
	 * argument is empty, even for a fixed name, or if nothing is mapped.
	 */
	private String getApplyAttributeColumnName(String type,String name) {
		if(isNotNull(name) == false||isNotNull(type) == false)
			return null;
		if( "id".equals(name))
			return "ID";
		if( "type".equals(name))
			return "TYPE";
		if( "proposer".equals(name))
			return "PROPOSER";
		if( "applyDate".equals(name))
			return "APPLYDATE";
		if( "closeDate".equals(name))
			return "CLOSEDATE";
		if( "status".equals(name))
			return "STATUS";
		if( "action".equals(name))
			return "ACTION";
		if( "nextAuditor".equals(name))
			return "NEXTAUDITOR";
		if( "aim".equals(name))
			return "AIM";
		return (String)apply2Col.get(type+"."+name);		
	}

	/**
	 * Same resolution as for applies, but only id, type and applyId are fixed. Every other item
	 * attribute must be mapped through item2Col.
	 */
	private String getItemAttributeColumnName(String type,String name) {
		if(isNotNull(name) == false||isNotNull(type) == false)
			return null;
		if( "id".equals(name))
			return "ID";
		if( "type".equals(name))
			return "TYPE";
		if( "applyId".equals(name))
			return "APPLYID";
		return (String)item2Col.get(type+"."+name);		
	}	

	
	/**
	 * Returns null for an empty id or when no row matches. Otherwise it maps the single row
	 * through getApplyByRs.
	 */
	public Apply getApplyById(Connection conn, String id) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( !isNotNull(id) )
			return null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM SWP_ADT_APPLY WHERE ID = '" + escapeSql(id) + "'";
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			Apply apply = null;
			if( rs.next() ) {
				apply = getApplyByRs(rs);
			}
			return apply;
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(rs, ps);
		}		
	}
	
	/**
	 * Turns agent targets into extra WHERE text for the given column. Department targets expand to
	 * the staff ids of that department, person targets become a literal id selected from DUAL, and
	 * both join one UNION inside IN. Exclude targets collect into NOT IN. For example, department
	 * D plus exclude X on PROPOSER gives " AND PROPOSER IN (SELECT ID FROM SWP_ADT_STAFF WHERE
	 * DEPT='D') AND PROPOSER NOT IN ('X')". Null entries and unknown target types add nothing, and
	 * with no usable targets the result is "".
	 */
	private String getAgentSql(Agent[] targets, String role) {
		if( targets == null ) return "";
		StringBuffer include = new StringBuffer("");
		StringBuffer exclude = new StringBuffer("");
		for( int target = 0; target < targets.length; target++) {
			if( targets[target] == null )
				continue;
			if( Agent.TARGET_DEPT == targets[target].getTatgetType())
				include.append("SELECT ID FROM SWP_ADT_STAFF WHERE DEPT='" 
					+ escapeSql(targets[target].getTarget()) + "' UNION ");
			if( targets[target].getTatgetType() == Agent.TARGET_PERSON)
				include.append("SELECT '" + escapeSql(targets[target].getTarget()) + "' AS ID FROM DUAL UNION ");
			if( Agent.TARGET_EXCLUDE == targets[target].getTatgetType())
				exclude.append("'" + escapeSql(targets[target].getTarget())+"',");
		}
		String includeSql = include.toString();
		String excludeSql = exclude.toString();
				
		if(includeSql.endsWith(" UNION ")){
			// 7 is the length of the trailing " UNION " left by the last appended subquery.
			includeSql = " AND " + role + " IN (" + includeSql.substring(0, includeSql.length()-7) + ")";
		}else
			includeSql = "";
		// Strips the comma that follows the last quoted exclude id.
		if(excludeSql.endsWith(",")){
			excludeSql = " AND " + role + " NOT IN (" + excludeSql.substring(0, excludeSql.length()-1) + ")";
		}else
			excludeSql = "";
		return (includeSql + excludeSql);		
	}
	
	
	/**
	 * Returns text that begins at FROM, so callers prefix it with SELECT COUNT(*) or SELECT *.
	 * "WHERE 1=1" lets every optional condition start with AND. Empty or null strings and -1 for
	 * action, status or operation mean "no filter". Date bounds are read as yyyy-mm-dd and are
	 * inclusive on both ends.
	 */
	private String getFilterString(ApplyFilter filter) {
		StringBuffer sql = new StringBuffer();		
		sql.append("FROM SWP_ADT_APPLY WHERE 1=1");
		if(filter.getId() != null && filter.getId().length() > 0)
			sql.append(" AND ID='" + escapeSql(filter.getId()) + "'");
		if(filter.getType() != null && filter.getType().length() > 0)
			sql.append(" AND TYPE='" + escapeSql(filter.getType()) + "'");
		if(filter.getAim() != null && filter.getAim().length() > 0)
			sql.append(" AND AIM LIKE '%" + escapeSql(filter.getAim()) + "%'");
		if(filter.getAction() != -1)
			sql.append(" AND ACTION=" + filter.getAction());
		if(filter.getStatus() != -1)
			sql.append(" AND STATUS=" + filter.getStatus());
		if(filter.getApplyBeginDate() != null && filter.getApplyBeginDate().length() > 0)
			sql.append(" AND APPLYDATE >= TO_DATE('" + escapeSql(filter.getApplyBeginDate())+"','yyyy-mm-dd')");
		if(filter.getApplyEndDate() != null && filter.getApplyEndDate().length() > 0)
			sql.append(" AND APPLYDATE <= TO_DATE('" + escapeSql(filter.getApplyEndDate())+"','yyyy-mm-dd')");
		if(filter.getCloseBeginDate() != null && filter.getCloseBeginDate().length() > 0)
			sql.append(" AND CLOSEDATE >= TO_DATE('" + escapeSql(filter.getCloseBeginDate())+"','yyyy-mm-dd')");
		if(filter.getCloseEndDate() != null && filter.getCloseEndDate().length() > 0)
			sql.append(" AND CLOSEDATE <= TO_DATE('" + escapeSql(filter.getCloseEndDate())+"','yyyy-mm-dd')");
		if(filter.getProposer() != null && filter.getProposer().length() > 0)
			sql.append(" AND PROPOSER='" + escapeSql(filter.getProposer()) + "'");
		if(filter.getNextAuditor() != null && filter.getNextAuditor().length() > 0)
			sql.append(" AND NEXTAUDITOR='" + escapeSql(filter.getNextAuditor()) + "'");
		if(filter.getProposerDept() != null && filter.getProposerDept().length() > 0)
			sql.append(" AND PROPOSER IN (SELECT ID FROM SWP_ADT_STAFF WHERE DEPT='" + escapeSql(filter.getProposerDept()) + "')");
		if(filter.getNextAuditorDept() != null && filter.getNextAuditorDept().length() > 0)
			sql.append(" AND NEXTAUDITOR IN (SELECT ID FROM SWP_ADT_STAFF WHERE DEPT='" + escapeSql(filter.getNextAuditorDept()) + "')");
		if( filter.getTargetProposer() != null && filter.getTargetProposer().length > 0)
			sql.append(getAgentSql(filter.getTargetProposer(),"PROPOSER"));
		if( filter.getTargetNextAuditor() != null && filter.getTargetNextAuditor().length > 0)
			sql.append(getAgentSql(filter.getTargetNextAuditor(),"NEXTAUDITOR"));
		// Any auditor, auditor department, auditor target or operation criterion switches on one
		// subquery over the audit table. An apply matches only when at least one of its audit rows
		// meets all the given audit criteria together.
		boolean refAudit = false;
		if( filter.getOperation() != -1 )
			refAudit = true;
		if( filter.getAuditor() != null && filter.getAuditor().length() > 0)
			refAudit = true;
		if( filter.getAuditorDept() != null && filter.getAuditorDept().length() > 0)	
			refAudit = true;
		if( filter.getTargetAuditor() != null && filter.getTargetAuditor().length > 0)	
			refAudit = true;		
		if(refAudit) {
			sql.append(" AND ID IN (SELECT DISTINCT APPLYID FROM SWP_ADT_AUDIT WHERE 1=1");
			if(filter.getAuditor() != null && filter.getAuditor().length() > 0)
				sql.append(" AND AUDITOR ='" + escapeSql(filter.getAuditor()) + "'");
			if(filter.getAuditorDept() != null && filter.getAuditorDept().length() > 0)
				sql.append(" AND AUDITOR IN (SELECT ID FROM SWP_ADT_STAFF WHERE DEPT='" + escapeSql(filter.getAuditorDept()) + "')");
			if( filter.getTargetAuditor() != null && filter.getTargetAuditor().length > 0)
				sql.append(getAgentSql(filter.getTargetAuditor(),"AUDITOR"));
			if( filter.getOperation() != -1 )
				sql.append(" AND OPERATION = "+filter.getOperation());			
			sql.append(")");
		}
		// The caller's order text goes into the SQL verbatim only after isOrderClause accepts all
		// of it. Otherwise the newest ids come first.
		if( filter.getOrder() == null || filter.getOrder().length() == 0 || !isOrderClause(filter.getOrder()) ) 
			sql.append(" ORDER BY ID DESC");
		else
			sql.append(" ORDER BY " + filter.getOrder());
		return sql.toString();		
	}	
	
	// accepts a comma separated list of apply columns, each optionally followed by ASC/DESC and NULLS FIRST/LAST
	private boolean isOrderClause(String order) {
		// Terms are upper-cased before checking. For example, "status desc, applyDate nulls last"
		// splits into STATUS DESC and APPLYDATE NULLS LAST, and both pass. Leftover words or an
		// unknown first word reject the whole clause.
		String[] terms = order.split(",");
		for( int i = 0; i < terms.length; i++ ) {
			String[] words = terms[i].trim().toUpperCase().split("\\s+");
			if( !isApplyColumn(words[0]) )
				return false;
			int k = 1;
			if( k < words.length && ("ASC".equals(words[k]) || "DESC".equals(words[k])) )
				k++;
			// NULLS is honoured only when FIRST or LAST follows it. A lone NULLS leaves k short of
			// the word count, so the term is rejected.
			if( k + 1 < words.length && "NULLS".equals(words[k]) && ("FIRST".equals(words[k+1]) || "LAST".equals(words[k+1])) )
				k += 2;
			if( k != words.length )
				return false;
		}
		return true;
	}
	
	/**
	 * The caller has already upper-cased the input, so the fixed columns match exactly. Mapped
	 * columns of every type are compared ignoring case. Before init runs, only the fixed nine are
	 * accepted.
	 */
	private boolean isApplyColumn(String column) {
		String[] fixed = {"ID","TYPE","PROPOSER","APPLYDATE","CLOSEDATE","STATUS","ACTION","NEXTAUDITOR","AIM"};
		for( int i = 0; i < fixed.length; i++ ) {
			if( fixed[i].equals(column) )
				return true;
		}
		Iterator iter = apply2Col.values().iterator();
		while( iter.hasNext() ) {
			String c = (String)iter.next();
			if( c != null && c.equalsIgnoreCase(column) )
				return true;
		}
		return false;
	}
	
	
	/**
	 * Returns 0 for a null filter. It shares getFilterString with getApplyByFilter, so the count
	 * always reflects the same conditions as the listed rows.
	 */
	public int getApplyCountByFilter(Connection conn, ApplyFilter filter) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( filter == null )
			return 0;
		PreparedStatement ps = null;
		ResultSet rs = null;		
		String sql = getFilterString(filter);		
		int total = 0;
		try {
			String countSql = "SELECT COUNT(*) " + sql;
			ps = conn.prepareStatement(countSql);
			rs = ps.executeQuery();
			if( rs.next()) {
				total = rs.getInt(1);
			}
		} catch(Exception e ) {
			throw e;
		} finally {
			BeanUtil.closeResource(rs, ps);
		}
		return total;
	}
	
	/**
	 * Returns null for a null filter and otherwise a list, which may be empty. Paging applies only
	 * when pageSize is positive and curPage is not negative.
	 */
	public List getApplyByFilter(Connection conn, ApplyFilter filter) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( filter == null )
			return null;
		PreparedStatement ps = null;
		ResultSet rs = null;		
		String sql = getFilterString(filter);
		try {
			int pageSize = filter.getPageSize();
			int curPage = filter.getCurPage();
			String querySql = null;
			if( pageSize > 0 && curPage >= 0 ) {
				// Ordering sits in the innermost query, so ROWNUM numbers rows after sorting. For
				// example, pageSize 10 and curPage 3 keep ROWNUM <= 30 and then NO > 20, which
				// gives rows 21 to 30. A curPage of 0 passes the test but yields an empty page.
				// The extra NO column is ignored because rows are read by column name.
				querySql = "SELECT * FROM (SELECT ROWNUM NO,T.* FROM (SELECT * "+ sql + ")T WHERE ROWNUM <= " + curPage*pageSize+") WHERE NO>" + (curPage-1)*pageSize;
			} else {
				querySql = "SELECT * " + sql;
			}
			if( logger.isDebugEnabled())
				logger.debug(querySql);
			ps = conn.prepareStatement(querySql);
			rs = ps.executeQuery();
			List list = new ArrayList();
			while(rs.next()) {
				Apply apply = getApplyByRs(rs);
				list.add(apply);
			}
			return list;
		} catch(Exception e ) {
			throw e;
		} finally {
			BeanUtil.closeResource(rs, ps);
		}
	}
	
	/**
	 * Returns null when either key is empty, and an empty list when the apply has no items of that
	 * type.
	 */
	public List getApplyItemByApplyIdAndItemType(Connection conn, String applyId,String itemType) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if (isNotNull(applyId)==false||isNotNull(itemType)==false)
			return null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM SWP_ADT_ITEM" 
        	+ " WHERE APPLYID='"+ escapeSql(applyId) + "' AND TYPE='"+ escapeSql(itemType) + "'";
		try {	
			ps = conn.prepareStatement( sql.toString() );
			rs = ps.executeQuery();
			List list = new ArrayList();
			while( rs.next() ) {
				ApplyItem item = getItemByRs(rs);
				list.add(item);
			}
			return list;
		} catch(Exception e ) {
			throw e;
		} finally {
			BeanUtil.closeResource(rs, ps);
		}
	}	
	

	/**
	 * An apply without an id is inserted under a freshly generated id. One with an id is updated,
	 * and only STATUS and the submit attributes are written, so TYPE and ACTION never change after
	 * insert. Column names and values come from the same loop over attrNames, which keeps them
	 * aligned. Returns the new or existing id.
	 */
	public String saveApply(Connection conn, Apply apply) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( apply == null )
			return null; 
		PreparedStatement ps = null;
		StringBuffer sql = null;
		String returnId;
		String[] attrNames = apply.getAttributeNames(Apply.ATTR_TYPE_SUBMIT);
		if( isNotNull(apply.getId()) == false ) {
			returnId = getNextApplyId();			
			sql = new StringBuffer("INSERT INTO SWP_ADT_APPLY(ID,TYPE,ACTION,STATUS");						 
			if( attrNames != null ) {
				for(int i = 0; i < attrNames.length; i++ ) {
					sql.append("," + getApplyAttributeColumnName(apply.getType(),attrNames[i]));
				}
			}
			sql.append(") VALUES(");
			sql.append("'" + returnId + "'");
			sql.append( ",'" + escapeSql(apply.getType()) + "'");
			sql.append( "," + apply.getAction());
			sql.append( "," + apply.getStatus());
			if( attrNames != null ) {
				for(int i = 0; i < attrNames.length; i++ ) {
					sql.append("," + getSqlParameter(getApplyAttributeColumnType(apply.getType(),attrNames[i]), apply.getAttribute(attrNames[i]) ));
				}
			}
			sql.append(")");		
		} else {
			returnId = apply.getId();
			sql = new StringBuffer("UPDATE SWP_ADT_APPLY SET STATUS=" + apply.getStatus());
			if( attrNames != null ) {
				for(int i = 0; i < attrNames.length; i++ ) {
					sql.append("," + getApplyAttributeColumnName(apply.getType(),attrNames[i])
						+ "=" + getSqlParameter(getApplyAttributeColumnType(apply.getType(),attrNames[i]),apply.getAttribute(attrNames[i])));
				}
			}
			sql.append(" WHERE ID = '" + escapeSql(apply.getId()) + "'");	
		}
		try {
			if( logger.isDebugEnabled())
				logger.debug("saveApply : " + sql.toString());
			ps = conn.prepareStatement(sql.toString());
			ps.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps);
		}
		return returnId;
	}
	
	/**
	 * Silently does nothing when the value is null, any key is empty, or the name has no column
	 * for that type.
	 */
	public void saveApplyAttribute(Connection conn, String id, String type,String name, Object value) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( value == null )
			return;
		if (isNotNull(id)==false||isNotNull(name)==false||isNotNull(type)==false)
			return;
		if( isNotNull(getApplyAttributeColumnName(type,name)) == false )
			return;		
		PreparedStatement ps = null;
		StringBuffer sql = new StringBuffer("UPDATE SWP_ADT_APPLY SET ");
		sql.append(getApplyAttributeColumnName(type,name)+"="+getSqlParameter(getApplyAttributeColumnType(type,name),value));
		sql.append(" WHERE ID = '" + escapeSql(id) + "'");
		try {
			if( logger.isDebugEnabled())
				logger.debug(sql.toString());
			ps = conn.prepareStatement(sql.toString());
			ps.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps);
		}		
	}	
	
	/**
	 * Unmapped names are skipped. The update runs only if at least one mapped name has a non-null
	 * value, and in that case mapped names holding null are written as SQL null too. An empty type
	 * maps nothing, so no statement runs.
	 */
	public void saveApplyAttributes(Connection conn,String id,String type,Map attrs) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if (isNotNull(id)==false||isNotNull(attrs)==false)
			return;
		boolean needUpdate = false;
		StringBuffer sql = new StringBuffer("UPDATE SWP_ADT_APPLY SET ");
		Iterator iter = attrs.keySet().iterator();
		while(iter.hasNext()) {
			String name = (String)iter.next();
			if( getApplyAttributeColumnName(type,name) != null && attrs.get(name) != null)
				needUpdate = true;
			if( getApplyAttributeColumnName(type,name) != null )
				sql.append(getApplyAttributeColumnName(type,name)+"="
					+ getSqlParameter(getApplyAttributeColumnType(type, name), attrs.get(name)) +",");
		}
		if(needUpdate) {
			PreparedStatement ps = null;
			// Drops the comma after the last assignment before the WHERE is added.
			sql.deleteCharAt(sql.length()-1);
			sql.append(" WHERE ID = '" + escapeSql(id) + "'");
			try {
				if( logger.isDebugEnabled())
					logger.debug(sql.toString());
				ps = conn.prepareStatement(sql.toString());
				ps.executeUpdate();
			} catch(Exception e) {
				throw e;
			} finally {
				BeanUtil.closeResource(ps);
			}
		}
	}
	

	/**
	 * type 0 returns only current audits, 1 only deprecated ones, and any other value returns all
	 * of them, oldest audit date first. Returns null for an empty apply id.
	 */
	public List getApplyAuditByApplyId(Connection conn, String applyId, int type) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( isNotNull(applyId) == false )
			return null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM SWP_ADT_AUDIT WHERE APPLYID='" + escapeSql(applyId) + "'"; 
		if( 0 == type)
			sql += " AND DEPRECATED=0";
		if( 1 == type)
			sql += " AND DEPRECATED=1";
		sql += " ORDER BY AUDITDATE";
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			List list = new ArrayList();
			while(rs.next()) {
				Audit audit = getAuditByRs(rs);
				list.add(audit);
			}
			return list;
		} catch(Exception e ) {
			throw e;
		} finally {
			BeanUtil.closeResource(rs, ps);
		}
	}	
	
	/**
	 * AUDITDATE comes from the database clock, not from the Audit object. Audits without an apply
	 * id are skipped. Each call inserts a new row; nothing is ever updated.
	 */
	public void saveAudit(Connection conn, Audit audit) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( audit == null )
			return;
		if( isNotNull(audit.getApplyId()) == false )
			return;
		PreparedStatement ps = null;		
		String sql = "INSERT INTO SWP_ADT_AUDIT (APPLYID,STATUS,NEXTSTATUS,AUDITOR,NEXTAUDITOR,AUDITDATE,OPERATION,TEXT)"
			+" VALUES(?,?,?,?,?,SYSDATE,?,?)";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, audit.getApplyId());
			ps.setInt(2, audit.getStatus());
			ps.setInt(3, audit.getNextStatus());
			ps.setString(4, audit.getAuditor());
			ps.setString(5, audit.getNextAuditor());
			ps.setInt(6, audit.getOperation());
			ps.setString(7, audit.getText());
			ps.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps);
		}
	}
	
	/**
	 * Builds yyyyMMdd from the local clock and then a six-digit sequence. The counter restarts
	 * only when the year advances, not each day, so it keeps counting across days of the same
	 * year.
	 */
	public String getNextApplyId() {
		long seqId = 0;
		String  id = "";       
		String  padding = "000000";  
		// id is yyyyMMdd followed by a six digit sequence number
		Calendar calendar = new GregorianCalendar();  
		id = Integer.toString(calendar.get(Calendar.YEAR));
		if( calendar.get(Calendar.MONTH) + 1 > 9 )
			id += Integer.toString(calendar.get(Calendar.MONTH) + 1);
		else
			id += "0" + Integer.toString(calendar.get(Calendar.MONTH) + 1);
		if( calendar.get(Calendar.DATE) > 9)
			id += Integer.toString(calendar.get(Calendar.DATE));
		else
			id += "0" + Integer.toString(calendar.get(Calendar.DATE));
	
		// Also covers the first call on an instance whose year is still 0. That instance starts at
		// code 1 in the current year.
		if(year < calendar.get(Calendar.YEAR)){
			year = calendar.get(Calendar.YEAR);
			code = 0;
		}
		code++;
		// After 999999 the sequence wraps back to 1 instead of growing to seven digits.
		if(code == 1000000) code = 1;		
		// Left-pads code to six digits. For example, code 42 has length 2, takes "0000" from
		// padding and yields "000042".
		id += padding.substring(0,padding.length() - Long.toString(code).length());
		id += Long.toString(code);	
		seqId = (Long.parseLong(id));
		return String.valueOf(seqId);              
	}	
	
	/**
	 * The result is ITEM_PREFIX followed by whatever StringUtil.uuid returns. saveApplyItems calls
	 * this once per inserted item.
	 */
	public String getNextItemId() {
		return ITEM_PREFIX + StringUtil.uuid();	
	}
	
	/**
	 * Conversion codes that select a branch in psSet and getSqlParameter.
	 */
	public static int SQLTYPE_INT 		= 0;
	public static int SQLTYPE_DOUBLE 	= 1;
	public static int SQLTYPE_VARCHAR  = 2;
	public static int SQLTYPE_DATE		= 3;
	
	/**
	 * Only the fixed property names get non-text types: the two dates map to DATE, and status and
	 * action to INT. Every mapped attribute of any type is treated as VARCHAR.
	 */
	private int getApplyAttributeColumnType(String type, String name) {		
		if( "id".equals(name) )
			return SQLTYPE_VARCHAR;
		if ("type".equals(name))
			return SQLTYPE_VARCHAR;
		if ("proposer".equals(name))
			return SQLTYPE_VARCHAR;
		if ("applyDate".equals(name))
			return SQLTYPE_DATE;
		if ("closeDate".equals(name))
			return SQLTYPE_DATE;
		if ("status".equals(name))
			return SQLTYPE_INT;
		if ("action".equals(name))
			return SQLTYPE_INT;
		if ("nextAuditor".equals(name))
			return SQLTYPE_VARCHAR;
		if ("aim".equals(name))
			return SQLTYPE_VARCHAR;
		return SQLTYPE_VARCHAR;		
	}
	
	/**
	 * Every item attribute, fixed or mapped, resolves to VARCHAR, so item values are always bound
	 * as strings.
	 */
	private int getItemAttributeColumnType(String type, String name) {
		if( "id".equals(name))
			return SQLTYPE_VARCHAR;  
		if ("applyId".equals(name))
			return SQLTYPE_VARCHAR;
		if ("type".equals(name))
			return SQLTYPE_VARCHAR;
		return SQLTYPE_VARCHAR;
	}
	
	
	/**
	 * Expects the cursor to be on a row already and does not advance it. Fixed columns are read
	 * directly, and each ATTR_TYPE_OTHER attribute is read as a string from its mapped column for
	 * that row's TYPE.
	 */
	private Apply getApplyByRs(ResultSet rs) throws Exception{
		if( rs == null )
			return null;
		
		Apply apply = Apply.createApply(rs.getString("TYPE"));
		apply.setId(rs.getString("ID"));
		apply.setProposer(rs.getString("PROPOSER"));
		apply.setStatus(rs.getInt("STATUS"));
		apply.setApplyDate(rs.getDate("APPLYDATE"));
		apply.setCloseDate(rs.getDate("CLOSEDATE"));
		apply.setNextAuditor(rs.getString("NEXTAUDITOR"));
		apply.setAction(rs.getInt("ACTION"));
		apply.setAim(rs.getString("AIM"));
		String[] attrNames = apply.getAttributeNames(Apply.ATTR_TYPE_OTHER);
		for( int i = 0; i < attrNames.length; i ++ ) {
			String column = getApplyAttributeColumnName(rs.getString("TYPE"),attrNames[i]);
			String value = rs.getString(column);
			apply.setAttribute(attrNames[i],value);
		}
		
		return apply;
	}
	
	/**
	 * Every ATTR_TYPE_ALL attribute of the item type is read as a string from its mapped column.
	 */
	private ApplyItem getItemByRs(ResultSet rs) throws Exception {
		if( rs == null ) 
			return null;
		ApplyItem item = ApplyItem.createApplyItem(rs.getString("TYPE"));
		item.setId(rs.getString("ID"));
		item.setApplyId(rs.getString("APPLYID"));
		String[] attrNames = item.getAttributeNames(ApplyItem.ATTR_TYPE_ALL);
		for( int i = 0; i < attrNames.length; i++ ) {
			item.setAttribute(attrNames[i],rs.getString(getItemAttributeColumnName(rs.getString("TYPE") , attrNames[i]) ));
		}
		return item;
	}
	
	/**
	 * The DEPRECATED flag is not carried into the Audit object.
	 */
	private Audit getAuditByRs(ResultSet rs) throws Exception {
		if( rs == null )
			return null;
		Audit audit = new Audit();
		audit.setApplyId(rs.getString("APPLYID"));
		audit.setAuditDate(rs.getDate("AUDITDATE"));
		audit.setAuditor(rs.getString("AUDITOR"));
		audit.setNextAuditor(rs.getString("NEXTAUDITOR"));
		audit.setStatus(rs.getInt("STATUS"));
		audit.setNextStatus(rs.getInt("NEXTSTATUS"));
		audit.setOperation(rs.getInt("OPERATION"));
		audit.setText(rs.getString("TEXT"));
		return audit;
	}
	
	/**
	 * True only for a non-empty String, any Date, or a non-empty Collection or Map. Numbers and
	 * every other type count as "not set".
	 */
	private boolean isNotNull(Object value) {
		if( value == null )
			return false;
		if( value.getClass().equals(java.lang.String.class) && ((String)value).length() > 0 )
			return true;
		if( value instanceof Date )
			return true;
		if( value instanceof Collection && ((Collection)value).size() > 0 )
			return true;
		if( value instanceof Map && ((Map)value).size() > 0 )
			return true;
		return false;
	}
	
	// doubles single quotes so the value can sit inside an SQL string literal
	private String escapeSql(Object value) {
		if( value == null )
			return null;
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Saves the apply first so its id is known, then stamps that id onto dependent rows. No commit
	 * or rollback is issued here, so the connection's own commit mode decides whether a save that
	 * stops partway stays in the database.
	 */
	public String saveApplyAll(Connection conn, Apply apply) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( apply == null )
			return null;
		if( logger.isDebugEnabled())
			logger.debug("------Save Apply------");
		String returnId = saveApply(conn,apply);

		if( logger.isDebugEnabled())
			logger.debug("------Save Attachment------");		
		List attachList = apply.getAddAttach();
		if(isNotNull(attachList)) {
			// New attachments always receive this apply's id, overwriting whatever they carried.
			for(int i = 0; i < attachList.size(); i++)
				((ApplyItem)attachList.get(i)).setApplyId(returnId);
			saveApplyItems(conn,attachList);
		}
		String[] deleteAttach = apply.getDeleteAttach();
		if(deleteAttach != null && deleteAttach.length > 0) {	
			logger.debug("------isNotNull Attachment------");	
			deleteApplyItem(conn, apply.getDeleteAttach(), returnId);
		}
		if( logger.isDebugEnabled())
			logger.debug("------Save Items------");
		Map items = apply.getItems();
		logger.debug("item map size : "+ (items == null ? 0 : items.size()));
		if(isNotNull(items)) {
			Iterator iter = items.keySet().iterator();
			while(iter.hasNext()) {
				String type = (String)iter.next();
				List list = (List)items.get(type);
				if( list == null || list.size() == 0 )
					continue;
				if( logger.isDebugEnabled())
					logger.debug("------Item Type : " + type + "------");
				List insert = new ArrayList();
				List update = new ArrayList();
				List notDelete = new ArrayList();
				// Within one type, items that already have an id are updates and must survive.
				// Items without an id are new and get inserted.
				for( int i = 0; i < list.size(); i++) {
					ApplyItem item = (ApplyItem)list.get(i);
					if( isNotNull(item.getApplyId()) == false )
						item.setApplyId(returnId);				
					if( isNotNull(item.getId()) ){
						logger.debug("not delete : " + item.getId());
						update.add(item);
						notDelete.add(item.getId());
					} else
						insert.add(item);
				}
				String[] delete = null;
				if(isNotNull(notDelete)) {
					delete = new String[notDelete.size()];
					notDelete.toArray(delete);
				}
				// Stored items of this type whose ids are not in the kept list are deleted, or all
				// of them if the list is empty. This runs before the insert, so freshly inserted
				// items, which get new ids, are never removed by it.
				deleteApplyItemNotIn(conn,delete,returnId,type);
				if(isNotNull(insert))
					saveApplyItems(conn,insert);
				if(isNotNull(update))
					saveApplyItems(conn,update);
			}
		}
		if( logger.isDebugEnabled())
			logger.debug("------Save audit------");

		Map audits = apply.getAudits();
		if(isNotNull(audits)) {
			Iterator iter = audits.keySet().iterator();
			while(iter.hasNext()) {
				// Every audit in the map is inserted as a new row, and its apply id is filled in
				// only when missing.
				Audit audit = (Audit)audits.get(iter.next());
				if(isNotNull(audit.getApplyId()) == false)
					audit.setApplyId(returnId);
				saveAudit(conn,audit);
			}
		}
		return returnId;
	}

	
	/**
	 * The first item decides the type, the attribute list and whether the whole batch is an insert
	 * or an update, so callers must pass lists that are uniform in both. saveApplyAll arranges
	 * that by splitting per type and per insert/update.
	 */
	public void saveApplyItems(Connection conn, List items) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( isNotNull(items) == false )
			return;
		
		String type = ((ApplyItem)items.get(0)).getType();
		String[] attrNames = ((ApplyItem)items.get(0)).getAttributeNames(ApplyItem.ATTR_TYPE_SUBMIT);
		boolean insert = !isNotNull(((ApplyItem)items.get(0)).getId());
		if( logger.isDebugEnabled())
            logger.debug("attrNames : " + attrNames.length);
		StringBuffer sql = null;
		if( insert == false ) {
			// An update with no submit attributes has nothing to set, so it returns without
			// writing.
			if( attrNames == null )
				return;
			sql = new StringBuffer("UPDATE SWP_ADT_ITEM SET ");
			for( int j = 0; j < attrNames.length;j++) {
				sql.append(getItemAttributeColumnName(type,attrNames[j])+"=?,");
			}
			// Removes the trailing comma. For example, two attributes give "UPDATE SWP_ADT_ITEM
			// SET C1=?,C2=? WHERE ID=?".
			sql.deleteCharAt(sql.length()-1);
			sql.append(" WHERE ID=?");
		} else {
			sql = new StringBuffer("INSERT INTO SWP_ADT_ITEM(ID,APPLYID,TYPE");
			if( attrNames != null ) {
				for( int j = 0; j < attrNames.length; j++ ) {
					sql.append("," + getItemAttributeColumnName(type, attrNames[j]) );
				}
			}
			sql.append(") VALUES(?,?,?");
			if( attrNames != null ) {
				for( int j = 0; j < attrNames.length; j++ ) {
					sql.append(",?");
				}
			}
			sql.append(")");			
		}
		PreparedStatement ps = null;
		try {
			if( logger.isDebugEnabled())
				logger.debug("saveApplyItems : " + sql.toString());
			ps = conn.prepareStatement(sql.toString());
			for( int i = 0; i < items.size(); i++ ) {
				ApplyItem item = (ApplyItem)items.get(i);
				if( insert ) {
					// Insert parameters 1 to 3 are the new id, apply id and type, and attribute j
					// binds at position 4+j.
					ps.setString(1,getNextItemId());
					ps.setString(2,item.getApplyId());
					ps.setString(3,type);
					if( attrNames != null ) {
						for( int j = 0; j < attrNames.length; j++ ) {
							psSet(ps,getItemAttributeColumnType(type,attrNames[j]),4+j,item.getAttribute(attrNames[j]));
						}
					}
				} else {
					if( attrNames != null ) {
						for( int j = 0; j < attrNames.length; j++ ) {
							psSet(ps,getItemAttributeColumnType(type,attrNames[j]),1+j,item.getAttribute(attrNames[j]));
						}
					}
					// For updates, attributes take positions 1 to n and the item id binds last, at
					// n+1.
					ps.setString(attrNames.length+1,item.getId());
				}
				ps.addBatch();
			}
			ps.executeBatch();
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps);
		}		
	}
	
	
	/**
	 * Binds one value at a position according to its SQLTYPE code. An unknown code throws
	 * SQLException.
	 */
	private void psSet(PreparedStatement ps,int sqlType,int pos,Object value) throws Exception {
		if( ps == null ) {
			throw  new SQLException("PreparedStatement is null");
		}
		// Strings bind as they are, Dates as yyyy-MM-dd HH:mm:ss text and Numbers via toString.
		// Null binds SQL null, and any other object binds "".
		if( sqlType == SQLTYPE_VARCHAR ) {
			if( value == null) {
				ps.setString(pos,null);
				return;
			}
			String newStr = "";
			if( value.getClass().equals(java.lang.String.class )) {
				newStr = (String) value;
			}
			if( value instanceof Date ) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				newStr = sdf.format((Date)value);
			}		
			if( value instanceof Number ) {
				newStr = ((Number)value).toString();
			}
			logger.debug("new Str : " + newStr);
			ps.setString(pos,newStr);
			return;
		}
		
		if( sqlType == SQLTYPE_INT ) {
			if( value == null ) {
				ps.setInt(pos,-1);
				return;
			}
			if( value instanceof Date) {
				long newLong = ((Date)value).getTime();
				ps.setLong(pos,newLong);				
			}			
			int newInt = -1;
			// A non-numeric string throws NumberFormatException, which the callers pass up.
			if( value.getClass().equals(java.lang.String.class)) {
				newInt = Integer.parseInt( (String) value );				
			}
			if( value instanceof Number ) {
				newInt = ((Number)value).intValue();
			}
			ps.setInt(pos,newInt);
			return;
		}
		
		// Null binds 0.0, strings are parsed, numbers are converted, and any other object binds
		// 0.0.
		if( sqlType == SQLTYPE_DOUBLE ) {
			if( value == null ) {
				ps.setDouble(pos,0.0);
				return;
			}
			double newDouble = 0.0;
			if( value.getClass().equals(java.lang.String.class)) {
				newDouble = Double.parseDouble( (String) value );				
			}
			if( value instanceof Number ) {
				newDouble = ((Number)value).doubleValue();
			}
			ps.setDouble(pos,newDouble);
			return;
		}
		
		if( sqlType == SQLTYPE_DATE ) {
			if( value == null ) {
				ps.setDate( pos, null);
				return;
			}
			Date date = new Date();
			// A 10-character string is parsed as yyyy-MM-dd and anything else as yyyy-MM-dd
			// HH:mm:ss. On a parse failure the trace is printed and the current time, set when
			// date was created, is bound instead.
			if( value.getClass().equals(String.class) ) {				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {	
					if( ((String)value).length() == 10 )
						sdf.applyPattern("yyyy-MM-dd");
					date = sdf.parse( (String)value);
				} catch ( ParseException e ) {
					e.printStackTrace();
				}					
			}
			// A Long is taken as milliseconds since the epoch.
			if( value instanceof Long ) {
				date.setTime( ((Long)value).longValue() );	
			}
			if( value instanceof Date ) {
				date = (Date)value;
			}
			ps.setDate( pos, new java.sql.Date(date.getTime()) );
			return;
		}
		throw new SQLException("psSet() : SQLtype is invalid");
		
	}
	
	
	/**
	 * Literal-text counterpart of psSet, used where statements are built by concatenation. Null
	 * becomes the keyword null for every type, and an unknown type code also yields null.
	 */
	private String getSqlParameter(int type,Object value) {
		if( value == null ) {
			return "null";
		}
		// Text is quoted and has its quotes doubled by escapeSql, so it can be embedded in the
		// statement.
		if( type == SQLTYPE_VARCHAR ) {
			String newStr = "";
			if( value.getClass().equals(java.lang.String.class )) {
				newStr = (String) value;
			}
			if( value instanceof Date ) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				newStr = sdf.format((Date)value);
			}		
			if( value instanceof Number ) {
				newStr = ((Number)value).toString();
			}
			return "'"+escapeSql(newStr)+"'";			
		}
		
		if( type == SQLTYPE_INT ) {			
			// A Date becomes its epoch milliseconds written as a number. Strings are parsed,
			// Numbers are truncated by intValue, and other objects give -1.
			if( value instanceof Date) {
				long newLong = ((Date)value).getTime();
				return String.valueOf(newLong);				
			}			
			int newInt = -1;
			if( value.getClass().equals(java.lang.String.class)) {
				newInt = Integer.parseInt( (String) value );				
			}
			if( value instanceof Number ) {
				newInt = ((Number)value).intValue();
			}
			return String.valueOf(newInt);
		}
		
		if( type == SQLTYPE_DOUBLE ) {
			double newDouble = 0.0;
			if( value.getClass().equals(java.lang.String.class)) {
				newDouble = Double.parseDouble( (String) value );				
			}
			if( value instanceof Number ) {
				newDouble = ((Number)value).doubleValue();
			}
			return String.valueOf(newDouble);
		}
		
		// Strings are parsed as in psSet, a Long is taken as epoch milliseconds, and a Date is
		// used directly. The value is then rendered through sdf and wrapped in to_date.
		if( type == SQLTYPE_DATE ) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			if( value.getClass().equals(String.class) ) {				
				try {	
					if( ((String)value).length() == 10 )
						sdf.applyPattern("yyyy-MM-dd");
					date = sdf.parse( (String)value);
				} catch ( ParseException e ) {
					e.printStackTrace();
				}					
			}
			if( value instanceof Long ) {
				date.setTime( ((Long)value).longValue() );	
			}
			if( value instanceof Date ) {
				date = (Date)value;
			}
			return "to_date('"+sdf.format(date)+"','yyyy-mm-dd hh24:mi:ss')";
		}
		
		return "null";
		
	}
	
	
	/**
	 * Deletes the given apply rows, then their item rows, then their audit rows, in batches.
	 * Returns the stored attachment path values, or null when there are none. Ids that match
	 * nothing are accepted without error.
	 */
	public String[] deleteApply(Connection conn, String[] applyIds) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( applyIds == null || applyIds.length == 0 )
			return null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		List pathList = new ArrayList();
		try {
			String sql = "DELETE FROM SWP_ADT_APPLY WHERE ID =?";
			ps = conn.prepareStatement(sql);
			for( int i = 0; i < applyIds.length; i++ ) {
				ps.setString(1,applyIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
			
			// collect the attachment paths before their items are deleted
			StringBuffer sqlb = new StringBuffer("SELECT "+getItemAttributeColumnName("attachment","path")+" FROM SWP_ADT_ITEM WHERE TYPE='attachment' AND APPLYID IN (");
			for( int i = 0; i < applyIds.length; i++ ) {
				sqlb.append("'" + escapeSql(applyIds[i])+"'");
				if( i != applyIds.length - 1 )
					sqlb.append(",");
			}
			sqlb.append(")");
			
			if( logger.isDebugEnabled())
				logger.debug("delete apply sql : " + sqlb);
			ps = conn.prepareStatement(sqlb.toString());
			rs = ps.executeQuery();
			while( rs.next() ) {
				pathList.add(rs.getString(1));
			}
			ps.close();	
			
			sql = "DELETE FROM SWP_ADT_ITEM WHERE APPLYID = ?";
			ps = conn.prepareStatement(sql);
			for( int i = 0; i < applyIds.length; i++ ) {
				ps.setString(1,applyIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();	
			sql = "DELETE FROM SWP_ADT_AUDIT WHERE APPLYID = ?";
			ps = conn.prepareStatement(sql);
			for( int i = 0; i < applyIds.length; i++ ) {
				ps.setString(1,applyIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();		
		} catch(Exception e ) {
			throw e;
		} finally {
			BeanUtil.closeResource(rs,ps);
		}	
		if(pathList.size()>0){
			String[] paths = new String[pathList.size()];
			pathList.toArray(paths);
			return paths;
		}else
			return null;
	}
	
	/**
	 * Each delete must match both the item id and the apply id, so an id belonging to another
	 * apply leaves that row untouched.
	 */
	public void deleteApplyItem(Connection conn, String[] itemIds, String applyId) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( itemIds == null || itemIds.length == 0)
			return;
		PreparedStatement ps = null;
		try {
			String sql = "DELETE FROM SWP_ADT_ITEM WHERE ID = ? AND APPLYID = ?";
			ps = conn.prepareStatement(sql);
			for( int i = 0; i < itemIds.length; i++ ) {				
				logger.debug("delete : " + itemIds[i]);
				ps.setString(1,itemIds[i]);
				ps.setString(2,applyId);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps);
		}		
	}
	
	
	/**
	 * Keeps only the listed ids among this apply's items of the given type. For example, {a,b}
	 * adds "AND ID NOT IN ('a','b')", while a null or empty array deletes every item of that type
	 * for the apply.
	 */
	public void deleteApplyItemNotIn(Connection conn,String[] itemIds,String applyId,String type) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		StringBuffer sql = new StringBuffer("DELETE FROM SWP_ADT_ITEM" 
				   + " WHERE APPLYID = '" + escapeSql(applyId)
				   + "' AND TYPE = '" + escapeSql(type) +"'");
		if( itemIds != null && itemIds.length > 0 ) {
			sql.append(" AND ID NOT IN (");
			int i;
			for( i = 0; i < itemIds.length; i++ ) {
				sql.append("'" + escapeSql(itemIds[i]) + "',");
			}
			sql.deleteCharAt(sql.length()-1);
			sql.append(")");
		}
		if( logger.isDebugEnabled())
			logger.debug("SQL : " + sql.toString());
		PreparedStatement ps = null;	
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps);
		}
	}
	/**
	 * Marks every audit of the apply as deprecated instead of deleting it, so
	 * getApplyAuditByApplyId with type 0 no longer returns those rows but type 1 still does. An
	 * empty id does nothing.
	 */
	public void dropAudit(Connection conn, String applyId) throws Exception {
		if( conn == null ) {
			throw new SQLException("Connection is null");
		}
		if( applyId == null || applyId.length() == 0 )
			return;
		PreparedStatement ps = null;		
		try {
			String sql = "UPDATE SWP_ADT_AUDIT SET DEPRECATED=1 WHERE APPLYID = ?";
			ps = conn.prepareStatement(sql);			
			ps.setString(1,applyId);
			ps.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps);
		}
	}

}
