/*
 * Reads and adjusts KPI scores held in database tables, grouping rows into City objects that each
 * carry a list of Kpi entries with their Score. Every query method borrows a connection from the
 * static DataSource, binds values through prepared statements, and releases resources through
 * BeanUtil.closeResource. The grouping methods run a count query first and stop on that count so
 * that the last group is also added. KPI names, KPI parent ids and city names come from three
 * static maps that are filled lazily or by reloadCache. Result lists whose totals need ranking
 * pass through sort, and modify writes an adjusted score, rolls it up to the parent KPI and calls
 * database procedures.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh;

import com.ralsarex.toptea.util.BeanUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * Holds no per-instance state: the data source and the caches are static, so every instance shares
 * them.
 */
public class ScoreManager {
	/**
	 * Shared by all instances and set through the instance method setSource. Every query method
	 * dereferences it, so it must be set before any other call.
	 */
	private static DataSource source;

	/**
	 * Maps an area code to its city name, as read from KPI_AREA_CODE.
	 */
	private static Map city_map;

	/**
	 * Maps a KPI category oid to its name.
	 */
	private static Map kname_map;

	/**
	 * Maps a KPI category oid to its parent oid; root categories map to null.
	 */
	private static Map kparent_map;

	private static Category logger = Category.getInstance(ScoreManager.class);
	
	/**
	 * Rebuilds all three caches in turn. It holds the same class lock as the lazy getters, so no
	 * getter can see a half-built set. If a query fails, getCityMap or getKpiMap logs the error
	 * and the cache becomes an empty map.
	 */
	public static synchronized void reloadCache() {
		city_map = getCityMap();
		kname_map = getKpiMap("name");
		kparent_map = getKpiMap("parentId");
	}

	// turns a comma-separated list of ids into placeholders, collecting the ids
	private static String inPlaceholders(String csv, List params) {
		String[] ids = csv.split(",");
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < ids.length; j++) {
			String id = ids[j].trim();
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1);
			}
			if (j > 0) {
				sb.append(",");
			}
			sb.append("?");
			params.add(id);
		}
		return sb.toString();
	}

	// binds the given values, in order, to the statement's placeholders
	private static void setParams(PreparedStatement ps, List params)
			throws SQLException {
		for (int j = 0; j < params.size(); j++) {
			ps.setString(j + 1, (String) params.get(j));
		}
	}

	/**
	 * Returns one City per area code for a single kpi_date. Each City holds its KPIs, a summed
	 * total and a rank read from KPI_RANK_JS_LOCALE. Empty or null arguments drop their filter.
	 * With no kpis given, only KPIs whose parent is a root category are read. The first query
	 * counts the matching rows so the loop knows which row is the last one.
	 */
	public List getDailyScore(String city_id, String date, String kpis) {
		Connection con = null;

		PreparedStatement ps = null;

		Score score = null;

		Kpi kpi = null;

		City city = null;

		List kpiList = null;

		List cList = new ArrayList();

		List params = new ArrayList();

		double score_total = 0;

		// Starts at "0" so that the first row's area code differs from it and opens the first
		// City.
		String c_id = "0";

		// Counts the rows handled so far, across all cities. It is compared with count to close
		// the final city.
		int i = 0;

		int count = 0;
		String sql1 = "select count(*) as num from KPI_SCORE_JS_LOCALE t" +
				" where 1=1 ";
		String sql = "select t.cid kpi,t.AREACODE city,t.OID oid,t.ADJUSTED_SCORE ascore,t.ORIGINAL_SCORE oscore,t.value,"
				+ "(select k.rank from KPI_RANK_JS_LOCALE k where k.areacode=t.areacode and k.create_date=t.kpi_date)city_rank ,"
				+ "(select l.max_point from KPI_CATEGORY_JS_LOCALE l where l.oid=t.cid) MAX,"
				+"t.rank kpi_rank"
				+ " from KPI_SCORE_JS_LOCALE t where 1=1 ";

		// Appends each filter to both the count query and the data query and adds its value once
		// to params. The shared params list then binds both statements alike.
		if (city_id != null && !"".equals(city_id)) {
			sql1 += " and AREACODE=?";
			sql += " and AREACODE=?";
			params.add(city_id);
		}
		if (date != null && !"".equals(date)) {
			sql1 += " and kpi_date=?";
			sql += " and kpi_date=?";
			params.add(date);
		}
		if (kpis != null && !"".equals(kpis)) {
			String kpiPlaceholders = inPlaceholders(kpis, params);
			sql1 += " and cid in (" + kpiPlaceholders + ")";
			sql += " and cid in (" + kpiPlaceholders + ")";
		} else {
			sql1 += " and t.cid in (select z.oid from kpi_category_js_locale z where z.parent_oid in (select m.oid from kpi_category_js_locale m where m.parent_oid is null))";
			sql += " and t.cid in (select z.oid from kpi_category_js_locale z where z.parent_oid in (select m.oid from kpi_category_js_locale m where m.parent_oid is null))";
		}
		// Sorting by area code keeps each city's rows together, which the change detection in the
		// loop depends on.
		sql += " order by AREACODE,cid";
		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql1);
			setParams(ps, params);

			ResultSet rs = ps.executeQuery();

			// The count query returns one row, so count ends up as the total number of KPI rows
			// the data query will return.
			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement(sql);
			setParams(ps, params);
			rs = ps.executeQuery();

			while (rs.next()) {
				// A new area code starts a new group. Before that, the group being built is
				// finished and added, except when i is 0 and there is no previous group yet.
				if (!c_id.equals(rs.getString(2))) {
					c_id = rs.getString(2);

					if (i != 0) {
						city.setKpiList(kpiList);

						city.setScore_total(String.valueOf(score_total));

						cList.add(city);
					}

					city = new City();
					score_total = 0;

					kpiList = new ArrayList();

					city.setId(c_id);
					// Column 7 is city_rank, the subquery on KPI_RANK_JS_LOCALE for this area and
					// date.
					city.setRank(rs.getString(7));
					// The city name comes from the shared cache, keyed by the row's area code.
					logger.debug(c_id + "****" + getCity_map().get(c_id).toString());
					city.setName(getCity_map().get(c_id).toString());
				}
				score = new Score();
				kpi = new Kpi();

				// A null adjusted score is stored as an empty string for display. The total below
				// uses the adjusted score when one exists and the original score otherwise. For
				// example, adjusted null with original 4.5 adds 4.5, while adjusted 3 with
				// original 4.5 adds 3.
				score
						.setAdj_score(rs.getString(4) == null ? "" : rs
								.getString(4));
				if (rs.getString(4) == null || "".equals(rs.getString(4))) {
					score_total += Double.parseDouble(rs.getString(5));
				} else {
					score_total += Double.parseDouble(rs.getString(4));
				}

				logger.debug("ffffvalue***" + score_total);
				score.setOri_score(rs.getString(5));
				score.setDate(date);
				score.setOid(rs.getString(3));

				kpi.setId(rs.getString(1));
				kpi.setValue(rs.getString(6));
				// MAX is the category's max_point, taken from the correlated subquery.
				kpi.setMax_point(rs.getString("MAX"));
				// The parent id and the name come from the cached category maps rather than from
				// this query.
				kpi.setParent_id(getKparent_map().get(
						rs.getString(1)).toString());
				
				kpi.setName(getKname_map().get(rs.getString(1))
						.toString());

				kpi.setScore(score);

				kpiList.add(kpi);
				i++;
				// The last counted row closes the final city, since no later area-code change will
				// trigger the flush above.
				if (i == count) {
					city.setScore_total(String.valueOf(score_total));
					city.setKpiList(kpiList);
					cList.add(city);
				}
				score = null;
				kpi = null;
			}

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		// Dates ending in "00" are re-ranked by total with sort. For other dates the cities keep
		// the rank read from the database.
		if (date != null && date.endsWith("00")) {
			return sort(cList);
		}

		return cList;
	}

	/**
	 * Ranks cities by score_total, highest first, and writes the rank into each City in place.
	 * Equal totals share a rank, and the next rank skips by the size of the tie. For example,
	 * totals 90.0, 85.0 and 90.0 get ranks 1, 3 and 1. The list order is unchanged, and an empty
	 * or null list is returned as it is.
	 */
	private List sort(List cList) {

		City city = null;

		Map map = null;

		Map tMap = null;

		List aList = null;

		Iterator it = null;

		Object key;

		int k = 1, l = 0;

		if (cList != null && cList.size() > 0) {
			aList = new ArrayList();
			map = new HashMap();
			tMap = new HashMap();
			Map aMap;
			for (int i = 0; i < cList.size(); i++) {
				city = (City) cList.get(i);
				// Collects the distinct total strings. Duplicate totals collapse to one key.
				map.put(city.getScore_total(), city.getScore_total());
			}

			for (it = map.keySet().iterator(); it.hasNext();) {
				key = it.next();
				// Each distinct total is kept as a Double for numeric sorting. The indexes of the
				// cities with that total are stored under its string key in tMap.
				aList.add(new Double(key.toString()));

				aMap = new HashMap();
				for (int i = 0; i < cList.size(); i++) {
					city = (City) cList.get(i);
					if (city.getScore_total().equals(key.toString())) {
						aMap.put(String.valueOf(i), String.valueOf(i));
					}
				}
				tMap.put(key, aMap);
			}

			Collections.sort(aList);

			Iterator it_temp;

			Map temp = null;

			int pos;

			Object key_temp;

			// Walks the sorted totals from highest to lowest. Each key is matched by comparing its
			// text with String.valueOf of the Double; this works because the totals were
			// themselves produced by String.valueOf(double).
			for (int i = aList.size() - 1; i >= 0; i--) {
				for (it = tMap.keySet().iterator(); it.hasNext();) {
					key = it.next();
					if (key.toString().equals(String.valueOf(aList.get(i)))) {
						temp = (Map) tMap.get(key);
						l = temp.size();
						it_temp = temp.keySet().iterator();
						while (it_temp.hasNext()) {
							key_temp = it_temp.next();
							pos = Integer.parseInt(key_temp.toString());
							city = (City) cList.get(pos);
							// Every city in the tie group gets the current rank k.
							city.setRank(String.valueOf(k));

							cList.set(pos, city);
						}
					}
				}
				// l holds the size of the group just ranked, so with ranks 1 and 1 for a tie of
				// two, the next total gets rank 3.
				k = k + l;
			}
			
			return cList;
		}
		return cList;
	}

	/**
	 * Saves the adjusted score of the first KPI in city.getKpiList(), then recomputes the parent
	 * KPI's score as that value plus the sum of its siblings' scores. It logs the change and, for
	 * day dates, re-runs the ranking procedures. All writes share one transaction: it is committed
	 * at the end and rolled back on any SQLException. The city must carry at least one KPI whose
	 * Score has a date, an adjusted score and a statistics flag.
	 */
	public void modify(City city, String reason) {
		Connection con = null;

		PreparedStatement ps = null;
		CallableStatement cs = null;
		Kpi kpi = null;
		Score score = null;
		String p_id = "";
		String oid = "";
		String num = "";
		String date = "";
		String sql3 = "";
		if (city != null) {
			kpi = (Kpi) city.getKpiList().get(0);
			score = kpi.getScore();
			// The parent KPI id is taken from the cached parent map, keyed by the KPI id.
			p_id = getKparent_map().get(kpi.getId()).toString();
			logger.debug("parentid**" + p_id);
			date = score.getDate();
			logger.debug("date**" + date);
			logger.debug("kpiid**" + kpi.getId());
		}
		
		String sql1 = "insert into KPI_LOG_JS_LOCALE values(?,?,?,?,?,?,?)";
		// Finds the oid of the score row being changed. That oid becomes the reference in the log
		// row.
		String sql2 = "select t.oid from KPI_SCORE_JS_LOCALE t where t.cid=? and t.kpi_date=? and t.areacode=?";
		// Sums the sibling KPIs under the same parent for this date and area, excluding the KPI
		// being changed. Each sibling uses its adjusted score, falling back to its original score.
		// The outer nvl yields 0 when there are no siblings.
		sql3 = "select nvl(sum(nvl(t.adjusted_score,t.original_score)),0) from kpi_score_js_locale t"
				+ " where t.kpi_date=? and t.areacode=?  "
				+ "and t.cid in (select f.oid from KPI_CATEGORY_JS_LOCALE f where f.parent_oid=?) and t.cid <>?";
		// The same update is used twice: once for the changed KPI and once for its parent row.
		String sql4 = "update KPI_SCORE_JS_LOCALE t set t.adjusted_score=?,t.STATISTICS_FLAG=?"
		 + " where t.cid=? and t.kpi_date=? and t.areacode=?";

		try {
			con = source.getConnection();
			ResultSet rs = null;
			ps = con.prepareStatement(sql2);
			ps.setString(1, kpi.getId());
			ps.setString(2, date);
			ps.setString(3, city.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				oid = rs.getString(1);
			}
			
			logger.debug("oid**" + oid);

			// Auto-commit is turned off only after the read, so the update, the log insert, the
			// parent update and the procedure calls commit or roll back together.
			con.setAutoCommit(false);

			ps.close();
			ps = con.prepareStatement(sql4);

			ps.setString(1, score.getAdj_score());
			ps.setString(2, score.getStaFlag());
			ps.setString(3, kpi.getId());
			ps.setString(4, date);
			ps.setString(5, city.getId());
			ps.executeUpdate();
			ps.close();
			ps = con.prepareStatement(sql3);

			ps.setString(1, date);
			ps.setString(2, city.getId());
			ps.setString(3, p_id);
			ps.setString(4, kpi.getId());
			// The sibling sum is read after the child update. The child is excluded by cid, so
			// that update does not change this sum.
			rs = ps.executeQuery();
			while (rs.next()) {
				num = rs.getString(1);
			}
			logger.debug("num**" + num);
			// Adds the new adjusted score to the sibling sum. For example, siblings summing to
			// 12.0 and a new adjusted score of 3.5 give a parent score of 15.5. A non-numeric
			// adjusted score throws NumberFormatException, which the SQLException handler does not
			// catch.
			num = String.valueOf(Double.parseDouble(num)
					+ Double.parseDouble(score.getAdj_score()));

			ps.close();
			ps = con.prepareStatement(sql1);
			// The log row holds a new UUID, the score row's oid, the old and new scores, the
			// current time, the fixed user "root" and the reason.
			ps.setString(1, UUIDFactory.create().createUUID().toString());
			ps.setString(2, oid);
			ps.setString(3, score.getOri_score());
			ps.setString(4, score.getAdj_score());
			ps.setTimestamp(5, new Timestamp((new Date(System
					.currentTimeMillis())).getTime()));
			ps.setString(6, "root");
			ps.setString(7, reason);

			ps.addBatch();

			ps.executeBatch();

			ps.close();
			ps = con.prepareStatement(sql4);
			ps.setString(1, num);
			ps.setString(2, score.getStaFlag());
			ps.setString(3, p_id);
			ps.setString(4, date);
			ps.setString(5, city.getId());
			ps.addBatch();

			ps.executeBatch();

			// Dates ending in "00" skip both procedures. Other dates re-run the daily ranking for
			// that date.
			if (!date.endsWith("00")) {
				cs = con
						.prepareCall("begin\n PKG_EVALUATE_INDICATOR.p_daily_rank(?);\n end;\n");
				cs.setString(1, date);
				cs.executeUpdate();

				// a day of an earlier month also re-evaluates that month
				Calendar cal = new GregorianCalendar();
				DateFormat df = new SimpleDateFormat("yyyyMM");
				// Compares the date's characters without its last two (its yyyyMM part) with the
				// current yyyyMM as integers. When it is earlier, the monthly evaluation runs for
				// that month's key, formed by the yyyyMM part plus "00".
				if (Integer.parseInt(date.substring(0, date.length() - 2)) < Integer
						.parseInt(df.format(cal.getTime()))) {
					cs.close();
					cs = con
							.prepareCall("begin\n PKG_EVALUATE_INDICATOR.p_monthly_evalute(?);\n end;\n");
					cs.setString(1, date.substring(0, date.length() - 2) + "00");
					cs.executeUpdate();
				}
			}

			con.commit();
		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				logger.error(e1.getMessage(), e1);
			}
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(cs, ps, con);
		}

	}

	/**
	 * Lists every area as a City with only its id and name set, ordered by id. A failed query is
	 * logged and yields the rows read so far.
	 */
	public List getCities() {
		Connection con = null;

		PreparedStatement ps = null;

		List cityList = new ArrayList();

		City city = null;

		String sql = "select t.id,t.name from KPI_AREA_CODE t order by t.id";

		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				city = new City();
				city.setId(rs.getString(1));
				city.setName(rs.getString(2));

				cityList.add(city);
				city = null;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return cityList;
	}

	/**
	 * Builds the area-code-to-name map behind city_map. On SQLException it returns whatever was
	 * read before the error, possibly an empty map.
	 */
	private static Map getCityMap() {
		Connection con = null;

		PreparedStatement ps = null;

		Map cMap = new HashMap();

		String sql = "select t.id,t.name from KPI_AREA_CODE t order by t.id";

		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				cMap.put(rs.getString(1), rs.getString(2));
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return cMap;
	}

	/**
	 * Builds one of the two category maps from the same query. "name" maps oid to name, "parentId"
	 * maps oid to parent_oid, and any other value leaves the map empty.
	 */
	private static Map getKpiMap(String type) {
		Connection con = null;

		PreparedStatement ps = null;

		Map kMap = new HashMap();

		String sql = "select t.oid,t.name,t.max_point,t.parent_oid from KPI_CATEGORY_JS_LOCALE t order by oid";

		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				if (type.equals("name")) {
					kMap.put(rs.getString(1), rs.getString(2));
				} else if (type.equals("parentId")) {
					kMap.put(rs.getString(1), rs.getString(4));
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return kMap;
	}

	/**
	 * Returns the KPIs one level below a root category, ordered by oid. A non-empty type also
	 * filters on entry_method.
	 */
	public List getKpis(String type) {
		Connection con = null;

		PreparedStatement ps = null;

		List kpiList = new ArrayList();

		List params = new ArrayList();

		Kpi kpi = null;

		String sql = "select t.oid,t.name,t.parent_oid ,t.max_point from KPI_CATEGORY_JS_LOCALE t where t.oid in "
				+ " (select z.oid from kpi_category_js_locale z where z.parent_oid in (select m.oid from kpi_category_js_locale m where m.parent_oid is null)) ";

		if (type != null && !"".equals(type)) {
			sql += " and t.entry_method=?";
			params.add(type);
		}
		sql += " order by oid";
		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);
			setParams(ps, params);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				kpi = new Kpi();

				kpi.setId(rs.getString(1));
				kpi.setName(rs.getString(2));
				kpi.setParent_id(rs.getString(3));
				kpi.setMax_point(rs.getString(4));
				kpiList.add(kpi);
				kpi = null;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return kpiList;
	}
	
	/**
	 * Runs the same second-level category query as getKpis, with the same optional entry_method
	 * filter, but logs the SQL at error level.
	 */
	public List getMonthKpis(String type) {
		Connection con = null;

		PreparedStatement ps = null;

		List kpiList = new ArrayList();

		List params = new ArrayList();

		Kpi kpi = null;

		String sql = "select t.oid,t.name,t.parent_oid,t.max_point from KPI_CATEGORY_JS_LOCALE t where t.oid in(select l.oid from kpi_category_js_locale l "
			+ "where l.parent_oid in (select m.oid from kpi_category_js_locale m where m.parent_oid is null))";

		if (type != null && !"".equals(type)) {
			sql += " and t.entry_method=?";
			params.add(type);
		}
		sql += " order by oid";
		logger.error("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);
			setParams(ps, params);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				kpi = new Kpi();

				kpi.setId(rs.getString(1));
				kpi.setName(rs.getString(2));
				kpi.setParent_id(rs.getString(3));
				kpi.setMax_point(rs.getString(4));
				kpiList.add(kpi);
				kpi = null;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return kpiList;
	}
	
	/**
	 * Returns the category with the given oid, or null when none matches. If several rows matched,
	 * the last one read would win.
	 */
	public static Kpi getKpi(String kpi_id){
		Connection con = null;
		
		PreparedStatement ps = null;
		
		Kpi kpi = null;
		
		String sql = "select t.oid,t.name,t.parent_oid,t.max_point from KPI_CATEGORY_JS_LOCALE t where t.oid=?";
		
		logger.error("sql*****" + sql + "***");
		
		try {
			con = source.getConnection();
			
			ps = con.prepareStatement(sql);
			ps.setString(1, kpi_id);
			
			ResultSet rs = ps.executeQuery();
			
			while (rs.next()) {
				kpi = new Kpi();
				
				kpi.setId(rs.getString(1));
				kpi.setName(rs.getString(2));
				kpi.setParent_id(rs.getString(3));
				kpi.setMax_point(rs.getString(4));
			}
		}catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		
		return kpi;
		
		
	}

	/**
	 * Returns per-city scores for one kpi_date. With a type, each city's rank is that KPI's own
	 * rank. The rows are that KPI's children when it has any, or the KPI itself when it has none.
	 * Without a type, it covers every second-level KPI and takes the rank from KPI_RANK_JS_LOCALE.
	 * The result is always passed through sort, which replaces those ranks with ranks computed
	 * from the totals.
	 */
	public List getChildKpiScores(String type, String city_id, String date) {
		Connection con = null;

		PreparedStatement ps = null;

		Score score = null;

		Kpi kpi = null;

		City city = null;

		List kpiList = null;

		List cList = new ArrayList();

		// The two statements get separate parameter lists because the data query binds a value in
		// its select list. The count query does not.
		List sql1Params = new ArrayList();

		List sqlParams = new ArrayList();

		List wlsParams = new ArrayList();

		String c_id = "0";

		int i = 0;

		int count = 0;

		double score_total = 0;

		String sql1 = "select count(*) from KPI_SCORE_JS_LOCALE t where t.kpi_date=?";
		sql1Params.add(date);
		String sql = "";
		sql = "select t.cid kpi,t.AREACODE city,t.oid oid,t.ADJUSTED_SCORE ascore,t.original_score oscore,(select k.value from KPI_COLDATA_JS_LOCALE k where k.cid=t.cid and k.areacode=t.areacode  and k.create_date=t.kpi_date) value,";
		String wls = "";
		if (type != null && !"".equals(type)) {
			// This placeholder sits in the select list, before the FROM clause. Its value is
			// therefore added to sqlParams before the date and the shared filter values.
			sql += " (select f.rank from KPI_SCORE_JS_LOCALE f where f.areacode=t.areacode and f.kpi_date=t.kpi_date and f.cid=?) rank,";
			sqlParams.add(type);
			// This is an extra database round trip to decide whether type is a parent KPI or a
			// leaf KPI.
			if (getChildKpis(type).size() > 0) {
				wls += " and t.cid in (select f.oid from KPI_CATEGORY_JS_LOCALE f where f.parent_oid=?)";
			} else {
				wls += " and t.cid =? ";
			}
			wlsParams.add(type);
		} else {
			sql += " (select f.rank from KPI_RANK_JS_LOCALE f where f.areacode=t.areacode and f.create_date=t.kpi_date) rank,";
			wls += " and t.cid in (select f.oid from KPI_CATEGORY_JS_LOCALE f where f.oid in "
					+ " (select z.oid from kpi_category_js_locale z where z.parent_oid in (select m.oid from kpi_category_js_locale m where m.parent_oid is null)))";
		}
		if (city_id != null && !"".equals(city_id)) {
			wls += " and t.AREACODE=?";
			wlsParams.add(city_id);
		}

		// Reason is the subject of the newest log entry for the score row, matched on REF_OID and
		// the maximum HCH_MODIFIED_TIME.
		sql += " (select HCH_SUBJECT from KPI_LOG_JS_LOCALE l where l.REF_OID=t.oid and l.HCH_MODIFIED_TIME=(select max(p.HCH_MODIFIED_TIME) from KPI_LOG_JS_LOCALE p "
				+ "where p.REF_OID=l.REF_OID)) reason, ";
		sql += " (select k.max_point " +
		" from KPI_CATEGORY_JS_LOCALE k where k.oid=t.cid)MAX,t.STATISTICS_FLAG FLAG,";
		sql += " (select k.unit from KPI_CATEGORY_JS_LOCALE k where k.oid=t.cid) UNIT ";
		// The date placeholder follows the select-list placeholder. The filter values are appended
		// after it, which keeps the binding order the same as the SQL text.
		sql += " from KPI_SCORE_JS_LOCALE t where t.kpi_date=?";
		sqlParams.add(date);
		sql1 += wls;
		sql1Params.addAll(wlsParams);
		sql += wls;
		sqlParams.addAll(wlsParams);
		// Both branches apply the same ordering by area and KPI, which the grouping loop depends
		// on.
		if (!date.endsWith("00")) {
			sql += " order by t.AREACODE,t.cid";
		} else {
			sql += " order by t.AREACODE,t.cid";
		}
		logger.error("sql*****" + sql + "***");
		logger.debug("sql1*****" + sql1 + "***");
		System.out.println("sql****" + sql);
		System.out.println("sql1****" + sql1);
		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql1);
			setParams(ps, sql1Params);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement(sql);
			setParams(ps, sqlParams);

			rs = ps.executeQuery();

			while (rs.next()) {
				// Rows are grouped by area code exactly as in getDailyScore. The final group is
				// closed when i reaches count.
				if (!c_id.equals(rs.getString(2))) {
					c_id = rs.getString(2);

					if (i != 0) {
						city.setKpiList(kpiList);

						city.setScore_total(String.valueOf(score_total));
						cList.add(city);
					}

					city = new City();

					kpiList = new ArrayList();

					score_total = 0;

					city.setId(c_id);
					// Column 7 is the rank subquery chosen above.
					city.setRank(rs.getString(7));

					city.setName(getCity_map().get(c_id).toString());
				}
				score = new Score();
				kpi = new Kpi();

				// Here a null adjusted score is stored as null and not as an empty string. The
				// total still falls back to the original score.
				score.setAdj_score(rs.getString(4));
				if (rs.getString(4) == null || "".equals(rs.getString(4))) {
					score_total += Double.parseDouble(rs.getString(5));
				} else {
					score_total += Double.parseDouble(rs.getString(4));
				}

				logger.debug("totalscore***" + score_total);
				score.setOri_score(rs.getString(5));
				score.setReason(rs.getString(8));
				score.setDate(date);
				score.setOid(rs.getString(3));
				score.setStaFlag(rs.getString("FLAG"));

				kpi.setId(rs.getString(1));

				kpi.setMax_point(rs.getString("MAX"));

				// A unit is set only when it is non-empty and not the literal text "null".
				// Otherwise the Kpi's unit is left as it is.
				if (rs.getString("UNIT") != null
						&& !"".equals(rs.getString("UNIT"))
						&& !"null".equals(rs.getString("UNIT"))) {
					kpi.setUnit(rs.getString("UNIT"));
				}

				kpi
						.setValue(rs.getString(6) == null
								|| "".equals(rs.getString(6)) ? ""
								: rs.getString(6));

				kpi.setParent_id(getKparent_map().get(
						rs.getString(1)).toString());
				logger.debug(getKparent_map().get(
						rs.getString(1)).toString());
				kpi.setName(getKname_map().get(rs.getString(1))
						.toString());
				kpi.setScore(score);

				kpiList.add(kpi);

				i++;

				if (i == count) {
					city.setScore_total(String.valueOf(score_total));
					city.setKpiList(kpiList);

					cList.add(city);
				}

				score = null;
				kpi = null;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return sort(cList);
	}

	/**
	 * Works like getChildKpiScores, except that a given type always filters on that exact KPI id,
	 * even when it has children. The result also passes through sort.
	 */
	public List getKpiScore(String type, String city_id, String date) {
		Connection con = null;

		PreparedStatement ps = null;

		Score score = null;

		Kpi kpi = null;

		City city = null;

		List kpiList = null;

		List cList = new ArrayList();

		List sql1Params = new ArrayList();

		List sqlParams = new ArrayList();

		List wlsParams = new ArrayList();

		String c_id = "0";

		int i = 0;

		int count = 0;

		double score_total = 0;

		String sql1 = "select count(*) from KPI_SCORE_JS_LOCALE t where t.kpi_date=?";
		sql1Params.add(date);
		String sql = "";
		sql = "select t.cid kpi,t.AREACODE city,t.oid oid,t.ADJUSTED_SCORE ascore,t.original_score oscore,(select k.value from KPI_COLDATA_JS_LOCALE k where k.cid=t.cid and k.areacode=t.areacode  and k.create_date=t.kpi_date) value,";
		String wls = "";
		if (type != null && !"".equals(type)) {
			// The rank placeholder in the select list is bound first, ahead of the date and the
			// filter values.
			sql += " (select f.rank from KPI_SCORE_JS_LOCALE f where f.areacode=t.areacode and f.kpi_date=t.kpi_date and f.cid=?) rank,";
			sqlParams.add(type);
	
			wls += " and t.cid =? ";
			wlsParams.add(type);
		} else {
			sql += " (select f.rank from KPI_RANK_JS_LOCALE f where f.areacode=t.areacode and f.create_date=t.kpi_date) rank,";
			wls += " and t.cid in (select f.oid from KPI_CATEGORY_JS_LOCALE f where f.oid in "
			+ " (select z.oid from kpi_category_js_locale z where z.parent_oid in (select m.oid from kpi_category_js_locale m where m.parent_oid is null)))";
		}
		if (city_id != null && !"".equals(city_id)) {
			wls += " and t.AREACODE=?";
			wlsParams.add(city_id);
		}

		sql += " (select HCH_SUBJECT from KPI_LOG_JS_LOCALE l where l.REF_OID=t.oid and l.HCH_MODIFIED_TIME=(select max(p.HCH_MODIFIED_TIME) from KPI_LOG_JS_LOCALE p "
			+ "where p.REF_OID=l.REF_OID)) reason, ";
		sql += " (select k.max_point " +
			" from KPI_CATEGORY_JS_LOCALE k where k.oid=t.cid)MAX,t.STATISTICS_FLAG FLAG,";
		sql += " (select k.unit from KPI_CATEGORY_JS_LOCALE k where k.oid=t.cid) UNIT ";
		sql += " from KPI_SCORE_JS_LOCALE t where t.kpi_date=?";
		sqlParams.add(date);
		sql1 += wls;
		sql1Params.addAll(wlsParams);
		sql += wls;
		sqlParams.addAll(wlsParams);
		if (!date.endsWith("00")) {
			sql += " order by t.AREACODE,t.cid";
		} else {
			sql += " order by t.AREACODE,t.cid";
		}
		logger.error("sql*****" + sql + "***");
		logger.debug("sql1*****" + sql1 + "***");
		System.out.println("sql****" + sql);
		System.out.println("sql1****" + sql1);
		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql1);
			setParams(ps, sql1Params);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement(sql);
			setParams(ps, sqlParams);

			rs = ps.executeQuery();

			// One City per area code, closed on an area change or when the row counter reaches
			// count.
			while (rs.next()) {
				if (!c_id.equals(rs.getString(2))) {
					c_id = rs.getString(2);

					if (i != 0) {
						city.setKpiList(kpiList);

						city.setScore_total(String.valueOf(score_total));
						cList.add(city);
					}

					city = new City();

					kpiList = new ArrayList();

					score_total = 0;

					city.setId(c_id);
					city.setRank(rs.getString(7));

					city.setName(getCity_map().get(c_id).toString());
				}
				score = new Score();
				kpi = new Kpi();

				score.setAdj_score(rs.getString(4));
				if (rs.getString(4) == null || "".equals(rs.getString(4))) {
					score_total += Double.parseDouble(rs.getString(5));
				} else {
					score_total += Double.parseDouble(rs.getString(4));
				}

				logger.debug("totalscore***" + score_total);
				score.setOri_score(rs.getString(5));
				score.setReason(rs.getString(8));
				score.setDate(date);
				score.setOid(rs.getString(3));
				score.setStaFlag(rs.getString("FLAG"));

				kpi.setId(rs.getString(1));

				kpi.setMax_point(rs.getString("MAX"));

				if (rs.getString("UNIT") != null
						&& !"".equals(rs.getString("UNIT"))
						&& !"null".equals(rs.getString("UNIT"))) {
					kpi.setUnit(rs.getString("UNIT"));
				}

				kpi
						.setValue(rs.getString(6) == null
								|| "".equals(rs.getString(6)) ? ""
								: rs.getString(6));

				kpi.setParent_id(getKparent_map().get(
						rs.getString(1)).toString());
				logger.debug(getKparent_map().get(
						rs.getString(1)).toString());
				kpi.setName(getKname_map().get(rs.getString(1))
						.toString());
				kpi.setScore(score);

				kpiList.add(kpi);

				i++;

				if (i == count) {
					city.setScore_total(String.valueOf(score_total));
					city.setKpiList(kpiList);

					cList.add(city);
				}

				score = null;
				kpi = null;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return sort(cList);
	}

	/**
	 * Returns one City per kpi_date within the inclusive range, not one per area. Each group sums
	 * the scores of that date's KPIs and is labelled with the city_id argument. The type filter
	 * works as in getChildKpiScores. No sort is applied, so each group keeps the rank read from
	 * the database.
	 */
	public List getKpisBetweenDates(String type, String city_id,
			String date_begin, String date_end) {
		Connection con = null;

		PreparedStatement ps = null;

		Score score = null;

		Kpi kpi = null;

		City city = null;

		List kpiList = null;

		List cList = new ArrayList();

		List sql1Params = new ArrayList();

		List sqlParams = new ArrayList();

		List wlsParams = new ArrayList();

		String k_date = "0";
		int i = 0;
		int count = 0;
		double score_total = 0;

		// Both date bounds go into the count query first. The filter values are appended later, in
		// the same order as in the SQL text.
		String sql1 = "select count(*) from KPI_SCORE_JS_LOCALE t where t.kpi_date between ? and ? ";
		sql1Params.add(date_begin);
		sql1Params.add(date_end);
		// Column 7, kdate, is what the loop groups on. Column 8 is the rank subquery added below.
		String sql = "select t.cid kpi,t.AREACODE city,t.oid oid,t.ADJUSTED_SCORE ascore,t.original_score oscore,(select k.value from KPI_COLDATA_JS_LOCALE k where k.cid=t.cid and k.areacode=t.areacode and k.create_date=t.kpi_date) value,t.kpi_date kdate, ";
		String wls = "";
		if (type != null && !"".equals(type)) {
			sql += " (select l.rank from KPI_SCORE_JS_LOCALE l where l.areacode=t.areacode and l.kpi_date=t.kpi_date and l.cid=?) rank,";
			sqlParams.add(type);
			if (getChildKpis(type).size() > 0) {
				wls += " and t.cid in (select f.oid from KPI_CATEGORY_JS_LOCALE f where f.parent_oid=?)";
			} else {
				wls += " and t.cid=? ";
			}
			wlsParams.add(type);
		} else {
			sql += " (select l.rank from KPI_RANK_JS_LOCALE l where l.areacode=t.areacode and l.create_date=t.kpi_date) rank,";
			wls += " and t.cid in (select f.oid from KPI_CATEGORY_JS_LOCALE f where f.oid in "
					+ " (select z.oid from kpi_category_js_locale z where z.parent_oid in (select m.oid from kpi_category_js_locale m where m.parent_oid is null)))";
		}

		sql += " (select k.max_point from KPI_CATEGORY_JS_LOCALE k where k.oid=t.cid) MAX,";

		sql += " (select HCH_SUBJECT from KPI_LOG_JS_LOCALE l where l.REF_OID=t.oid and l.HCH_MODIFIED_TIME=(select max(p.HCH_MODIFIED_TIME) from KPI_LOG_JS_LOCALE p "
				+ "where p.REF_OID=l.REF_OID)) REASON, ";
		
		sql += " (select k.unit from KPI_CATEGORY_JS_LOCALE k where k.oid=t.cid) UNIT ";
		sql += " from KPI_SCORE_JS_LOCALE t where t.kpi_date between ? and ? ";
		sqlParams.add(date_begin);
		sqlParams.add(date_end);

		if (city_id != null && !"".equals(city_id)) {
			wls += " and t.AREACODE=?";
			wlsParams.add(city_id);
		}

		sql1 += wls;
		sql1Params.addAll(wlsParams);
		sql += wls;
		sqlParams.addAll(wlsParams);

		// Ordering by date first keeps each date's rows together for the grouping loop.
		sql += " order by t.kpi_date,t.cid";
		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql1);
			setParams(ps, sql1Params);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement(sql);
			setParams(ps, sqlParams);

			rs = ps.executeQuery();

			while (rs.next()) {

				// A new kpi_date closes the previous group and opens a new one.
				if (!k_date.equals(rs.getString(7))) {
					if (i != 0) {
						city.setKpiList(kpiList);
						city.setScore_total(String.valueOf(score_total));
						cList.add(city);
					}

					k_date = rs.getString(7);
					city = new City();
					kpiList = new ArrayList();

					// The id and the name come from the city_id argument, not from the row. The
					// name is looked up in the cached city map.
					city.setId(city_id);

					city.setRank(rs.getString(8));

					city.setName(getCity_map().get(city_id).toString());

					score_total = 0;
				}

				score = new Score();
				kpi = new Kpi();

				score.setAdj_score(rs.getString(4));
				if (rs.getString(4) == null || "".equals(rs.getString(4))) {
					score_total += Double.parseDouble(rs.getString(5));
				} else {
					score_total += Double.parseDouble(rs.getString(4));
				}
				score.setOri_score(rs.getString(5));

				score.setDate(rs.getString(7));
				score.setOid(rs.getString(3));

				// REASON is read by its alias: the newest log subject for this score row.
				score.setReason(rs.getString("REASON"));

				kpi.setId(rs.getString(1));

				kpi.setMax_point(rs.getString("MAX"));

				if (rs.getString("UNIT") != null
						&& !"".equals(rs.getString("UNIT"))
						&& !"null".equals(rs.getString("UNIT"))) {
					kpi.setUnit(rs.getString("UNIT"));
				}

				kpi.setValue(rs.getString(6));

				kpi.setParent_id(getKparent_map().get(
						rs.getString(1)).toString());
				kpi.setName(getKname_map().get(rs.getString(1))
						.toString());
				kpi.setScore(score);

				kpiList.add(kpi);

				i++;

				// The last row by count closes the final date group.
				if (i == count) {
					city.setKpiList(kpiList);
					city.setScore_total(String.valueOf(score_total));
					cList.add(city);
				}
			}
			score = null;
			kpi = null;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return cList;
	}

	/**
	 * Works like getKpisBetweenDates, but takes value straight from the score row instead of from
	 * KPI_COLDATA_JS_LOCALE. It reads neither a reason nor a unit. The result is grouped by date,
	 * labelled with city_id and not sorted.
	 */
	public List getFKpisBetweenDates(String type, String city_id,
			String date_begin, String date_end) {
		Connection con = null;

		PreparedStatement ps = null;

		Score score = null;

		Kpi kpi = null;

		City city = null;

		List kpiList = null;

		List cList = new ArrayList();

		List sql1Params = new ArrayList();

		List sqlParams = new ArrayList();

		List wlsParams = new ArrayList();

		String k_date = "0";
		int i = 0;
		int count = 0;
		double score_total = 0;

		String sql1 = "select count(*) from KPI_SCORE_JS_LOCALE t where t.kpi_date between ? and ? ";
		sql1Params.add(date_begin);
		sql1Params.add(date_end);
		String sql = "select t.cid kpi,t.AREACODE city,t.OID oid,t.ADJUSTED_SCORE ascore,t.ORIGINAL_SCORE oscore,t.value,t.kpi_date, ";
		String wls = "";
		if (type != null && !"".equals(type)) {
			// This select-list placeholder is bound before the two date bounds and the filter
			// values.
			sql += " (select l.rank from KPI_SCORE_JS_LOCALE l where l.areacode=t.areacode and l.kpi_date=t.kpi_date and l.cid=?) rank,";
			sqlParams.add(type);
			if (getChildKpis(type).size() > 0) {
				wls += "and t.cid in " +
						"(select f.oid from " +
						"KPI_CATEGORY_JS_LOCALE f where f.parent_oid=?)";
			} else {
				wls += " and t.cid=? ";
			}
			wlsParams.add(type);
		} else {
			sql += " (select l.rank from KPI_RANK_JS_LOCALE l where l.areacode=t.areacode and l.create_date=t.kpi_date) rank,";
			wls += "and t.cid in (select f.oid from KPI_CATEGORY_JS_LOCALE f " +
					"where f.oid in  (select z.oid from kpi_category_js_locale z where z.parent_oid " +
					"in (select m.oid from kpi_category_js_locale m where m.parent_oid is null)))";
		}

		if (city_id != null && !"".equals(city_id)) {
			wls += " and t.AREACODE=?";
			wlsParams.add(city_id);
		}

		// No trailing comma here, because MAX is the last selected column before FROM.
		sql += " (select k.max_point from KPI_CATEGORY_JS_LOCALE k where k.oid=t.cid) MAX";

		sql += " from KPI_SCORE_JS_LOCALE t where t.kpi_date between ? and ? ";
		sqlParams.add(date_begin);
		sqlParams.add(date_end);

		sql1 += wls;
		sql1Params.addAll(wlsParams);
		sql += wls;
		sqlParams.addAll(wlsParams);

		sql += " order by t.kpi_date,t.cid";
		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql1);
			setParams(ps, sql1Params);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement(sql);
			setParams(ps, sqlParams);

			rs = ps.executeQuery();

			while (rs.next()) {

				// Rows are grouped by the kpi_date in column 7, as in getKpisBetweenDates.
				if (!k_date.equals(rs.getString(7))) {
					if (i != 0) {
						city.setKpiList(kpiList);
						city.setScore_total(String.valueOf(score_total));
						cList.add(city);
					}

					k_date = rs.getString(7);
					city = new City();
					kpiList = new ArrayList();

					city.setId(city_id);

					city.setRank(rs.getString(8));

					city.setName(getCity_map().get(city_id).toString());
					
					score_total = 0;
				}

				score = new Score();
				kpi = new Kpi();

				score.setAdj_score(rs.getString(4));
				if (rs.getString(4) == null || "".equals(rs.getString(4))) {
					score_total += Double.parseDouble(rs.getString(5));
				} else {
					score_total += Double.parseDouble(rs.getString(4));
				}
				score.setOri_score(rs.getString(5));

				score.setDate(rs.getString(7));
				score.setOid(rs.getString(3));

				kpi.setId(rs.getString(1));

				kpi.setMax_point(rs.getString("MAX"));
				
				kpi.setValue(rs.getString(6));

				kpi
						.setParent_id(getKparent_map().get(
								rs.getString(1)).toString());
				kpi.setName(getKname_map().get(rs.getString(1))
						.toString());
				kpi.setScore(score);

				kpiList.add(kpi);

				i++;

				if (i == count) {
					city.setKpiList(kpiList);
					city.setScore_total(String.valueOf(score_total));
					cList.add(city);
				}
			}
			score = null;
			kpi = null;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return cList;
	}

	/**
	 * Returns the direct children of a category, with only id, name and max_point set. The parent
	 * id is not filled in. An empty list means the category has no children, which is what the
	 * score queries test for.
	 */
	public static List getChildKpis(String kpi_id) {
		Connection con = null;

		PreparedStatement ps = null;

		Kpi kpi = null;

		List kList = new ArrayList();

		String sql = "select t.oid,t.name,t.max_point,t.parent_oid from KPI_CATEGORY_JS_LOCALE t where t.parent_oid=?";

		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);

			ps.setString(1, kpi_id);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				kpi = new Kpi();

				kpi.setId(rs.getString(1));
				kpi.setMax_point(rs.getString(3));
				kpi.setName(rs.getString(2));

				kList.add(kpi);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return kList;
	}

	/**
	 * For each create_date in the inclusive range, newest first, adds a string "rows#distinct
	 * KPIs#date" counting the collected data rows.
	 */
	public List getRawData(String begin_date, String end_date) {
		Connection con = null;

		PreparedStatement ps = null;

		List kList = new ArrayList();

		String sql = "select count(*),count(distinct t.cid),t.create_date from KPI_COLDATA_JS_LOCALE t "
				+ "where t.create_date >=? "
				+ " and t.create_date<=? group by create_date order by create_date desc";
		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);

			ps.setString(1, begin_date);
			ps.setString(2, end_date);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				kList.add(rs.getString(1) + "#" + rs.getString(2) + "#"
						+ rs.getString(3));
			}

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return kList;
	}

	/**
	 * For each category with entry_method 0, adds a string "cid#count#name" giving how many data
	 * rows were collected on the date. The outer join with nvl gives a count of 0 for categories
	 * with no rows. Note that the string order (id, count, name) differs from the column order.
	 */
	public List getKpiCollectInfo(String date) {
		Connection con = null;

		PreparedStatement ps = null;

		List kList = new ArrayList();
		String sql = "select cid,name,nvl(count,0) cn from "
				+ "KPI_CATEGORY_JS_LOCALE  left outer join "
				+ "(select count(*) as count,cid from "
				+ "KPI_COLDATA_JS_LOCALE where create_date=? group by cid) on oid=cid where entry_method=0";
		logger.debug("sql*****" + sql + "***");

		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, date);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				kList.add(rs.getString(1) + "#" + rs.getString(3) + "#"
						+ rs.getString(2));
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return kList;
	}

	/**
	 * Sets the static data source through an instance call, so the change affects every
	 * ScoreManager.
	 */
	public void setSource(DataSource source) {
		ScoreManager.source = source;
	}

	/**
	 * Loads the map on the first use and returns the same cached map afterwards, until reloadCache
	 * replaces it.
	 */
	public static synchronized Map getCity_map() {
		if (city_map == null) {
			city_map = getCityMap();
		}
		return city_map;
	}

	public static synchronized Map getKname_map() {
		if (kname_map == null) {
			kname_map = getKpiMap("name");
		}
		return kname_map;
	}

	/**
	 * Lazily loads the oid-to-parent map used by modify and by the score builders.
	 */
	public static synchronized Map getKparent_map() {
		if (kparent_map == null) {
			kparent_map = getKpiMap("parentId");
		}
		return kparent_map;
	}

	/**
	 * Rebuilds the parent map unconditionally on each call, outside the class lock that the
	 * getters take.
	 */
	public void setKparent_map() {
		kparent_map = getKpiMap("parentId");
	}

	public void setKname_map() {
		kname_map = getKpiMap("name");
	}

	/**
	 * Runs the same month comparison as modify on a fixed day value. It prints the month key
	 * (yyyyMM plus "00") only when that month is before the current one.
	 */
	public static void main(String[] args) {
		String date = "20080304";
		Calendar cal = new GregorianCalendar();
		DateFormat df = new SimpleDateFormat("yyyyMM");
		if (Integer.parseInt(date.substring(0, date.length() - 2)) < Integer
				.parseInt(df.format(cal.getTime()))) {
			System.out.print(date.substring(0, date.length() - 2) + "00");
		}

	}
}
