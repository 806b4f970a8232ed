/*
 * Runs paged, filtered lookups against several databases and maps each row into a small bean. Each
 * list query has a matching count query, so callers can work out page totals. Each public list
 * method builds an Oracle-style SQL string from whichever filter arguments are non-empty, collects
 * their values in a parallel list, binds them through setParams, and wraps the ordered query in
 * two rownum layers to cut out one page. The only shared state is the five static DataSource
 * fields, which the setters fill before any query runs; most queries read the jf source, and the
 * four BossView pairs differ only in which zw source they use. SQL errors are logged and come back
 * as an empty or partial list or a zero count.
 */
package com.ralsarex.toptea.jmcc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * Each method opens its own connection, statement and result set and closes them before returning,
 * so no JDBC object is kept between calls.
 */
public class DBManager {
	/**
	 * Used only in the SQLException handlers around the queries; failures while closing resources
	 * go to standard error instead.
	 */
	private Category logger = Category.getInstance(DBManager.class);
	/**
	 * Static, so it is shared by every instance. It must be set before any jf-backed method runs;
	 * otherwise getConnection is called on null, and the resulting NullPointerException escapes
	 * because only SQLException is caught.
	 */
	private static DataSource jfDataSource;
	/**
	 * The four zw sources each back exactly one list/count pair: zw11 the _DB11 methods, zw21 the
	 * _DB21 methods, zw31 the _DB31 methods and zw41 the _DB41 methods.
	 */
	private static DataSource zw11DataSource;
	private static DataSource zw21DataSource;
	private static DataSource zw31DataSource;
	private static DataSource zw41DataSource;

	/**
	 * An instance method that writes a static field, so whichever instance calls it last decides
	 * the source for all instances.
	 */
	public void setJfDataSource(DataSource jmccJFDataSource) {
		jfDataSource = jmccJFDataSource;
		}
	public void setZw11DataSource(DataSource jmccZW11DataSource) {
		zw11DataSource = jmccZW11DataSource;
		}
	public void setZw21DataSource(DataSource jmccZW21DataSource) {
		zw21DataSource = jmccZW21DataSource;
		}
	public void setZw31DataSource(DataSource jmccZW31DataSource) {
		zw31DataSource = jmccZW31DataSource;
		}
	public void setZw41DataSource(DataSource jmccZW41DataSource) {
		zw41DataSource = jmccZW41DataSource;
		}
	
	// binds the collected filter values to the placeholders in order
	private void setParams(PreparedStatement ps, List params) throws SQLException {
		// Placeholder i+1 gets params[i] because JDBC indexes from 1. Callers rely on adding
		// values to params in exactly the order their placeholders were appended to the SQL. Every
		// value is bound as a string, including the ones that feed to_date, and an element that is
		// not a String throws ClassCastException.
		for (int i = 0; i < params.size(); i++) {
			ps.setString(i + 1, (String) params.get(i));
		}
	}
	
	/**
	 * Returns page num of Jtdx rows from param.sm_sp_code_def where group_flag is 'Y', each page
	 * holding unit rows sorted by sp_code. Every non-empty filter adds a substring match (LIKE
	 * '%value%'), and all are combined with AND, so with no filters the page comes from the whole
	 * flagged set. begin_time and end_time must be non-null because replaceAll runs on them before
	 * the null checks; the other three filters may be null. getJtdxCount applies the same filters
	 * so a caller can derive the page count.
	 */
	public List getJtdxs(String sp_code, String service_code, String sp_name, String begin_time, String end_time, int num, int unit){
		// Page window example: num=3 and unit=20 give maxRow=60 and minRow=41, which is rows 41
		// through 60. num=1 gives rows 1 to unit. num=0 gives maxRow=0, so no rows come back.
		// num*unit is int arithmetic and wraps for very large values.
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		// Strips '-' and '/' so that input such as '12-34' or '12/34' becomes '1234' before it is
		// used in a substring pattern. A row then matches only where the column text contains that
		// run of characters without separators.
		begin_time = begin_time.replaceAll("-", "");
		begin_time = begin_time.replaceAll("/", "");
		end_time = end_time.replaceAll("-", "");
		end_time = end_time.replaceAll("/", "");
		
		// 'where 1=1' lets every optional filter be appended as ' and ...' without tracking which
		// condition comes first. The innermost select filters and orders, the middle one numbers
		// the ordered rows with rownum and stops at maxRow, and the outer one drops rows below
		// minRow. The outer step is needed because rownum is assigned as rows are returned, so
		// 'rownum >= 41' on its own would match nothing; the rid alias fixes the number so it can
		// be compared.
		String sql = "select A.* from (select B.*, rownum rid from (select C.* from param.sm_sp_code_def C where 1=1 and C.group_flag = 'Y'";
		List params = new ArrayList();
		// A filter is applied only when the value has length greater than 0. The SQL gets a
		// placeholder, and params gets the value wrapped in % so LIKE matches it anywhere in the
		// column. Because the value is bound rather than pasted into the SQL, any % or _ inside it
		// still acts as a LIKE wildcard.
		if(sp_code!=null&&sp_code!=""&&sp_code.length()>0) { sql+=" and C.sp_code like ?"; params.add("%"+sp_code+"%"); }
		if(service_code!=null&&service_code!=""&&service_code.length()>0) { sql+=" and C.service_code like ?"; params.add("%"+service_code+"%"); }
		if(sp_name!=null&&sp_name!=""&&sp_name.length()>0) { sql+=" and C.sp_name like ?"; params.add("%"+sp_name+"%"); }
		// Uses the separator-stripped value, so input '12-34' becomes the pattern '%1234%'.
		if(begin_time!=null&&begin_time!=""&&begin_time.length()>0) { sql+=" and C.begin_time like ?"; params.add("%"+begin_time+"%"); }
		if(end_time!=null&&end_time!=""&&end_time.length()>0) { sql+=" and C.end_time like ?"; params.add("%"+end_time+"%"); }
		// Only the int bounds maxRow and minRow are concatenated into the text; filter values
		// always go through placeholders. The order by sits inside the rownum layer so numbering
		// follows sp_code order. If the ordering were moved outward, rows would be numbered before
		// sorting and the same row could land on different pages.
		sql+=" order by C.sp_code asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		// Prints the SQL with its ? placeholders, not the bound values.
		System.out.println(sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			// Takes a fresh connection from the jf source on every call; the finally block below
			// releases it.
			con = jfDataSource.getConnection();
			ps = con.prepareStatement(sql);		
			// Binding must happen after prepareStatement and before executeQuery; params holds one
			// entry for each '?' appended above.
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				Jtdx one = new Jtdx();
				// Each column is read by name, and a null becomes "", so the beans never hold null
				// strings.
				one.setSp_code(rs.getString("sp_code")!=null ? rs.getString("sp_code") : "");
				one.setService_code(rs.getString("service_code")!=null ? rs.getString("service_code") : "");
				one.setSp_name(rs.getString("sp_name")!=null ? rs.getString("sp_name") : "");
				one.setBegin_time(rs.getString("begin_time")!=null ? rs.getString("begin_time") : "");
				one.setEnd_time(rs.getString("end_time")!=null ? rs.getString("end_time") : "");
				list.add(one);
				}
			}catch(SQLException e){
				// On any SQL failure the error is logged and the rows already added are returned,
				// so a failed query looks the same to the caller as a short or empty page.
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						// Closes in the reverse of opening order; each null check skips an object
						// that was never created because an earlier step failed. A failure while
						// closing is printed, not rethrown, so the method still returns its list.
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		// Holds at most unit Jtdx beans, fewer on the last page or after an error.
		return list;
		}//end of getJtdxs
	
	/**
	 * Counts the same group_flag='Y' rows that getJtdxs pages through, using identical filters and
	 * the same separator stripping, so count divided by unit, rounded up, is the number of pages.
	 * A filter change in one of these two methods has to be copied to the other, or the total will
	 * disagree with the pages. begin_time and end_time must be non-null here as well.
	 */
	public int getJtdxCount(String sp_code, String service_code, String sp_name, String begin_time, String end_time){
        int count = 0;
		begin_time = begin_time.replaceAll("-", "");
		begin_time = begin_time.replaceAll("/", "");
		end_time = end_time.replaceAll("-", "");
		end_time = end_time.replaceAll("/", "");
        // No rownum wrapping or ordering is needed, because only count(*) over the filtered set is
        // returned.
        String sql = "select count(*) from param.sm_sp_code_def t where 1=1 and t.group_flag = 'Y'";        
        List params = new ArrayList();
        if(sp_code!=null&&sp_code!=""&&sp_code.length()>0) { sql+=" and t.sp_code like ?"; params.add("%"+sp_code+"%"); }
        if(service_code!=null&&service_code!=""&&service_code.length()>0) { sql+=" and t.service_code like ?"; params.add("%"+service_code+"%"); }
		if(sp_name!=null&&sp_name!=""&&sp_name.length()>0) { sql+=" and t.sp_name like ?"; params.add("%"+sp_name+"%"); }
		if(begin_time!=null&&begin_time!=""&&begin_time.length()>0) { sql+=" and t.begin_time like ?"; params.add("%"+begin_time+"%"); }
		if(end_time!=null&&end_time!=""&&end_time.length()>0) { sql+=" and t.end_time like ?"; params.add("%"+end_time+"%"); }
		System.out.println(sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            con = jfDataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            // count(*) yields a single row, so the loop body runs once; if the query fails, count
            // stays 0.
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            // A failure is logged and reported to the caller as 0, the same result as no matches.
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getJtdxCount
	
	/**
	 * Pages through param.edge_roam_def the same way as getJtdxs, with eight optional substring
	 * filters and ordering by msc; there is no group_flag restriction. begin_date and end_date
	 * must be non-null because their separators are stripped before the null checks. Example:
	 * num=2 and unit=15 return rows 16 to 30 of the msc-ordered matches.
	 */
	public List getBjmys(String msc, String lac, String cell_id, String area_code, String home_cell_id, String cell_type, String begin_date, String end_date, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		// Both '12/34' and '12-34' become '1234' before the LIKE pattern '%1234%' is built.
		begin_date = begin_date.replaceAll("-", "");
		begin_date = begin_date.replaceAll("/", "");
		end_date = end_date.replaceAll("-", "");
		end_date = end_date.replaceAll("/", "");
		
		String sql = "select A.* from (select B.*, rownum rid from (select C.* from param.edge_roam_def C where 1=1";
		List params = new ArrayList();
		// params grows in the same order the conditions are appended, which lets setParams bind by
		// position. A new filter must add its condition and its value in the same branch.
		if(msc!=null&&msc!=""&&msc.length()>0) { sql+=" and C.msc like ?"; params.add("%"+msc+"%"); }
		if(lac!=null&&lac!=""&&lac.length()>0) { sql+=" and C.lac like ?"; params.add("%"+lac+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and C.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and C.area_code like ?"; params.add("%"+area_code+"%"); }
		if(home_cell_id!=null&&home_cell_id!=""&&home_cell_id.length()>0) { sql+=" and C.home_cell_id like ?"; params.add("%"+home_cell_id+"%"); }
		if(cell_type!=null&&cell_type!=""&&cell_type.length()>0) { sql+=" and C.cell_type like ?"; params.add("%"+cell_type+"%"); }
		if(begin_date!=null&&begin_date!=""&&begin_date.length()>0) { sql+=" and C.begin_date like ?"; params.add("%"+begin_date+"%"); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql+=" and C.end_date like ?"; params.add("%"+end_date+"%"); }
		// Sorting by msc inside the rownum layer fixes which rows fall on each page.
		sql+=" order by C.msc asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		System.out.println(sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			con = jfDataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				// Copies all eight filtered columns back into a Bjmy, turning null columns into
				// "".
				Bjmy one = new Bjmy();
				one.setMsc(rs.getString("msc")!=null ? rs.getString("msc") : "");
				one.setLac(rs.getString("lac")!=null ? rs.getString("lac") : "");
				one.setCell_id(rs.getString("cell_id")!=null ? rs.getString("cell_id") : "");
				one.setArea_code(rs.getString("area_code")!=null ? rs.getString("area_code") : "");
				one.setHome_cell_id(rs.getString("home_cell_id")!=null ? rs.getString("home_cell_id") : "");
				one.setCell_type(rs.getString("cell_type")!=null ? rs.getString("cell_type") : "");
				one.setBegin_date(rs.getString("begin_date")!=null ? rs.getString("begin_date") : "");
				one.setEnd_date(rs.getString("end_date")!=null ? rs.getString("end_date") : "");
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getBjmys
	
	/**
	 * Count companion of getBjmys over param.edge_roam_def. Its eight filters and date stripping
	 * mirror the list method, so the total matches what paging can reach; begin_date and end_date
	 * must be non-null.
	 */
	public int getBjmyCount(String msc, String lac, String cell_id, String area_code, String home_cell_id, String cell_type, String begin_date, String end_date){
        int count = 0;
		begin_date = begin_date.replaceAll("-", "");
		begin_date = begin_date.replaceAll("/", "");
		end_date = end_date.replaceAll("-", "");
		end_date = end_date.replaceAll("/", "");
        // Same 'where 1=1' base as the list query, with no ordering or row window.
        String sql = "select count(*) from param.edge_roam_def t where 1=1";        
        List params = new ArrayList();
        if(msc!=null&&msc!=""&&msc.length()>0) { sql+=" and t.msc like ?"; params.add("%"+msc+"%"); }
        if(lac!=null&&lac!=""&&lac.length()>0) { sql+=" and t.lac like ?"; params.add("%"+lac+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and t.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and t.area_code like ?"; params.add("%"+area_code+"%"); }
		if(home_cell_id!=null&&home_cell_id!=""&&home_cell_id.length()>0) { sql+=" and t.home_cell_id like ?"; params.add("%"+home_cell_id+"%"); }
		if(cell_type!=null&&cell_type!=""&&cell_type.length()>0) { sql+=" and t.cell_type like ?"; params.add("%"+cell_type+"%"); }
		if(begin_date!=null&&begin_date!=""&&begin_date.length()>0) { sql+=" and t.begin_date like ?"; params.add("%"+begin_date+"%"); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql+=" and t.end_date like ?"; params.add("%"+end_date+"%"); }
		System.out.println(sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            con = jfDataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            // The single count(*) row; count stays 0 on error.
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getBjmyCount
	
	/**
	 * Pages through lac_def joined to home_county_def on both area_code and home_county, returning
	 * the lac with the joined area and county names, ordered by lac. There are no date arguments,
	 * so every filter may be null. The area_code argument is matched against D.area_name and
	 * home_county against D.county_name, so callers filter on names, not codes, for those two.
	 */
	public List getBossLACs(String lac, String area_code, String home_county, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		
		// The select list names three columns explicitly, so the outer 'A.*' yields lac,
		// area_name, county_name and rid; the mapping below reads only the first three.
		String sql = "select A.* from (select B.*, rownum rid from (select C.lac, D.area_name, D.county_name from param.lac_def C, param.home_county_def D  where 1=1 and C.area_code=D.area_code and C.home_county=D.home_county";
		List params = new ArrayList();
		if(lac!=null&&lac!=""&&lac.length()>0) { sql+=" and C.lac like ?"; params.add("%"+lac+"%"); }
		if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and D.area_name like ?"; params.add("%"+area_code+"%"); }
		if(home_county!=null&&home_county!=""&&home_county.length()>0) { sql+=" and D.county_name like ?"; params.add("%"+home_county+"%"); }

		sql+=" order by C.lac asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		System.out.println(sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			con = jfDataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				BossLAC one = new BossLAC();
				one.setLac(rs.getString("lac")!=null ? rs.getString("lac") : "");//lac
				// The bean's area_code property receives the area name and its home_county
				// property the county name, matching the columns the filters were applied to.
				one.setArea_code(rs.getString("area_name")!=null ? rs.getString("area_name") : "");//area_name
				one.setHome_county(rs.getString("county_name")!=null ? rs.getString("county_name") : "");//county_name
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getBossLACs
	
	/**
	 * Counts the same joined rows as getBossLACs, with aliases A and B in place of C and D. The
	 * filter conditions are the same, so the total agrees with the pages.
	 */
	public int getBossLACCount(String lac, String area_code, String home_county){
        int count = 0;
        // Uses the same two join equalities as getBossLACs, so a lac whose area and county pair
        // has no row in home_county_def is left out of both the count and the pages.
        String sql = "select count(*) from param.lac_def A, param.home_county_def B where 1=1 and A.area_code=B.area_code and A.home_county=B.home_county";        
        List params = new ArrayList();
        if(lac!=null&&lac!=""&&lac.length()>0) { sql+=" and A.lac like ?"; params.add("%"+lac+"%"); }
        if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and B.area_name like ?"; params.add("%"+area_code+"%"); }
		if(home_county!=null&&home_county!=""&&home_county.length()>0) { sql+=" and B.county_name like ?"; params.add("%"+home_county+"%"); }
		System.out.println(sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            con = jfDataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getBossLACCount
	
	/**
	 * Pages through param.provincial_msc_def ordered by msc, with six optional substring filters.
	 * No dates are involved, so any argument may be null. Example: num=1 and unit=10 return the
	 * first ten matches.
	 */
	public List getBossMSCs(String msc, String msc_name, String msc_alias, String area_code, String msc_description, String msc_area, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		
		String sql = "select A.* from (select B.*, rownum rid from (select C.* from param.provincial_msc_def C where 1=1";
		List params = new ArrayList();
		if(msc!=null&&msc!=""&&msc.length()>0) { sql+=" and C.msc like ?"; params.add("%"+msc+"%"); }
		if(msc_name!=null&&msc_name!=""&&msc_name.length()>0) { sql+=" and C.msc_name like ?"; params.add("%"+msc_name+"%"); }
		if(msc_alias!=null&&msc_alias!=""&&msc_alias.length()>0) { sql+=" and C.msc_alias like ?"; params.add("%"+msc_alias+"%"); }
		if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and C.area_code like ?"; params.add("%"+area_code+"%"); }
		if(msc_description!=null&&msc_description!=""&&msc_description.length()>0) { sql+=" and C.msc_description like ?"; params.add("%"+msc_description+"%"); }
		if(msc_area!=null&&msc_area!=""&&msc_area.length()>0) { sql+=" and C.msc_area like ?"; params.add("%"+msc_area+"%"); }
		sql+=" order by C.msc asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		System.out.println(sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			con = jfDataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				BossMSC one = new BossMSC();
				one.setMsc(rs.getString("msc")!=null ? rs.getString("msc") : "");
				// Columns are read by name, so the order of the setter calls here does not need to
				// follow the filter order above.
				one.setMsc_alias(rs.getString("msc_alias")!=null ? rs.getString("msc_alias") : "");
				one.setArea_code(rs.getString("area_code")!=null ? rs.getString("area_code") : "");
				one.setMsc_name(rs.getString("msc_name")!=null ? rs.getString("msc_name") : "");
				one.setMsc_description(rs.getString("msc_description")!=null ? rs.getString("msc_description") : "");
				one.setMsc_area(rs.getString("msc_area")!=null ? rs.getString("msc_area") : "");
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getBossMSCs
	
	/**
	 * Count companion of getBossMSCs over provincial_msc_def, using the same six filters so the
	 * total lines up with the pages.
	 */
	public int getBossMSCCount(String msc, String msc_name, String msc_alias, String area_code, String msc_description, String msc_area){
        int count = 0;
        // No separator stripping here, because none of the six filters is a date.
        String sql = "select count(*) from param.provincial_msc_def t where 1=1";        
        List params = new ArrayList();
        if(msc!=null&&msc!=""&&msc.length()>0) { sql+=" and t.msc like ?"; params.add("%"+msc+"%"); }
        if(msc_name!=null&&msc_name!=""&&msc_name.length()>0) { sql+=" and t.msc_name like ?"; params.add("%"+msc_name+"%"); }
		if(msc_alias!=null&&msc_alias!=""&&msc_alias.length()>0) { sql+=" and t.msc_alias like ?"; params.add("%"+msc_alias+"%"); }
		if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and t.area_code like ?"; params.add("%"+area_code+"%"); }
		if(msc_description!=null&&msc_description!=""&&msc_description.length()>0) { sql+=" and t.msc_description like ?"; params.add("%"+msc_description+"%"); }
		if(msc_area!=null&&msc_area!=""&&msc_area.length()>0) { sql+=" and t.msc_area like ?"; params.add("%"+msc_area+"%"); }
		System.out.println(sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            con = jfDataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getBossMSCCount
	
	/**
	 * Pages through param.domestic_msc_def ordered by msc, filtering msc, area_code and the two
	 * dates as substrings. begin_date and end_date must be non-null because their separators are
	 * stripped before the null checks; msc and area_code may be null.
	 */
	public List getJtpfMSCs(String msc, String area_code, String begin_date, String end_date, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		// Same stripping as the other date filters: '12/34' becomes '1234' and is matched as
		// '%1234%'.
		begin_date = begin_date.replaceAll("-", "");
		begin_date = begin_date.replaceAll("/", "");
		end_date = end_date.replaceAll("-", "");
		end_date = end_date.replaceAll("/", "");
		
		// Same three-layer rownum shape as the other list queries; the innermost select returns
		// C.*, so all table columns pass through to the mapping.
		String sql = "select A.* from (select B.*, rownum rid from (select C.* from param.domestic_msc_def C where 1=1";
		List params = new ArrayList();
		if(msc!=null&&msc!=""&&msc.length()>0) { sql+=" and C.msc like ?"; params.add("%"+msc+"%"); }
		if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and C.area_code like ?"; params.add("%"+area_code+"%"); }
		if(begin_date!=null&&begin_date!=""&&begin_date.length()>0) { sql+=" and C.begin_date like ?"; params.add("%"+begin_date+"%"); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql+=" and C.end_date like ?"; params.add("%"+end_date+"%"); }
		sql+=" order by C.msc asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		System.out.println(sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			con = jfDataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				// Only four columns are copied into the bean; the rid column and any other table
				// columns are ignored.
				JtpfMSC one = new JtpfMSC();
				one.setMsc(rs.getString("msc")!=null ? rs.getString("msc") : "");
				one.setArea_code(rs.getString("area_code")!=null ? rs.getString("area_code") : "");
				one.setBegin_date(rs.getString("begin_date")!=null ? rs.getString("begin_date") : "");
				one.setEnd_date(rs.getString("end_date")!=null ? rs.getString("end_date") : "");
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getJtpfMSCs
	
	/**
	 * Count companion of getJtpfMSCs. It keeps the same four filters and date stripping so the
	 * pages and the total agree; both dates must be non-null.
	 */
	public int getJtpfMSCCount(String msc, String area_code, String begin_date, String end_date){
        int count = 0;
		begin_date = begin_date.replaceAll("-", "");
		begin_date = begin_date.replaceAll("/", "");
		end_date = end_date.replaceAll("-", "");
		end_date = end_date.replaceAll("/", "");
        // Counts without ordering or row window, since only the total is needed.
        String sql = "select count(*) from param.domestic_msc_def t where 1=1";        
        List params = new ArrayList();
        if(msc!=null&&msc!=""&&msc.length()>0) { sql+=" and t.msc like ?"; params.add("%"+msc+"%"); }
        if(area_code!=null&&area_code!=""&&area_code.length()>0) { sql+=" and t.area_code like ?"; params.add("%"+area_code+"%"); }
		if(begin_date!=null&&begin_date!=""&&begin_date.length()>0) { sql+=" and t.begin_date like ?"; params.add("%"+begin_date+"%"); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql+=" and t.end_date like ?"; params.add("%"+end_date+"%"); }
		System.out.println(sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            con = jfDataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getJtpfMSCCount
	
	/**
	 * Pages through partition_cell joined to dict_partition on the zw11 source, ordered by
	 * partition_id. The four text filters are substring matches, but the two dates are range
	 * filters: each is parsed with the mask 'yyyy-mm-dd hh24:mi:ss' and selects column values from
	 * that moment up to one day later. Dates keep their separators here because to_date needs
	 * them. The _DB21, _DB31 and _DB41 methods build the same SQL and differ only in the data
	 * source and the print prefix.
	 */
	public List getBossViews_DB11(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		// Selects C.* plus D.partition_name; dict_partition supplies only the name, and rows with
		// no matching partition_id in D are dropped by the join condition.
		String sql = "select A.* from (select B.*, rownum rid from (select C.*, D.partition_name from custcare.partition_cell C, custcare.dict_partition D where 1=1 and C.partition_id = D.partition_id";
		List params = new ArrayList();
		if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and C.partition_id like ?"; params.add("%"+partition_id+"%"); }
		if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and D.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and C.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and C.cell_id like ?"; params.add("%"+cell_id+"%"); }
		// The same value fills two placeholders, so it is added to params twice: once for the
		// lower bound and once for the upper bound. Adding 1 to an Oracle date adds one day, so a
		// midnight value selects that whole day plus the next midnight itself, since both
		// comparisons are inclusive.
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and C.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and C.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		// Same one-day window for end_date, again binding the value twice in placeholder order.
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and C.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and C.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }
		// The page window works as in the other list methods: num=2 and unit=50 give rows 51 to
		// 100.
		sql+=" order by C.partition_id asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		// The prefix shows which of the four sources the printed SQL was run against.
		System.out.println("ZW11***"+sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			// zw11 must have been set. A null source raises NullPointerException, which the
			// SQLException handler does not catch.
			con = zw11DataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				BossView one = new BossView();
				one.setPartition_id(rs.getString("partition_id")!=null ? rs.getString("partition_id") : "");
				one.setPartition_name(rs.getString("partition_name")!=null ? rs.getString("partition_name") : "");
				one.setLacid(rs.getString("lacid")!=null ? rs.getString("lacid") : "");
				one.setCell_id(rs.getString("cell_id")!=null ? rs.getString("cell_id") : "");
				// Dates are read with getString, so the bean holds whatever text the driver
				// produces for the date column.
				one.setStart_date(rs.getString("start_date")!=null ? rs.getString("start_date") : "");
				one.setEnd_date(rs.getString("end_date")!=null ? rs.getString("end_date") : "");
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getBossViews_DB11
	
	/**
	 * Count companion of getBossViews_DB11 on the same zw11 source. It uses aliases A and B with
	 * the same text filters and one-day date windows, including binding each date twice, so the
	 * total matches the pages.
	 */
	public int getBossViewCount_DB11(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date){
        int count = 0;
        String sql = "select count(*) from custcare.partition_cell A, custcare.dict_partition B where 1=1 and A.partition_id = B.partition_id";        
        List params = new ArrayList();
        if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and A.partition_id like ?"; params.add("%"+partition_id+"%"); }
        if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and B.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and A.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and A.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and A.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and A.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and A.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and A.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }

		System.out.println("ZW11-Count***"+sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            // Must use the same source as the list method, or the count would describe a different
            // database.
            con = zw11DataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getBossViewCount_DB11
	
	/**
	 * Same query, binding and mapping as getBossViews_DB11, run against zw21. The four copies have
	 * to be changed together to keep their results comparable.
	 */
	public List getBossViews_DB21(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		String sql = "select A.* from (select B.*, rownum rid from (select C.*, D.partition_name from custcare.partition_cell C, custcare.dict_partition D where 1=1 and C.partition_id = D.partition_id";
		List params = new ArrayList();
		if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and C.partition_id like ?"; params.add("%"+partition_id+"%"); }
		if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and D.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and C.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and C.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and C.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and C.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and C.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and C.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }
		sql+=" order by C.partition_id asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		System.out.println("ZW21***"+sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			// The only functional difference from the DB11 version: the connection comes from
			// zw21.
			con = zw21DataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				BossView one = new BossView();
				one.setPartition_id(rs.getString("partition_id")!=null ? rs.getString("partition_id") : "");
				one.setPartition_name(rs.getString("partition_name")!=null ? rs.getString("partition_name") : "");
				one.setLacid(rs.getString("lacid")!=null ? rs.getString("lacid") : "");
				one.setCell_id(rs.getString("cell_id")!=null ? rs.getString("cell_id") : "");
				one.setStart_date(rs.getString("start_date")!=null ? rs.getString("start_date") : "");
				one.setEnd_date(rs.getString("end_date")!=null ? rs.getString("end_date") : "");
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getBossViews_DB21
	
	/**
	 * Count companion of getBossViews_DB21, reading zw21 with the same filters and two-placeholder
	 * date windows.
	 */
	public int getBossViewCount_DB21(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date){
        int count = 0;
        String sql = "select count(*) from custcare.partition_cell A, custcare.dict_partition B where 1=1 and A.partition_id = B.partition_id";        
        List params = new ArrayList();
        if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and A.partition_id like ?"; params.add("%"+partition_id+"%"); }
        if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and B.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and A.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and A.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and A.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and A.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and A.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and A.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }

		System.out.println("ZW21-Count***"+sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            // Same source as getBossViews_DB21, so the total describes the same rows that are
            // paged.
            con = zw21DataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getBossViewCount_DB21
	
	/**
	 * Same query, binding and mapping as getBossViews_DB11, run against zw31.
	 */
	public List getBossViews_DB31(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		String sql = "select A.* from (select B.*, rownum rid from (select C.*, D.partition_name from custcare.partition_cell C, custcare.dict_partition D where 1=1 and C.partition_id = D.partition_id";
		List params = new ArrayList();
		if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and C.partition_id like ?"; params.add("%"+partition_id+"%"); }
		if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and D.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and C.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and C.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and C.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and C.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and C.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and C.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }
		sql+=" order by C.partition_id asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		System.out.println("ZW31***"+sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			// Connection from zw31; this must have been set before the call.
			con = zw31DataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				BossView one = new BossView();
				one.setPartition_id(rs.getString("partition_id")!=null ? rs.getString("partition_id") : "");
				one.setPartition_name(rs.getString("partition_name")!=null ? rs.getString("partition_name") : "");
				one.setLacid(rs.getString("lacid")!=null ? rs.getString("lacid") : "");
				one.setCell_id(rs.getString("cell_id")!=null ? rs.getString("cell_id") : "");
				one.setStart_date(rs.getString("start_date")!=null ? rs.getString("start_date") : "");
				one.setEnd_date(rs.getString("end_date")!=null ? rs.getString("end_date") : "");
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getBossViews_DB31
	
	/**
	 * Count companion of getBossViews_DB31 on zw31, with the same filters and date windows.
	 */
	public int getBossViewCount_DB31(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date){
        int count = 0;
        String sql = "select count(*) from custcare.partition_cell A, custcare.dict_partition B where 1=1 and A.partition_id = B.partition_id";        
        List params = new ArrayList();
        if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and A.partition_id like ?"; params.add("%"+partition_id+"%"); }
        if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and B.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and A.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and A.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and A.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and A.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and A.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and A.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }

		System.out.println("ZW31-Count***"+sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            con = zw31DataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        return count;
    }//end of getBossViewCount_DB31
	
	/**
	 * Same query, binding and mapping as getBossViews_DB11, run against zw41.
	 */
	public List getBossViews_DB41(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date, int num, int unit){
		int maxRow = num*unit;
		int minRow = (num-1)*unit+1;
		String sql = "select A.* from (select B.*, rownum rid from (select C.*, D.partition_name from custcare.partition_cell C, custcare.dict_partition D where 1=1 and C.partition_id = D.partition_id";
		List params = new ArrayList();
		if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and C.partition_id like ?"; params.add("%"+partition_id+"%"); }
		if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and D.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and C.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and C.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and C.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and C.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and C.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and C.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }
		sql+=" order by C.partition_id asc) B where rownum <= "+maxRow+") A where rid >= "+minRow;
		System.out.println("ZW41***"+sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			// Connection from zw41; this must have been set before the call.
			con = zw41DataSource.getConnection();
			ps = con.prepareStatement(sql);		
			setParams(ps, params);
			rs = ps.executeQuery();
			while(rs.next()){
				BossView one = new BossView();
				one.setPartition_id(rs.getString("partition_id")!=null ? rs.getString("partition_id") : "");
				one.setPartition_name(rs.getString("partition_name")!=null ? rs.getString("partition_name") : "");
				one.setLacid(rs.getString("lacid")!=null ? rs.getString("lacid") : "");
				one.setCell_id(rs.getString("cell_id")!=null ? rs.getString("cell_id") : "");
				one.setStart_date(rs.getString("start_date")!=null ? rs.getString("start_date") : "");
				one.setEnd_date(rs.getString("end_date")!=null ? rs.getString("end_date") : "");
				list.add(one);
				}
			}catch(SQLException e){
				logger.error(e.getMessage(), e);
				}finally{	
					try{
						if (rs != null) rs.close();
						if (ps != null) ps.close();
						if (con != null) con.close();
						}catch(SQLException e){
							e.printStackTrace();
							}
				}
		return list;
		}//end of getBossViews_DB41
	
	/**
	 * Count companion of getBossViews_DB41 on zw41, with the same filters and date windows.
	 */
	public int getBossViewCount_DB41(String partition_id, String partition_name, String lacid, String cell_id, String start_date, String end_date){
        int count = 0;
        String sql = "select count(*) from custcare.partition_cell A, custcare.dict_partition B where 1=1 and A.partition_id = B.partition_id";        
        List params = new ArrayList();
        if(partition_id!=null&&partition_id!=""&&partition_id.length()>0) { sql+=" and A.partition_id like ?"; params.add("%"+partition_id+"%"); }
        if(partition_name!=null&&partition_name!=""&&partition_name.length()>0) { sql+=" and B.partition_name like ?"; params.add("%"+partition_name+"%"); }
		if(lacid!=null&&lacid!=""&&lacid.length()>0) { sql+=" and A.lacid like ?"; params.add("%"+lacid+"%"); }
		if(cell_id!=null&&cell_id!=""&&cell_id.length()>0) { sql+=" and A.cell_id like ?"; params.add("%"+cell_id+"%"); }
		if(start_date!=null&&start_date!=""&&start_date.length()>0) { sql	+=" and A.start_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																		+" and A.start_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(start_date); params.add(start_date); }
		if(end_date!=null&&end_date!=""&&end_date.length()>0) { sql	+=" and A.end_date >= to_date(?,'yyyy-mm-dd hh24:mi:ss')"
																	+" and A.end_date <= to_date(?,'yyyy-mm-dd hh24:mi:ss')+1"; params.add(end_date); params.add(end_date); }

		System.out.println("ZW41-Count***"+sql);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            con = zw41DataSource.getConnection();
            ps = con.prepareStatement(sql);
            setParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        finally{
            try{
                if (rs != null)
                    rs.close();
                
                if (ps != null)
                    ps.close();
                
                if (con != null)
                    con.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        // Returns 0 both when nothing matches and when the query failed.
        return count;
    }//end of getBossViewCount_DB41
}
