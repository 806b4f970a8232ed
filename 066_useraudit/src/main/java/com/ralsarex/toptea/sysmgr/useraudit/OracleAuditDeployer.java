/*
 * Receives logon log text as event packets, turns each usable line into a logon record, checks the
 * records against per-database audit roles, raises minor alarms for logons that no allowing role
 * matches, and batch-inserts the records that are kept. Roles and the per-database audit on/off
 * flag live both in tables and in two in-memory maps; the setters write the table first and change
 * the map only after the commit call returns. init needs the event center and data source injected
 * first, because it registers the listener and loads both maps from the tables. getLogger reads
 * the stored logons back as a grid of strings whose first row holds the column names.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptDeployer;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * ORACLE登录审计:解析上报的登录日志,按审计角色检查登录,未授权登录发送告警,并将登录记录入库
 */
public class OracleAuditDeployer extends RemoteScriptDeployer {
	
	/**
	 * Topic name the listener is registered under in init, so publishers must post packets under
	 * this class's fully qualified name.
	 */
	public static final String TOPIC = OracleAuditDeployer.class.getName();
	
	private TopicEventCenter eventCenter = null;
	
	private DataSource source;
	
	private Category logger = Category.getInstance(this.getClass());
	
	/**
	 * Maps an oracle id to its AuditRole list in stored indexNo order; it is a plain HashMap, so
	 * every read and write synchronizes on the map itself. The keys "*" and "-" hold roles that
	 * getRoles adds for every other id.
	 */
	private Map checkMap = new HashMap();
	
	private ConfigManager cm = null;
	
	private AlarmManager fm = null;

	
	
	//记录启动审计的ORACLE
	private Map oracleAuditState = Collections.synchronizedMap(new HashMap());
	
	
	
	/**
	 * Registers a listener that accepts every event, then loads roles and audit states from the
	 * tables; until that load finishes, a packet finds no audit state, and checkLogger returns
	 * early for it.
	 */
	public void init() {
		Listener listener = new Listener() {
			public String getId() {
				// The anonymous instance's default toString serves as its id, so each registration
				// gets a distinct id.
				return this.toString();
			}
			public void onEvent(EventObject event) {
				try{
					parseEvent(event);
				}catch(RuntimeException ex){
					logger.warn("OracleAudit解析失败",ex);
					// The failure is logged here and rethrown so the event center still sees the
					// exception.
					throw ex;
				}
			}
			public boolean accepts(EventObject event) {
				return true;
			}
		};
		eventCenter.addListener(TOPIC, listener);
		initOracleAuditRole();
	}
	
	
	/**
	 * 设置一个ORACLE的审计运行状态
	 * 
	 * @param oracleId
	 * @param allow
	 *            true-运行审计,false-不需要审计
	 */
	public void setState(String oracleId, boolean allow) {
		// Replaces the single state row for this id by deleting and then inserting. On any
		// exception it logs, and the cached flag keeps its old value, because the put comes after
		// commit.
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con
					.prepareStatement("delete td_tt_ora_audit_state where oracle_id=?");
			ps.setString(1, oracleId);
			ps.executeUpdate();
			ps.close();
			ps = con
					.prepareStatement("insert into td_tt_ora_audit_state(oracle_id,status) values(?,?)");
			ps.setString(1, oracleId);
			ps.setBoolean(2, allow);
			ps.executeUpdate();
			con.commit();
			this.oracleAuditState.put(oracleId, new Boolean(allow));
		} catch (Exception e) {
			this.logger.error("", e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * An id with no stored state counts as not audited, so false is returned.
	 */
	public boolean getState(String oracleId){
		Boolean allow = (Boolean)oracleAuditState.get(oracleId);
		if(allow == null)
			return false;
		else
			return allow.booleanValue();
	}
	
	/**
	 * 设置审计角色
	 * @param oracleId String ORACLE编号
	 * @param roles AuditRole[] 角色
	 */
	public void setRoles(String oracleId,AuditRole[] roles){
		// Replaces all roles of one database. Each role's array position is stored as indexNo,
		// which initOracleAuditRole sorts by, so the first-match order in checkLogger is the same
		// after a reload. A null array throws at roles.length; that is caught and logged, and the
		// commit and the map update are skipped.
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement("delete td_tt_ora_audit_role where oracle_id=?");
			ps.setString(1,oracleId);
			ps.executeUpdate();
			ps.close();
			ps = con.prepareStatement("insert into td_tt_ora_audit_role(oracle_id,oracle_net,HOST,USER_ID,net,indexNo,allow,save) values(?,?,?,?,?,?,?,?)");
			for (int i = 0; i < roles.length; i++) {
				ps.setString(1,oracleId);
				setString(ps,roles[i].serverNet,2);
				setString(ps,roles[i].host,3);
				setString(ps,roles[i].user,4);
				setString(ps,roles[i].net,5);
				ps.setInt(6,i);
				ps.setBoolean(7, roles[i].allow);
				ps.setBoolean(8, roles[i].save);
				ps.addBatch();
			}
			ps.executeBatch();
			con.commit();
			// The existing list is cleared and refilled in place under the map lock, so getRoles
			// never copies a half-filled list.
			synchronized(checkMap){
				List list = (List)checkMap.get(oracleId);
				if(list == null){
					list = new ArrayList();
					checkMap.put(oracleId,list);
				}
				list.clear();
				for (int i = 0; i < roles.length; i++) {
					list.add(roles[i]);
				}
			}
		} catch (Exception e) {
			this.logger.error("",e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}		
	}
	
	/**
	 * Stores null or "" as SQL NULL, so an empty role field reads back as null in
	 * initOracleAuditRole.
	 */
	private void setString(PreparedStatement ps,String value,int index) throws SQLException{
		if(value == null || value.length()<=0){
			ps.setNull(index, Types.VARCHAR);
		}
		else
			ps.setString(index,value);
	}
	
	
	/**
	 * 一个指定ORACLE审计过的所有登录信息
	 * 
	 * @param oracleId
	 *            String
	 * @return String[][] 第一行为标题行,其余为数据行,所有内容都以String类型来进行描述
	 */
	public String[][] getLogger(String oracleId, String host, String ip,String startDay,String endDay) {
		// Returns null when no oracle id is given or when any SQL step fails, and never an empty
		// grid in either case.
		if(oracleId == null || oracleId.length()==0){
			return null;
		}
		// Each filter is appended only for a non-empty argument, and its value is added to params
		// at the same time, so the placeholder positions and the params indexes stay aligned.
		StringBuffer sb = new StringBuffer("select * from oracle_audit_login where ");
		List params = new ArrayList();
		sb.append("oracle_id=?");
		params.add(oracleId);
		if (host != null && host.length() != 0) {
			sb.append(" and host=?");
			params.add(host);
		}
		if (ip != null && ip.length() != 0) {
			sb.append(" and ip=?");
			params.add(ip);
		}
		if(startDay != null && startDay.length()!=0) {
			// The start day is inclusive and the end day is exclusive, so the same day passed as
			// both bounds matches no row; to cover one whole day, the end must be the following
			// day.
			sb.append(" and login_time>=to_date(?,'YYYY-MM-DD')");
			params.add(startDay);
		}
		if(endDay != null && endDay.length()!=0) {
			sb.append(" and login_time<to_date(?,'YYYY-MM-DD')");
			params.add(endDay);
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sb.toString());
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, (String) params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List list = new ArrayList();
			String[] head = null;
			// The header row comes from the result metadata, so the grid's columns follow whatever
			// columns oracle_audit_login has.
			head = new String[md.getColumnCount()];
			for (int i = 1; i <= md.getColumnCount(); i++) {
				head[i - 1] = md.getColumnName(i);
			}
			list.add(head);
			while (rs.next()) {
				String[] row = new String[md.getColumnCount()];
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row[i - 1] = rs.getString(i);
					// SQL NULLs become "", so callers never see null cells in data rows.
					if(row[i - 1]==null)
						row[i - 1] = "";
				}
				list.add(row);
			}
			String[][] values = new String[list.size()][];
			list.toArray(values);
			return values;
		} catch (Exception e) {
			this.logger.error("", e);
			return null;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	
	/**
	 * Rebuilds both caches from the tables. indexNo, in column 6, is used only by the ORDER BY,
	 * which keeps each id's roles in their stored order.
	 */
	public void initOracleAuditRole(){
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement("select oracle_id,oracle_net,HOST,USER_ID,net,indexNo,allow,save from td_tt_ora_audit_role order by oracle_id,indexNo");
			ResultSet rs = ps.executeQuery();
			synchronized (checkMap) {
				// Clearing and refilling happen under one lock, so getRoles blocks until the new
				// contents are complete instead of seeing an empty or partial map.
				checkMap.clear();
				while (rs.next()) {
					AuditRole role = new AuditRole();
					role.serverId = rs.getString(1);
					role.serverNet = rs.getString(2);
					role.host = rs.getString(3);
					role.user = rs.getString(4);
					role.net = rs.getString(5);
					role.allow = rs.getBoolean(7);
					role.save = rs.getBoolean(8);
					List list = (List) checkMap.get(role.serverId);
					if (list == null) {
						list = new ArrayList();
						checkMap.put(role.serverId, list);
					}
					list.add(role);
				}
			}
			ps.close();
			ps = con.prepareStatement("select oracle_Id,status from td_tt_ora_audit_state");
			rs = ps.executeQuery();
			// Locking the synchronized map's own monitor makes the clear and refill a single step
			// for the map's other callers.
			synchronized (this.oracleAuditState) {
				this.oracleAuditState.clear();
				while(rs.next())
					this.oracleAuditState.put(rs.getString(1),new Boolean(rs.getBoolean(2)));
			}
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}
	
	public void setFm(AlarmManager fm) {
		this.fm = fm;
	}
	
	public void setSource(DataSource source) {
		this.source = source;
	}
	
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/**
	 * Anything other than a Packet is logged and ignored. checkLogger must run before updateLogger
	 * because it sets each record's pass value and removes the records that should not be stored.
	 */
	private void parseEvent(final EventObject event) {
		if (!(event instanceof Packet)) {
			this.logger.warn("event is not Packet,is "
					+ event.getClass().getName());
			return;
		}
		long btime = 0;
		if (this.logger.isDebugEnabled()) {
			btime = System.currentTimeMillis();
		}
		Packet packet = (Packet) event;
		List lines = getLines(packet.getData());
		if (this.logger.isDebugEnabled())
			this.logger.debug(packet.getData());
		List logs = parseOracle(lines);
		checkLogger(logs);
		updateLogger(logs);
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("处理耗时" + (System.currentTimeMillis() - btime)
					+ "毫秒");
		}
	}
	
	/**
	 * The audit flag, the database host IP and the role list are fetched from the first record and
	 * reused for every later record in the batch. If auditing is off or unknown for that id, the
	 * method returns at once, and every record is stored with pass still 0.
	 */
	private void checkLogger(List logs){
		String oracleIp = null;
		Boolean state = null;
		List alarmList = new ArrayList();
		List roles = null;
		for(Iterator iter = logs.iterator();iter.hasNext();){
			OracleLogonLogger item = (OracleLogonLogger)iter.next();
			if(state == null){
				state = (Boolean)this.oracleAuditState.get(item.oracleId); 
				if(state == null || !state.booleanValue())
					return;
			}
			if(oracleIp == null)
				oracleIp = this.cm.getMoAttribute(item.oracleId,"host.ip");
			item.oracleIp = oracleIp;
			if(roles == null)
				roles = getRoles(item.oracleId);
			AuditRole role = checkLogger(item,roles);
			if(state.booleanValue()){
				// No matching role, or a first match that denies, gives an alarm, and the record
				// is kept and marked as not passed.
				if(role == null || !role.allow){
					EventInfo ei = new EventInfo();
					ei.setSource("USER_AUDIT");
					ei.setCode("ORA_UNAUDIT_LOGIN");
					ei.setContent("未经授权的登陆:由主机" + item.host + "["
							+ item.ip + "]上的用户" + item.user + "发起.");
					ei.setGrade(AlarmManager.GRADE_MINOR);
					ei.setMoId(item.oracleId);
					ei.setTime(item.date.getTime());
					alarmList.add(ei);
					item.pass = AuditState.AUDIT_UNPASS;
					continue;
				}
				else if(role !=null && !role.save){
					// Removing through the iterator changes the caller's list, so a record matched
					// by an allowed role with save=false is neither alarmed nor inserted.
					iter.remove();
					continue;
				}
			}
			item.pass = AuditState.AUDIT_PASS;
		}
		// All alarms collected in the batch go to the alarm manager in a single alert call.
		if(alarmList.size()!=0){
			EventInfo[] eis = new EventInfo[alarmList.size()];
			alarmList.toArray(eis);
			this.fm.alert(eis);
			if(this.logger.isDebugEnabled()){
				this.logger.debug("send alarm" + eis.length + "条");
			}
		}
	}
	
	/**
	 * The first role in list order whose pass accepts the record wins, so earlier roles take
	 * priority over later ones.
	 */
	private AuditRole checkLogger(OracleLogonLogger log,List roles){
		for(Iterator iter = roles.iterator();iter.hasNext();){
			AuditRole item = (AuditRole)iter.next();
			if(item.pass(log))
				return item;
		}
		return null;
	}
	
	/**
	 * Builds a new list in the order "*" roles, then this id's roles, then "-" roles; for the ids
	 * "*" and "-" only that key's own list is returned. Example: "*"=[a], "db1"=[b], "-"=[c] gives
	 * [a,b,c] for "db1", so with first match winning, "*" roles override the specific ones and "-"
	 * roles act as fallbacks.
	 */
	public List getRoles(String oracleId){
		//从checkMap中取出适用于指定oracleId的所有授权角色
		List allRoles = new ArrayList();
		boolean all = "*".equals(oracleId) || "-".equals(oracleId);
		synchronized (checkMap) {
			if(!all){
				List starRoles = (List)checkMap.get("*");
				if(starRoles!=null) allRoles.addAll(starRoles);
			}
			List oracleRoles = (List)checkMap.get(oracleId);
			if(oracleRoles!=null) allRoles.addAll(oracleRoles);
			if(!all){
				List dashRoles = (List)checkMap.get("-");
				if(dashRoles!=null) allRoles.addAll(dashRoles);
			}
		}
		return allRoles;
	}

	/**
	 * An empty or null list returns before any connection is taken. Otherwise all records go in
	 * one batch with one commit.
	 */
	private void updateLogger(List logs) {
		if (logs == null || logs.size() == 0)
			return;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con
					.prepareStatement("insert into ORACLE_AUDIT_LOGIN(ORACLE_ID,SERVICE_NAME,PROGRAM,HOST,USER_ID,IP,PORT,LOGIN_TIME,PASS) values(?,?,?,?,?,?,?,?,?)");
			for (Iterator iter = logs.iterator(); iter.hasNext();) {
				OracleLogonLogger item = (OracleLogonLogger) iter.next();
				item.logger(ps);
			}
			ps.executeBatch();
			con.commit();
		} catch (Exception e) {
			this.logger.error("", e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * An "OracleId=" line sets the id for every following line until the next such line, and lines
	 * before the first one are skipped. Lines shorter than 30 characters, lines with unparsable
	 * dates and lines missing any key or its closing parenthesis are skipped with a log message.
	 */
	private List parseOracle(List lines) {
		String oracleId = null;
		DateFormat df = null;
		List list = new ArrayList();
		for (Iterator iter = lines.iterator(); iter.hasNext();) {
			String item = (String) iter.next();
			if (item.startsWith("OracleId=")) {
				oracleId = item.substring(9);
				this.logger.debug("get oracleId");
				continue;
			}
			if (oracleId == null || oracleId.length()==0) {
				this.logger.debug("not get oracleId");
				continue;
			}
			if(item.length()<30){
				this.logger.warn("error info:" + item);
				continue;
			}
			// Keys are searched in an upper-cased copy so matching ignores case, while values are
			// cut from the original line and keep their case; this relies on upper-casing leaving
			// the line's length unchanged.
			String upperItem = item.toUpperCase();
			// The first 20 characters hold the timestamp: "dd-MMM-yyyy HH:mm:ss" is 2+1+3+1+4+1+8
			// = 20 characters, with English month abbreviations.
			String sDate = item.substring(0, 20);
			if (df == null)
				df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",Locale.ENGLISH);
			Date date = null;
			try {
				date = df.parse(sDate);
			} catch (Exception ex) {
				this.logger.warn("", ex);
				continue;
			}
			String key = "SERVICE_NAME=";
			int keyIndex = upperItem.indexOf(key);
			if(keyIndex < 0){
				if (this.logger.isDebugEnabled())
					this.logger.debug("get service_name error:" + item);
				continue;
			}
			int endIndex = item.indexOf(")", keyIndex);
			if (endIndex < 0) {
				if (this.logger.isDebugEnabled())
					this.logger.debug("get service_name error:" + item);
				continue;
			}
			// The offset 13 is the length of "SERVICE_NAME=", so "(SERVICE_NAME=abc)" yields
			// "abc", the text up to the next ")".
			String serviceName = item.substring(keyIndex + 13, endIndex);
			
			key="PROGRAM=";
			// Each search starts at the previous value's end, so the fields must appear in the
			// order service name, program, host, user, second host, port.
			keyIndex = upperItem.indexOf(key,endIndex);
			if(keyIndex < 0){
				if (this.logger.isDebugEnabled())
					this.logger.debug("get program error:" + item);
				continue;
			}
			endIndex = item.indexOf(")", keyIndex);
			if (endIndex < 0) {
				if (this.logger.isDebugEnabled())
					this.logger.debug("get program error:" + item);
				continue;
			}
			String program = item.substring(keyIndex + 8, endIndex);
			
			
			key="HOST=";
			keyIndex = upperItem.indexOf(key,endIndex);
			if(keyIndex < 0){
				if (this.logger.isDebugEnabled())
					this.logger.debug("get host error:" + item);
				continue;
			}
			endIndex = item.indexOf(")", keyIndex);
			if (endIndex < 0) {
				if (this.logger.isDebugEnabled())
					this.logger.debug("get host error:" + item);
				continue;
			}
			String host = item.substring(keyIndex + 5, endIndex);
			
			key="USER=";
			keyIndex = upperItem.indexOf(key,endIndex);
			if(keyIndex < 0){
				if (this.logger.isDebugEnabled())
					this.logger.debug("get user error:" + item);
				continue;
			}
			endIndex = item.indexOf(")", keyIndex);
			if (endIndex < 0) {
				if (this.logger.isDebugEnabled())
					this.logger.debug("get user error:" + item);
				continue;
			}
			String user = item.substring(keyIndex + 5, endIndex);
			
			
			// The second HOST= after USER= is the one stored as the client ip, while the first is
			// stored as host.
			key="HOST=";
			keyIndex = upperItem.indexOf(key,endIndex);
			if(keyIndex < 0){
				if (this.logger.isDebugEnabled())
					this.logger.debug("get host2 error:" + item);
				continue;
			}
			endIndex = item.indexOf(")", keyIndex);
			if (endIndex < 0) {
				if (this.logger.isDebugEnabled())
					this.logger.debug("get host2 error:" + item);
				continue;
			}
			String ip = item.substring(keyIndex + 5, endIndex);
			
			
			key="PORT=";
			keyIndex = upperItem.indexOf(key,endIndex);
			if(keyIndex < 0){
				if (this.logger.isDebugEnabled())
					this.logger.debug("get port error:" + item);
				continue;
			}
			endIndex = item.indexOf(")", keyIndex);
			if (endIndex < 0) {
				if (this.logger.isDebugEnabled())
					this.logger.debug("get port error:" + item);
				continue;
			}
			// The offset 5 is the length of "PORT="; the port is kept as text, not parsed as a
			// number.
			String port = item.substring(keyIndex + 5, endIndex);
			
			
			// pass is left at 0 here; checkLogger changes it only when auditing is on for the
			// database.
			OracleLogonLogger oLog = new OracleLogonLogger();
			oLog.date = date;
			oLog.oracleId = oracleId;
			oLog.host = host;
			oLog.ip = ip;
			oLog.port = port;
			oLog.program = program;
			oLog.serviceName = serviceName;
			oLog.user = user;
			list.add(oLog);
		}
		return list;
	}

	/**
	 * CR and LF are both delimiters, and runs of them yield no empty tokens; lines holding only
	 * whitespace are dropped too, but kept lines are not trimmed.
	 */
	private List getLines(String data) {
		StringTokenizer st = new StringTokenizer(data, "\r\n");
		List list = new ArrayList();
		String strTmp = null;
		while (st.hasMoreTokens()) {
			strTmp = st.nextToken();
			if(strTmp.trim().length()<=0) continue;
			list.add(strTmp);
		}
		return list;
	}
	
	/**
	 * One parsed logon line plus its audit outcome, built by parseOracle, marked by checkLogger
	 * and written by updateLogger.
	 */
	protected class OracleLogonLogger{
		
		protected String oracleId = null;
		protected String oracleIp = null;
		protected String serviceName = null;
		protected String program = null;
		protected String host = null;
		protected String user = null;
		protected String ip = null;
		protected String port = null;
		protected Date date = null;
		protected int pass = 0;// 0-未审计，记录日志，1-授权登录，记录日志，-1-告警，记录日志
		
		private static final String SQL = "insert into ORACLE_AUDIT_LOGIN(ORACLE_ID,SERVICE_NAME,PROGRAM,HOST,USER_ID,IP,PORT,LOGIN_TIME,PASS) values(?,?,?,?,?,?,?,?,?)";

		/**
		 * Binds the nine values in the same column order as the insert that updateLogger prepares
		 * and adds them to its batch without executing. date must be non-null, which parseOracle
		 * guarantees for every record it builds.
		 */
		public void logger(PreparedStatement ps) throws SQLException {
			ps.setString(1, oracleId);
			ps.setString(2, serviceName);
			ps.setString(3, program);
			ps.setString(4, host);
			ps.setString(5, user);
			ps.setString(6, ip);
			ps.setString(7, port);
			ps.setTimestamp(8, new Timestamp(date.getTime()));
			ps.setInt(9, pass);
			ps.addBatch();
		}
	}
	
	/**
	 * Stand-alone run: builds a DataSource directly on DriverManager, reads a local file, then
	 * parses the lines and inserts the records. It skips checkLogger, so every inserted record
	 * keeps pass 0.
	 */
	public static void main(String[] args)throws Exception {
		OracleAuditDeployer deployer = new OracleAuditDeployer();
		deployer.source = new DataSource() {
			public Connection getConnection() throws SQLException {
				try {
					Class.forName("oracle.jdbc.driver.OracleDriver");
				} catch (ClassNotFoundException e) {
				}
				return DriverManager.getConnection(
						"jdbc:oracle:thin:@localhost:1521:bomc", "toptea",
						"<db_password>");
			}

			public Connection getConnection(String username, String password)
					throws SQLException {
				try {
					Class.forName("oracle.jdbc.driver.OracleDriver");
				} catch (ClassNotFoundException e) {
				}
				return DriverManager.getConnection(
						"jdbc:oracle:thin:@localhost:1521:bomc", username,
						password);
			}

			public PrintWriter getLogWriter() throws SQLException {
				return null;
			}

			public int getLoginTimeout() throws SQLException {
				return 0;
			}

			public void setLogWriter(PrintWriter out) throws SQLException {

			}

			public void setLoginTimeout(int seconds) throws SQLException {

			}

			public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
				throw new java.sql.SQLFeatureNotSupportedException();
			}

			public Object unwrap(Class iface) throws SQLException {
				throw new SQLException("not a wrapper");
			}

			public boolean isWrapperFor(Class iface) throws SQLException {
				return false;
			}
		};
		// The file is read in 1024-byte chunks, and each chunk is decoded with the platform
		// default charset.
		InputStream in = new BufferedInputStream(new FileInputStream("F:\\ora.out"));
		StringBuffer sb = new StringBuffer();
		int length = 0;
		byte[] buffer = new byte[1024];
		while ((length = in.read(buffer, 0, 1024)) != -1) {
			sb.append(new String(buffer, 0, length));
		}
		List lines = deployer.getLines(sb.toString());
		System.out.println(lines.size());
		List logs = deployer.parseOracle(lines);
		System.out.println(logs.size());
		deployer.updateLogger(logs);
	}
}
