/*
 * Stores process run records through JDBC and reads them back, using table layouts loaded from an
 * XML mapping file. init turns each mapping element into a Mapping and builds its SELECT and
 * INSERT statements, all keyed by the element's dn attribute. The Mapping holds a process table,
 * in and out detail tables that share one table name, and a link table. Each public operation
 * first resolves the caller's dn to the closest registered key with getMatchingPrefix, then uses
 * that key's tables and SQL. Writes run in one transaction per call. The list insert then sends
 * one update-time performance record per monitored object to the PerformanceBatcher.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Column;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.PerformanceBatcher;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Process;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessDetail;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessLink;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessManager;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Table;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Collaborators are injected through setters. The nine maps are filled only by init and only read
 * afterwards, so every query or insert depends on init having run against a readable mapping file.
 */
public class ProcessManagerImpl implements ProcessManager {
	
	private Log logger = LogFactory.getLog(getClass());
	
	//私有变量	
	private String mappingFile;
	/**
	 * Maps each mapping key (the dn attribute of a mapping element) to its Mapping.
	 * getMatchingPrefix searches this key set, and every SQL map below uses the same keys.
	 */
	private Map dnMappings;
	/**
	 * Process SELECTs, one per key. Each takes one PROCESS_ID parameter and lists six fixed
	 * columns before the extension columns, so getProcess reads extension values from position 7
	 * onward.
	 */
	private Map getProcessSQLs;
	private Map getProcessInDetailSQLs;
	private Map getProcessOutDetailSQLs;
	private Map getProcessLinkSQLs;
	/**
	 * Process INSERTs have seven fixed placeholders, the seventh being MONTH, followed by one
	 * placeholder per extension column in table order.
	 */
	private Map insertProcessSQLs;
	/**
	 * Detail INSERTs have nine fixed placeholders before the extension ones. The in and out
	 * variants differ only in which extension columns they list.
	 */
	private Map insertProcessInDetailSQLs;
	private Map insertProcessOutDetailSQLs;
	private Map insertProcessLinkSQLs;
	private DataSource dataSource;
	private ConfigManager configManager;
	private PerformanceManager performanceManager;
	private PerformanceBatcher performanceBatcher;
	
	/**
	 * 创建一个默认的ProcessManagerImpl实例
	 */
	public ProcessManagerImpl() {
		// The maps start empty, so until init runs getMatchingPrefix finds no key and every table
		// lookup returns null.
		dnMappings = new HashMap();
		getProcessSQLs = new HashMap();
		getProcessInDetailSQLs = new HashMap();
		getProcessOutDetailSQLs = new HashMap();
		getProcessLinkSQLs = new HashMap();
		
		insertProcessSQLs = new HashMap();
		insertProcessInDetailSQLs = new HashMap();
		insertProcessOutDetailSQLs = new HashMap();		
		insertProcessLinkSQLs = new HashMap();
		
	}
	
	/**
	 * @param mappingFile the mappingFile to set
	 */
	public void setMappingFile(String mappingFile) {
		this.mappingFile = mappingFile;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @param configManager the configManager to set
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * @param performanceManager the performanceManager to set
	 */
	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}

	/**
	 * @param performanceBatcher the performanceBatcher to set
	 */
	public void setPerformanceBatcher(PerformanceBatcher performanceBatcher) {
		this.performanceBatcher = performanceBatcher;
	}

	public void init() {
		// The name is first tried as a classpath resource. Only when that gives no stream is it
		// opened as a file path, and a missing file ends in the catch block below.
		String xml = mappingFile;
		InputStream is = getClass().getClassLoader().getResourceAsStream(
				xml);
		SAXReader reader = new SAXReader();
		Document doc = null;//提取表结构和表对象映射xml文档
		try {
			if (is == null) {
				is = new FileInputStream(mappingFile);
			}
			doc = reader.read(is);
			Element root = doc.getRootElement();
			// Each mapping element yields one key. A repeated dn replaces the earlier Mapping and
			// its SQL, because every map is filled with put.
			Iterator result = root.elementIterator("mapping");
			//遍历dn到表的映射记录
			while (result.hasNext()) 
			{
				Mapping mapping = null;
				
				Element re = (Element) result.next();
				String dn = re.attributeValue("dn");
				
				Table process = getTable(re.element("table"));
				
				// Both the in and the out table are built from this single detailTable element.
				// They share its table name and differ only in the inColumn or outColumn children
				// each picks up; their rows are told apart by INOUT_TAG.
				Element detailElt=re.element("detailTable");
				
				Table processInDetail =getDetailTable(detailElt,"I");
				Table processOutDetail =getDetailTable(detailElt,"O");
			    Table processLink = getTable(re.element("linkTable"));
			    
				mapping = new Mapping(dn,process,processInDetail,processOutDetail,processLink);
				
				dnMappings.put(dn, mapping);
				
				// The SQL is built from the same Table objects stored in the Mapping. Column order
				// in the statements therefore matches the order later code iterates when binding
				// or reading values.
				setUpProcessSQL(dn,process,processInDetail,processOutDetail,processLink);
				setUpInsertSQL(dn,process,processInDetail,processOutDetail,processLink);
				
			}
			
		} catch (Exception e) {
			// Any failure is only logged, including one from a malformed mapping element. Mappings
			// completed before it stay registered and the rest are absent, so callers later see
			// null tables or a no-matching-prefix error for those dns.
			logger.error("读取映射文件失败" + mappingFile, e);
		} finally {
			try {
				if (is != null) {
					// The stream is closed whether or not parsing succeeded. A failure to close is
					// logged at debug level only.
					is.close();
				}
			} catch (IOException e) {				
				if (logger.isDebugEnabled()) {
					logger.debug("关闭文件流失败", e);
				}
			}
		}
	}
	/**
	 * 通过配置文件，设置查询各个表SQL语句
	 * @param dn String
	 * @param table TABLE
	 * @param linkTable TABLE
	 */
	private void setUpProcessSQL(String dn,Table table, Table processInTable,Table processOutTable,Table linkTable) {
		
		// The six fixed columns come first, so extension column k lands at result position 6 + k.
		// With extension columns A and B, the list ends with O_TOTAL_REC_NUM, A, B, and A is read
		// at position 7.
		StringBuffer buf1 = new StringBuffer();
		
		buf1.append("SELECT PROCESS_ID, DN, START_TIME, DURATION, I_TOTAL_REC_NUM, O_TOTAL_REC_NUM");
		
		Iterator result = table.getColumns().iterator();

		while (result.hasNext()) {
			buf1.append(", ");
			Column cl = (Column) result.next();
			buf1.append(cl.getName());
		}
		// Rows come newest START_TIME first. getProcess reads only the first row, so it gets the
		// latest run when several rows share a PROCESS_ID.
		buf1.append(" FROM ").append(table.getName()).append(" WHERE PROCESS_ID = ? ORDER BY START_TIME DESC");
		getProcessSQLs.put(dn, buf1.toString());
		
		
		StringBuffer buf2 = new StringBuffer();
		// The detail query mirrors the process query: six fixed columns, then the extension
		// columns from position 7.
		buf2.append("SELECT START_TIME, DURATION, RESOURCE_URL, RESOURCE_NAME, INOUT_TAG, TOTAL_REC_NUM ");
	
		result = processInTable.getColumns().iterator();
		
		while (result.hasNext()) 
		{
			buf2.append(", ");
			Column cl = (Column) result.next();
			buf2.append(cl.getName());
		}
		
		// INOUT_TAG is bound as a parameter because in and out rows share the table name taken
		// from the one detailTable element.
		buf2.append(" FROM ").append(processInTable.getName()).
		     append(" WHERE PROCESS_ID = ? AND INOUT_TAG = ? ORDER BY START_TIME DESC");
		
		getProcessInDetailSQLs.put(dn, buf2.toString());

		StringBuffer buf3 = new StringBuffer();
		buf3.append("SELECT START_TIME, DURATION, RESOURCE_URL, RESOURCE_NAME, INOUT_TAG, TOTAL_REC_NUM ");

		result = processOutTable.getColumns().iterator();
		
		while (result.hasNext()) 
		{
			buf3.append(", ");
			Column cl = (Column) result.next();
			buf3.append(cl.getName());
		}
		
		buf3.append(" FROM ").append(processOutTable.getName()).
		          append(" WHERE PROCESS_ID = ? AND INOUT_TAG = ? ORDER BY START_TIME DESC");
		
		getProcessOutDetailSQLs.put(dn, buf3.toString());
		
		StringBuffer buf4 = new StringBuffer();
		// The link query selects only the four fixed columns; no column elements of the link table
		// are read here.
		buf4.append("SELECT SOURCE_URL, SOURCE_NAME, TARGET_URL, TARGET_NAME");
		
		buf4.append(" FROM ").append(linkTable.getName()).
		append(" WHERE PROCESS_ID = ?");
		getProcessLinkSQLs.put(dn, buf4.toString());
	}
	/**
	 * 通过配置文件，设置插入各个表SQL语句
	 * @param dn String
	 * @param table TABLE
	 * @param processInTable Table
	 * @param processOutTable Table
	 * @param linkTable TABLE
	 */
	private void setUpInsertSQL(String dn, Table table, Table processInTable,Table processOutTable,Table linkTable) {
		String insertPro = table.getName();		
		//process insert sql
		StringBuffer buf = new StringBuffer();
		buf.append("INSERT INTO ");
		buf.append(insertPro);
		// Seven fixed columns, with MONTH last. The placeholder count is seven plus one per
		// extension column; for example, three extension columns give ten question marks.
		buf.append(" (PROCESS_ID, DN, START_TIME, DURATION, I_TOTAL_REC_NUM, O_TOTAL_REC_NUM, MONTH");
		List columns = table.getColumns();
		Iterator iterate = columns.iterator();
		while (iterate.hasNext()) {
			buf.append(", ").append(((Column) iterate.next()).getName());
		}
		buf.append(") VALUES(?, ?, ?, ?, ?, ?, ?");
		// This second pass over the same list only counts columns, so the number of placeholders
		// matches the column names listed above.
		iterate = columns.iterator();
		while (iterate.hasNext()) {
			iterate.next();
			buf.append(", ?");
		}
		buf.append(")");
		insertProcessSQLs.put(dn, buf.toString());
		
		String insertProDetail = processInTable.getName();
		buf = new StringBuffer();
		buf.append("INSERT INTO ");
		buf.append(insertProDetail);
		// Detail inserts add DN and MONTH to the six columns the detail query reads, giving nine
		// fixed placeholders.
		buf.append(" (PROCESS_ID, DN, START_TIME, DURATION, RESOURCE_URL, RESOURCE_NAME, INOUT_TAG, TOTAL_REC_NUM, MONTH");
		columns = processInTable.getColumns();
		iterate = columns.iterator();
		while (iterate.hasNext()) {
			buf.append(", ").append(((Column) iterate.next()).getName());
		}
		buf.append(") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?");
		iterate = columns.iterator();
		while (iterate.hasNext()) {
			iterate.next();
			buf.append(", ?");
		}
		buf.append(")");
		insertProcessInDetailSQLs.put(dn, buf.toString());
		
		insertProDetail = processOutTable.getName();
		buf = new StringBuffer();
		buf.append("INSERT INTO ");
		buf.append(insertProDetail);
		buf.append(" (PROCESS_ID, DN, START_TIME, DURATION, RESOURCE_URL, RESOURCE_NAME, INOUT_TAG, TOTAL_REC_NUM, MONTH");
		columns = processOutTable.getColumns();
		iterate = columns.iterator();
		while (iterate.hasNext()) {
			buf.append(", ").append(((Column) iterate.next()).getName());
		}
		buf.append(") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?");
		iterate = columns.iterator();
		while (iterate.hasNext()) {
			iterate.next();
			buf.append(", ?");
		}
		buf.append(")");
		insertProcessOutDetailSQLs.put(dn, buf.toString());
		
		//process_url insert sql
		buf = new StringBuffer();
		// The link insert has a fixed seven-column layout, and column elements under linkTable
		// take no part in it.
		buf.append("INSERT INTO ").append(linkTable.getName())
				.append(" (PROCESS_ID, DN, SOURCE_URL," +
						" SOURCE_NAME, TARGET_URL, TARGET_NAME," +
						" MONTH) VALUES(" +
						"?, ?, ?, ?, ?, ?, ?)");
		String insertLink = buf.toString();
		insertProcessLinkSQLs.put(dn, insertLink);

	}
		
	/**
	 * 根据配置文件读出操作细节表列
	 * @param elt
	 * @return TABLE
	 */
	private Table getTable(Element elt) {
		// Columns keep document order. That order later fixes both the SQL column order and the
		// parameter positions, so reordering elements in the file changes positions consistently.
		String tableName = elt.attributeValue("name");
		Table table = new Table(tableName);
		Iterator columnsEle = elt.elementIterator("column");
		while (columnsEle.hasNext()) {
			Element ele = (Element) columnsEle.next();
			String columnName = ele.attributeValue("name");
			String property = ele.attributeValue("property");
			String description = ele.attributeValue("description");
			table.addColumn(new Column(columnName, property, description));
		}
		return table;
	}
	/**
	 * 根据配置文件读出操作细节表扩展列
	 * @param elt
	 * @param inOut
	 * @return TABLE
	 */
	private Table getDetailTable(Element elt, String inOut) {
		String tableName = elt.attributeValue("name");
		Table table = new Table(tableName);
		// All children are scanned, so shared column elements and the chosen side's inColumn or
		// outColumn elements are kept in document order. For inOut "I", the children column,
		// outColumn, inColumn yield the column and then the inColumn.
		Iterator columnsEle = elt.elementIterator();
		while (columnsEle.hasNext()) {
			Element ele = (Element) columnsEle.next();
			String eltName = ele.getName();
			if (eltName.equals("column")||(inOut.equals("I")&&eltName.equals("inColumn"))||(inOut.equals("O")&&eltName.equals("outColumn"))) 
			{
				String columnName = ele.attributeValue("name");
				String property = ele.attributeValue("property");
				String description = ele.attributeValue("description");
				table.addColumn(new Column(columnName, property, description));
			}
		}    
		return table;
	}
	
  
	/**
	 * 从Oracle根据id取Process对象的相关内容
	 * @param dn
	 * @param id
	 * @return PROCESS
	 */
	public Process getProcess(String dn, String id) {
		// Returns null when dn has no mapping or no row has PROCESS_ID equal to id. With several
		// rows, the one with the latest START_TIME is used. An SQLException is rethrown as a
		// BaseException.
		String matchingDn = getMatchingPrefix(dn);
		
		if (matchingDn == null) {
			return null;
		}
		
		// This is the same Table the SELECT was built from, so iterating its columns matches the
		// result positions.
		Table processTable = getProcessTable(matchingDn);
		getLinkTable(matchingDn);

		String sql = (String) getProcessSQLs.get(matchingDn);
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Process process = null;
		try {
			con = dataSource.getConnection();
			
			// One connection serves four queries in turn. Each result set and statement is closed
			// and set to null before the next, so the finally block releases only what is still
			// open.
			stmt = con.prepareStatement(sql);
			
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			
			String pid = rs.getString(1);
			String pDn = rs.getString(2);
			Timestamp startTime = rs.getTimestamp(3);
			long duration = rs.getLong(4);
			long i_Count = rs.getLong(5);
			long o_Count = rs.getLong(6);
			
			// Extension columns follow the six fixed ones, so the first is read at position 7.
			int index = 6;
			
			process = new ProcessImpl(pid, pDn, startTime, duration,
					i_Count, o_Count);
			
			// With no extension columns, setFields is not called and the process keeps whatever
			// fields its constructor gave it.
			if (processTable.getColumns().size() != 0) {
				Map fields = new HashMap();
				Iterator fIter = processTable.getColumns().iterator();
				while (fIter.hasNext()) {
					index++;
					Column col = (Column) fIter.next();
					String value = rs.getString(index);
					fields.put(col.getName(), value);
				}
				process.setFields(fields);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			List processes = new ArrayList();
			
			String sql_In_Detail = (String) getProcessInDetailSQLs.get(matchingDn);
			Table detailTable = getDetailTable(matchingDn,"I");
			stmt = con.prepareStatement(sql_In_Detail);
			stmt.setString(1, id);
			stmt.setString(2, "I");
			rs = stmt.executeQuery();
						
			while (rs.next()) {
				
				Timestamp startTime1 = rs.getTimestamp(1);
				long duration1 = rs.getLong(2);
				String url = rs.getString(3);
				String rsName = rs.getString(4);
				String inOut = rs.getString(5);
				long counts = rs.getLong(6);
				
				// Rows read back carry no pid (the first argument is null). Their tag comes from
				// the INOUT_TAG column.
				ProcessDetail details = new ProcessDetail(null, startTime1,
						duration1, url, rsName, counts, inOut, null);

				int index1 = 6;
				
				if (detailTable.getColumns().size() != 0) {
					Map fields = new HashMap();
					Iterator fIter1 = detailTable.getColumns().iterator();
					while (fIter1.hasNext()) {
						index1++;
						Column col = (Column) fIter1.next();
						String value = rs.getString(index1);
						fields.put(col.getName(), value);
					}
					details.setFields(fields);
				}
				
				processes.add(details);
				
			}			
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			
			// Out rows are appended to the same list after the in rows. The details list thus
			// holds in details newest first, followed by out details newest first.
			String sql_Out_Detail = (String) getProcessOutDetailSQLs.get(matchingDn);
			
			detailTable = getDetailTable(matchingDn,"O");
			
			stmt = con.prepareStatement(sql_Out_Detail);
			stmt.setString(1, id);
			stmt.setString(2, "O");
			rs = stmt.executeQuery();
			while (rs.next()) {
				
				Timestamp startTime1 = rs.getTimestamp(1);
				long duration1 = rs.getLong(2);
				
				String url = rs.getString(3);
				String rsName = rs.getString(4);
				String inOut = rs.getString(5);
				long counts = rs.getLong(6);
				ProcessDetail details = new ProcessDetail(null, startTime1,
						duration1, url, rsName, counts, inOut, null);
				
				int index1 = 6;

				if (detailTable.getColumns().size() != 0) {
					Map fields = new HashMap();
					Iterator fIter1 = detailTable.getColumns().iterator();
					while (fIter1.hasNext()) {
						index1++;
						Column col = (Column) fIter1.next();
						String value = rs.getString(index1);
						fields.put(col.getName(), value);
					}
					details.setFields(fields);
				}
				
				processes.add(details);
			}
			
			process.setDetails(processes);
			
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			
			List linkList = new ArrayList();
			
			// Link rows are not filtered by tag. The four selected columns are passed to
			// ProcessLink in select order.
			stmt = con.prepareStatement((String) getProcessLinkSQLs
					.get(matchingDn));

			stmt.setString(1, id);

			rs = stmt.executeQuery();
			while (rs.next()) {
				String purl = rs.getString(1);
				String pName = rs.getString(2);
				String type = rs.getString(3);
				String name = rs.getString(4);
				linkList.add(new ProcessLink(purl, pName, type, name));
			}
			
			process.setLinks(linkList);
			
		} catch (SQLException e) {
			// SQL failures surface as BaseException, and the finally block still closes whatever
			// is open.
			throw new BaseException("JDBC query failed: " + e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(rs, stmt, con);
		}
		
		return process;
	}
	
	/**
	 * 将Oracle内容加入process数据表中
	 * @param process
	 */
	public void insertProcess(Process process) {
		// MONTH is stored 1-based: Calendar.MONTH counts from 0, so a start time in March gives 2
		// + 1 = 3. The calendar uses the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(process.getStartTime());
		int month = cal.get(Calendar.MONTH) + 1;
		
		String matchingDn = getMatchingPrefix(process.getDn());
		
		// Unlike getProcess, an unmatched dn is an error here. It is logged and thrown as a
		// RuntimeException before any connection is opened.
		if (matchingDn == null) {
			logger.error(new StringBuffer().append(
					"no matching dn prefix [ dn = " + process.getDn())
					.append("]").toString());
			throw new RuntimeException("no matching dn prefix");
		}
		Table processTable = getProcessTable(matchingDn);		
		String sql = (String) insertProcessSQLs.get(matchingDn);
		
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			con = dataSource.getConnection();
			// set auto commit mode
			con.setAutoCommit(false);
			
			// With auto-commit off, the process row, detail rows and link rows all become visible
			// at the commit below, or are all rolled back on SQLException.
			stmt = con.prepareStatement(sql.toString());
			
			Map fields = process.getFields();
			// Turns the caller's property-keyed fields into column-keyed values. Extension columns
			// with no matching property are bound as null below.
			fields = getRealMap(matchingDn, fields,true,null);
			
			
			// The DN column gets the caller's full dn, while the table and SQL come from the
			// matched key.
			stmt.setString(1, process.getId());
			stmt.setString(2, process.getDn());
			stmt.setTimestamp(3, process.getStartTime());
			stmt.setLong(4, process.getDuration());
			stmt.setLong(5, process.getTotalInput());
			stmt.setLong(6, process.getTotalOutput());
			stmt.setInt(7, month);
			
			int index = 7;
			Iterator columns = processTable.getColumns().iterator();
			while (columns.hasNext()) {
				Column column = (Column) columns.next();
				String name = column.getName();
				index++;
				stmt.setString(index, (String) fields.get(name));
			}
			stmt.executeUpdate();			
			
			stmt.close();
			stmt = null;
			
			
			Table inProcessTable = getDetailTable(matchingDn,"I");
			List processes =  process.getDetails();
			List inProcessDetails = new ArrayList();
			List outProcessDetails = new ArrayList();
			
			// Details are split by tag and any other tag is skipped. Each side is prepared and
			// written only when it has rows.
			Iterator iter=processes.iterator();
			while(iter.hasNext())
			{
				ProcessDetail pd =(ProcessDetail)iter.next();
				if(pd.getTag().equals("I"))
				{
					inProcessDetails.add(pd);
				}
				else if(pd.getTag().equals("O"))
				{
					outProcessDetails.add(pd);
				}
			}

			
			if(inProcessDetails.size()!=0)
			{
			    stmt = con.prepareStatement((String) insertProcessInDetailSQLs.get(matchingDn));
			    iter = inProcessDetails.iterator();
			    while (iter.hasNext()) {
				    ProcessDetail processDetail = (ProcessDetail) iter.next();
				    fields = processDetail.getFields();
				    fields = getRealMap(matchingDn, fields,false,"I");
				 
				    // Detail rows take PROCESS_ID from the detail's own pid, not from the process
				    // id used for the process and link rows.
				    stmt.setString(1, processDetail.getPid());
				    stmt.setString(2, process.getDn());
				    stmt.setTimestamp(3, processDetail.getStartTime());
				    stmt.setLong(4, processDetail.getDuration());
				    stmt.setString(5, processDetail.getResourceUrl());
				    stmt.setString(6, processDetail.getResourceName());
				    stmt.setString(7, processDetail.getTag());
				    stmt.setLong(8, processDetail.getCount());
				    stmt.setInt(9, month);
				    int i = 9;
				    columns = inProcessTable.getColumns().iterator();
				    while (columns.hasNext()) {
					    Column column = (Column) columns.next();
					    String name = column.getName();				
					    i++;
					    stmt.setString(i, (String) fields.get(name));
				    }
				    
				    // All in rows of this process go in one batch on one statement and are sent
				    // together by executeBatch.
				    stmt.addBatch();
			    }
			    
			    stmt.executeBatch();
			    stmt.close();
			    stmt = null;
			}
			
	        Table outProcessTable = getDetailTable(matchingDn,"O");
			if(outProcessDetails.size()!=0)
			{
			    stmt = con.prepareStatement((String) insertProcessOutDetailSQLs.get(matchingDn));
			    iter = outProcessDetails.iterator();
			    while (iter.hasNext()) {
				    ProcessDetail processDetail = (ProcessDetail) iter.next();
				    fields = processDetail.getFields();
				    fields = getRealMap(matchingDn, fields,false,"O");
				 
				    stmt.setString(1, processDetail.getPid());
				    stmt.setString(2, process.getDn());
				    stmt.setTimestamp(3, processDetail.getStartTime());
				    stmt.setLong(4, processDetail.getDuration());
				    stmt.setString(5, processDetail.getResourceUrl());
				    stmt.setString(6, processDetail.getResourceName());
				    stmt.setString(7, processDetail.getTag());
				    stmt.setLong(8, processDetail.getCount());
				    stmt.setInt(9, month);
				    int i = 9;
				    columns = outProcessTable.getColumns().iterator();
				    while (columns.hasNext()) {
					    Column column = (Column) columns.next();
					    String name = column.getName();				
					    i++;
					    stmt.setString(i, (String) fields.get(name));
				    }
				    
				    stmt.addBatch();
			    }
			    
			    stmt.executeBatch();
			    stmt.close();
			    stmt = null;
			}
			
			List pUrls = process.getLinks();
			
			if (pUrls.size() != 0) {

				// matchingDn is already a key, so the exact-match branch of getMatchingPrefix
				// returns it unchanged.
				stmt = con.prepareStatement((String) insertProcessLinkSQLs
						.get(getMatchingPrefix(matchingDn)));
				iter = pUrls.iterator();
				while (iter.hasNext()) {
					ProcessLink link = (ProcessLink) iter.next();
					stmt.setString(1, process.getId());
					stmt.setString(2, process.getDn());
					stmt.setString(3, link.getSourceUrl());
					stmt.setString(4, link.getSourceName());
					stmt.setString(5, link.getTargetUrl());
					stmt.setString(6, link.getTargetName());
					stmt.setInt(7, month);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt.close();
				stmt = null;
			}
			// The commit happens only after every statement and batch above has succeeded.
			con.commit();
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cant commit transaction", e);
			}
			// The transaction is rolled back before rethrowing. A rollback failure is logged, and
			// the original SQL error is still thrown as BaseException.
			try 
			{
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) 
			{
				logger.error("Cant rollback transaction", e1);
			}
			throw new BaseException("JDBC insert failed: " + e.getMessage(), e);
			
		} finally {
			BeanUtil.closeResource(stmt, con);
		}
	}
	
	/**
	 * 从顶层代码提出，需要转换成数据表中对应字段的数据
	 * @param dn
	 * @param fields
	 * @param isProcess
	 * @param inOut
	 * @return Map
	 */
	private Map getRealMap(String dn, Map fields,boolean isProcess,String inOut){
		// Chooses the process table when isProcess is true, otherwise the in or out detail table
		// by inOut. dn must be an exact key; every caller in this class passes an already matched
		// key.
		Mapping mapping = (Mapping) dnMappings.get(dn);	
		Table table =null;
		if(isProcess)
		{
			table = mapping.getTable();
		}
		else if(inOut.equals("I"))
		{
			table = mapping.getInDetailTable();
		}
		else if(inOut.equals("O"))
		{
			table = mapping.getOutDetailTable();
		}
		return getRealMap(fields,table);	
	}
	
    /**
	 * 从顶层代码对应的fields属性提出，需要转换成数据表中对应字段的数据
	 * @param fields
	 * @param table
	 * @return Map
	 */
	private Map getRealMap(Map fields,Table table){
		// For each incoming key, finds the first column whose property equals the key ignoring
		// case and stores the value under that column's name. For example, {"UserCount": "5"}
		// against column USER_CNT with property usercount gives {"USER_CNT": "5"}. Keys with no
		// matching property are logged and dropped. Values are cast to String.
		List columns = table.getColumns();
		Map realFields = new HashMap();
		Iterator keys = fields.keySet().iterator();
		while (keys.hasNext()) {
	           String key = (String) keys.next();
	           String value = (String) fields.get(key);
	           boolean have = false;
	           Iterator iterator = columns.iterator();
	           while (iterator.hasNext()) {
	               Column column = (Column) iterator.next();
	               if (key.toLowerCase().equals(column.getProperty().toLowerCase())) {
	                   have = true;
	                   realFields.put(column.getName(), value);
	                   break;
	               }
	           }
	           if (!have) logger.error(key + " property no matching to dn2table.xml,table.name = " + table.getName());
		}
		return realFields;	
	}
	
    /**
	 * 取得操作细节表对应实际表名
	 * @param dn
     * @param tag
	 * @return Table
	 */
	public Table getDetailTable(String dn,String tag) {
		// Resolves dn itself, so it accepts either a full dn or a key. A tag other than "I" or
		// "O", or a dn with no matching key, yields null.
		String matchingDn = getMatchingPrefix(dn);
		
		Mapping mapping = (Mapping) dnMappings.get(matchingDn);
		if (mapping != null) {
		    if(tag.equals("I"))
		    {
			    return mapping.getInDetailTable();
		    }
		    else if(tag.equals("O"))
		    {
			    return mapping.getOutDetailTable(); 
		    }
		}
		return null;
	}
	
	/**
	 * 取得操作对应表名
	 * @param dn
	 * @return TABLE
	 */
	public Table getProcessTable(String dn) {
		// Returns null when no key matches dn.
		String matchingDn = getMatchingPrefix(dn);
		
		Mapping mapping = (Mapping) dnMappings.get(matchingDn);
		if (mapping != null) {
			return mapping.getTable();
		}
		return null;
	}
	/**
	 * 取得链接对应补充表
	 * @param dn
	 * @return TABLE
	 */
	public Table getLinkTable(String dn) {
		String matchingDn = getMatchingPrefix(dn);
		Mapping mapping = (Mapping) dnMappings.get(matchingDn);
		if (mapping != null) {
			return mapping.getLinkTable();
		}
		return null;
	}
	
	/**
	 * 取得对应采集点的dn号
	 * @param dn
	 * @return STRING
	 */	
	private String getMatchingPrefix(String dn) {

		// An exact key wins at once. Otherwise the longest key that occurs anywhere in dn (via
		// indexOf, not only at its start) is chosen. With keys "x.y" and "x.y.z", dn "x.y.z.w"
		// resolves to "x.y.z". Among candidates of equal length, the first met in HashMap
		// iteration order is kept, because the length comparison is strict.
		String matching = null;
		int max = -1;
		Iterator iter = dnMappings.keySet().iterator();
		while (iter.hasNext()) {
			String prefix = (String) iter.next();
			if (prefix.equals(dn)) {
				matching = prefix;
				return matching;
			}
			if (dn.indexOf(prefix) != -1) {
				if (prefix.length() > max) {
					max = prefix.length();
					matching = prefix;
				}
			}
		}

		// A miss is logged here and returned as null. Each caller decides whether that means an
		// empty result or an error.
		if (matching == null) {
			logger.error(new StringBuffer().append("no matching dn prefix [dn = ").append(
					dn).append(" ]").toString());
		}

		return matching;
	}
	
	/**
	 * 根据dn,tag得到所有细节数据
	 * @param dn
	 * @param tag
	 * @param startRow
	 * @param rowCount
	 * @return List
	 */
	public List getProcessDetails(String dn,String tag,int startRow,int rowCount)
	{
		// An unknown dn or tag gives Collections.EMPTY_LIST without touching the database.
		Table  detailTable=getDetailTable(dn,tag);
		
		if (detailTable==null) 
		{
			return Collections.EMPTY_LIST;
		}
		
		List columns = detailTable.getColumns();
		StringBuffer sql = new StringBuffer();
		// Oracle ROWNUM paging: the inner query orders rows newest first, the middle one keeps
		// rows with ROWNUM below startRow + rowCount and numbers them R, and the outer one keeps R
		// >= startRow. For startRow 1 and rowCount 10 that is rows 1 to 10; for startRow 0 and
		// rowCount 10 it is only rows 1 to 9.
		sql.append("SELECT * FROM ")
		   .append("( SELECT MY_PROCESS.*, ROWNUM AS R FROM (")
		   .append(" SELECT PROCESS_ID, START_TIME, DURATION, RESOURCE_URL, RESOURCE_NAME, TOTAL_REC_NUM");
		if (columns.size() != 0) 
		{
			Iterator iter = columns.iterator();
			while (iter.hasNext()) 
			{
				sql.append(", ").append(((Column) iter.next()).getName());
			}
		}
		sql.append(" FROM ").append(detailTable.getName())
		   .append(" WHERE DN = ? ")
		   .append(" AND INOUT_TAG = ?")
		   .append(" AND START_TIME > ?")
		   .append(" ORDER BY START_TIME DESC) MY_PROCESS")
		   .append(" WHERE ROWNUM < ").append((startRow + rowCount))
		   .append(" ) WHERE R >= ").append(startRow);
		
		List result = new ArrayList();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			con = dataSource.getConnection();
			stmt = con.prepareStatement(sql.toString());
			// DN is compared with the dn as given, not with the matched key, so only rows whose
			// stored DN equals it exactly are returned.
			stmt.setString(1, dn);
			stmt.setString(2, String.valueOf(tag));
			// 只取最近一天的数据
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis() - 86400000L));			
			rs = stmt.executeQuery();
			while (rs.next()) 
			{
				// Columns are read in select order with a running index, so extension values start
				// at position 7. The trailing R column added for paging is never read.
				int index = 0;
				String pid = rs.getString(++index);
				Timestamp startTime = rs.getTimestamp(++index);
				long duration = rs.getLong(++index);
				String url = rs.getString(++index);
				String rsName = rs.getString(++index);
				long counts = rs.getLong(++index);
				// Rows built here carry no tag (null), unlike the rows getProcess builds.
				ProcessDetail details = new ProcessDetail(pid, startTime, duration, url, rsName, counts,null,null);
				if (columns.size() != 0) 
				{
					Map map = new HashMap();
					Iterator iter = columns.iterator();
					while (iter.hasNext()) 
					{
						Column column = (Column) iter.next();
						String value = rs.getString(++index);						
						map.put(column.getName(), value);
					}
					details.setFields(map);
				}
				result.add(details);
			}
		} 
		catch (SQLException e) 
		{
			// The failing SQL text is included in the exception message.
			throw new BaseException("JDBC query failed [sql = " + sql.toString() + " ]", e);
		} 
		finally 
		{
			BeanUtil.closeResource(rs, stmt, con);
		}
		
		return result;
	}

	/**
	 * 将数据写入Process表中
	 * @param processes
	 */
	public void insertProcess(List processes) {
		// Groups processes by matched key, keeping input order within each group. Entries whose
		// isNull is true are skipped.
		Map pros = new HashMap();
		Iterator iterator = processes.iterator();
		while (iterator.hasNext()) {
			Process process = (Process) iterator.next();
			
			if(process.isNull())
			{
				continue;
			}
			String dn = process.getDn();
			String matchingDn = getMatchingPrefix(dn);
			if (matchingDn == null) 
			{
				// An unmatched dn aborts the whole call before anything is written.
				throw new BaseException("in insertProcess(List processes),"+
						"no matching dn prefix [ dn = " + dn+ "]");
			}
			if (pros.get(matchingDn) == null) 
			{
				List list = new ArrayList();
				list.add(process);
				pros.put(matchingDn, list);
			}
			else
			{
				((List) pros.get(matchingDn)).add(process);
			}
		}
		
		// Rows are written first, and the status update runs only if that did not throw. The
		// update walks the full input list, including the entries skipped above.
		insertProcessByDn(pros);
		updateProcessStatus(processes);
	}
	
	/**
	 * 更新process写进库之后，采集点更新时间的状态
	 * @param processes
	 */
	private void updateProcessStatus (List processes) 
	{
		// Holds one Performance per dot id. A later process for the same monitored object replaces
		// an earlier one, so list order decides which end time is sent.
		Map snaps = new HashMap();
				
		DateFormat df=new SimpleDateFormat("MM-dd HH:mm:ss");
		Iterator iter = processes.iterator();
		while (iter.hasNext()) {
			Process process = (Process) iter.next();
			/**
			 * 根据程序DN采集点
			 */
			List details = process.getDetails();
			//取得to表实例名,如果没有返回。
			if (details == null) {
				continue;
			}
			String tempName= null;
			Iterator iterator = details.iterator();
			while(iterator.hasNext())
			{
				ProcessDetail processDetail = (ProcessDetail)iterator.next();
			    if(processDetail.getTag().equals("I"))
			    {
			    	tempName = processDetail.getResourceName();
			    	break;
			    }	
			}
			 
			String dn = process.getDn();
			//根据程序DN取得采集点			
			MoInfo info = configManager.findMoByDn(dn);
			
			// End of the run in epoch milliseconds, with duration treated as milliseconds. For
			// example, a start of 1,000,000 and a duration of 2,500 give 1,002,500.
			long endTime = process.getStartTime().getTime()
					+ process.getDuration();
			/**
			 * 如果没有，返回不更新顶层性能的Time属性
			 */
			if (info == null) {
				continue;
			}
			// The snapshot is looked up by the monitored object's dot id and may be null.
			PerformanceInfo snap=performanceManager.fetchSnap(info.getDotId());
			
			
			// oldTime stays 0 when there is no snapshot or no column headed 更新时间, so any positive
			// end time passes the check below.
			long oldTime = 0;
			if (snap != null) {
				String[] table_head = snap.getTable().getHead();
				for (int i = 0; i < table_head.length; i++) 
				{					
					if (table_head[i].equals("更新时间")) 
					{
						oldTime = snap.getTimes()[i];
						break;
					}
				}
			}
			/**
			 * 如果process进入程序时间没有大于上次更新时间，不更新就进入下次循环过程
			 */
			if (endTime <= oldTime)
            {
                continue;
            }            
			/**
			 * 由于顶层性能只更新一个字段时间属性，建立一个新性能数据更新，最大期数不变
			 */
			
			String[] head = { "更新时间" };
						
			// The value is the end time formatted as month-day hour:minute:second, with no year,
			// in the default time zone. The Performance itself carries endTime in milliseconds.
			String[] records={df.format(new Timestamp(endTime)) };

			com.ralsarex.toptea.sysmgr.util.Table table = new com.ralsarex.toptea.sysmgr.util.Table(head, -1);
			
			table.addLine(records);
			
			Performance snap1 = new Performance(info.getDotId(), table, endTime);
			snaps.put(info.getDotId(), snap1);
			
		}
		// The remaining snapshots are collected into one list for a single addBatch call. The list
		// is passed even when it is empty.
		List updateList = new ArrayList();
		Iterator lastIter = snaps.values().iterator();
		while (lastIter.hasNext()) 
		{
			updateList.add((Performance) lastIter.next());
		}
		/**
		 * 批量更新时间
		 */
		performanceBatcher.addBatch(updateList);
	}
	/**
	 * 将同一种dn号的数据同一个连接中插入
	 * @param pros
	 */
	private void insertProcessByDn(Map pros) {
		Connection con = null;		
		try {
			// One connection and one transaction cover every key group, so a failure in any group
			// rolls back the rows of all groups. Groups are processed in HashMap order.
			con = dataSource.getConnection();
			
			// set auto commit mode
			con.setAutoCommit(false);
			
			Iterator iter = pros.keySet().iterator();
			while (iter.hasNext()) {
				String dn = (String) iter.next();
				List list = (List) pros.get(dn);
				insertProcessesWithSameDn(con, dn, list);
			}
			con.commit();
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cant commit transaction", e);
			}
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ee) {				
				logger.error("Cant rollback transaction", ee);
			}
			// After rollback the error is rethrown, so insertProcess never reaches
			// updateProcessStatus.
			throw new BaseException("SQL Exception when insert processes:"+ e.getMessage(), e);
			
		} finally {
			BeanUtil.closeResource( con);
		}
	}
	/**
	 * 同一dn号下的数据由同一个连接插入，加快访问速度
	 * @param con
	 * @param dn
	 * @param list
	 * @throws SQLException
	 */
	private void insertProcessesWithSameDn(Connection con, String dn,
			List list) throws SQLException {
		// Runs three phases on the caller's connection without committing. First comes one batch
		// of process rows, then the in and out detail batches on two statements, then one batch of
		// link rows. The connection stays owned and committed by insertProcessByDn.
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		// get table
		Table table = getProcessTable(dn);
				
		// get sql to insert into table
		String sql = (String) insertProcessSQLs.get(dn);
		
		// One Calendar is reused; each phase recomputes every process's 1-based month from its
		// start time.
		Calendar cal = Calendar.getInstance();	
		
		try {
			stmt = con.prepareStatement(sql);
			Iterator iter = list.iterator();
			while (iter.hasNext()) 
			{
				Process process = (Process) iter.next();
				cal.setTime(process.getStartTime());
				int month = cal.get(Calendar.MONTH) + 1;
				Map fields = process.getFields();
				// dn is already a matched key here, so getRealMap finds its Mapping directly.
				fields = getRealMap(dn,fields,true, null);
				stmt.setString(1, process.getId());
				stmt.setString(2, process.getDn());
				stmt.setTimestamp(3, process.getStartTime());
				stmt.setLong(4, process.getDuration());
				stmt.setLong(5, process.getTotalInput());
				stmt.setLong(6, process.getTotalOutput());
				stmt.setInt(7, month);
				
				int index = 7;
				Iterator columns = table.getColumns().iterator();
				while (columns.hasNext()) 
				{
					Column column = (Column) columns.next();
					String name = column.getName();				
					index++;
					stmt.setString(index, (String) fields.get(name));
				}
				stmt.addBatch();
			}
			stmt.executeBatch();
			stmt.close();
			stmt = null;			
			
			Table inTable = getDetailTable(dn, "I");
			Table outTable = getDetailTable(dn, "O");
			
			String sqlIn = (String) insertProcessInDetailSQLs.get(dn);
			String sqlOut = (String) insertProcessOutDetailSQLs.get(dn);
			// Both detail statements are prepared and executed even when one side gets no rows, in
			// which case executeBatch runs an empty batch.
			stmt = con.prepareStatement(sqlIn);
			stmt2 = con.prepareStatement(sqlOut);

			iter = list.iterator();
			while (iter.hasNext()) 
			{
				Process process = (Process) iter.next();
				cal.setTime(process.getStartTime());
				int month = cal.get(Calendar.MONTH) + 1;
				List pds = process.getDetails();
				// A process with an empty details list is skipped, and details whose tag is
				// neither "I" nor "O" are ignored.
				if(pds.size()==0)
				{
					continue;
				}
				
				Iterator iterator = pds.iterator();
				while (iterator.hasNext()) 
				{
					ProcessDetail processDetail = (ProcessDetail) iterator
							.next();
					if(processDetail.getTag().equals("I"))
					{
						Map fields = processDetail.getFields();
						fields = getRealMap(dn, fields, false, "I");
						
						stmt.setString(1, processDetail.getPid());
						stmt.setString(2, process.getDn());
						stmt.setTimestamp(3, processDetail.getStartTime());
						stmt.setLong(4, processDetail.getDuration());
						stmt.setString(5, processDetail.getResourceUrl());
						stmt.setString(6, processDetail.getResourceName());
						stmt.setString(7, processDetail.getTag());
						stmt.setLong(8, processDetail.getCount());
						stmt.setInt(9, month);
						int i = 9;
						Iterator columns = inTable.getColumns().iterator();
						while (columns.hasNext()) 
						{
							Column column = (Column) columns.next();
							String name = column.getName();
							i++;
							stmt.setString(i, (String) fields.get(name));
						}
						stmt.addBatch();
					}
					else if(processDetail.getTag().equals("O"))
					{
						Map fields = processDetail.getFields();
						fields = getRealMap(dn, fields, false, "O");
						
						stmt2.setString(1, processDetail.getPid());
						stmt2.setString(2, process.getDn());
						stmt2.setTimestamp(3, processDetail.getStartTime());
						stmt2.setLong(4, processDetail.getDuration());
						stmt2.setString(5, processDetail.getResourceUrl());
						stmt2.setString(6, processDetail.getResourceName());
						stmt2.setString(7, processDetail.getTag());
						stmt2.setLong(8, processDetail.getCount());
						stmt2.setInt(9, month);
						int i = 9;
						Iterator columns = outTable.getColumns().iterator();
						while (columns.hasNext()) 
						{
							Column column = (Column) columns.next();
							String name = column.getName();
							i++;
							stmt2.setString(i, (String) fields.get(name));
						}
						stmt2.addBatch();
					}	
				}
			}

			stmt.executeBatch();
			stmt.close();
			stmt = null;
			stmt2.executeBatch();
			stmt2.close();
			stmt2 = null;
			
			iter = list.iterator();
			// Link rows use their process's id and the month of that process's start time.
			stmt = con.prepareStatement((String) insertProcessLinkSQLs.get(dn));
			while (iter.hasNext()) {
				Process process = (Process) iter.next();
				cal.setTime(process.getStartTime());
				int month = cal.get(Calendar.MONTH) + 1;
				List links = process.getLinks();
				if (links.size() == 0) {
					continue;
				}
				Iterator linkIter = links.iterator();
				while (linkIter.hasNext()) {
					ProcessLink link = (ProcessLink) linkIter.next();
					stmt.setString(1, process.getId());
					stmt.setString(2, process.getDn());
					stmt.setString(3, link.getSourceUrl());
					stmt.setString(4, link.getSourceName());
					stmt.setString(5, link.getTargetUrl());
					stmt.setString(6, link.getTargetName());
					stmt.setInt(7, month);
					stmt.addBatch();
				}
			}
			stmt.executeBatch();
			stmt.close();
			stmt = null;
		} finally {
			// Statements already closed have been set to null. Only ones left open by an exception
			// remain to be closed here.
			BeanUtil.closeResource(stmt);
			BeanUtil.closeResource(stmt2);
		}
	}		
}
