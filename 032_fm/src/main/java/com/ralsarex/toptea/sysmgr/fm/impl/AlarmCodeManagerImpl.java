/*
 * Keeps in-memory caches of alarm code entries and of the links between source/code pairs and
 * managed objects, loaded from two database tables, and matches alarms against them to find
 * handling advice. init fills three maps: code entries by id from the code table, and source/code
 * pairs keyed by object type and by object id from the reference table. Saves and deletes write
 * through a SimpleJdbcTemplate and then update the id map. registerAlarmCodes matches incoming
 * alarms, creates missing entries and batch-inserts new object links. Lookups read only the
 * caches. setMode picks the alarm or forecast tables and builds the SQL, and setDataSource creates
 * the template, so both must run before init or any write.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeModel;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * 故障代码管理器实现类
 */
public class AlarmCodeManagerImpl extends HibernateDaoSupport implements AlarmCodeManager{

	public static UUIDFactory UUID = UUIDFactory.create();
	/**
	 * Built in setMode from the chosen code table; it stays null until setMode has run.
	 */
	private String SQL_CODE_INSERT;
	private String SQL_CODE_UPDATE;
	/**
	 * Compared only with AlarmInfo.MODE_ALARM; any other value selects the forecast tables, log
	 * name and logger.
	 */
	private int mode;
	private String modeName;
	private Log logger;
	private SimpleJdbcTemplate jdbcTemplate;
	private DataSource dataSource;
	/** 阈值源和代码 */
	public static final String THRESHOLD_SOURCE = "threshold-checker";
	/**
	 * Maps one code-table row to an entry by column name; the pattern column may be null, which
	 * later means "match any content".
	 */
	private class AlarmCodeInfoRowMapper implements ParameterizedRowMapper<AlarmCodeInfo>{
		public AlarmCodeInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			AlarmCodeInfo codeInfo = new AlarmCodeInfo();
			codeInfo.setId(rs.getString("ID"));
			codeInfo.setSource(rs.getString("SOURCE"));
			codeInfo.setCode(rs.getString("CODE"));
			codeInfo.setPattern(rs.getString("PATTERN"));
			codeInfo.setDescription(rs.getString("DESCRIPTION"));
			codeInfo.setAdvice(rs.getString("ADVICE"));
			codeInfo.setTitle(rs.getString("TITLE"));
			return codeInfo;
		}
		
	}
	
	/**
	 * 告警源和代码
	 * 
	 */	
	public static class SourceAndCode{
		/**
		 * Both fields must be non-null while the object sits in a set, because hashCode and equals
		 * call methods on them.
		 */
		String source;
		String code;
		@Override
		public int hashCode() {
			return source.hashCode() + code.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof SourceAndCode){
				SourceAndCode ref = (SourceAndCode)o;
				if(source.equals(ref.source) && code.equals(ref.code)){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		
	}
	private ConfigManager configManager;
	/**
	 * Object id to Set of SourceAndCode; filled by init and registerAlarmCodes and read by
	 * scanSourceCodes.
	 */
	private Map moIdAlarmRef = new HashMap();
	/**
	 * Object type name to Set of SourceAndCode; a type gains every pair that any of its objects
	 * has reported.
	 */
	private Map typeAlarmRef = new HashMap();
	/**
	 * Entry id to AlarmCodeInfo; being a HashMap, its iteration order is undefined, and that order
	 * decides which entry is "first" in registerAlarmCodes.
	 */
	private Map allAlarmCodes = new HashMap();
	
	/**
	 * 初始化
	 */
	public void init(){
		// The "order by source" is lost once rows go into the HashMap.
		List list = this.jdbcTemplate.query("select * from " + _getAlarmCodeTable() + " order by source", new AlarmCodeInfoRowMapper());
		for(int i=0;i<list.size();i++){
			AlarmCodeInfo code = (AlarmCodeInfo)list.get(i);
			allAlarmCodes.put(code.getId(), code);
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			// Uses DataSourceUtils so the connection is the one bound to a Spring-managed
			// transaction when one is active.
			con = DataSourceUtils.getConnection(dataSource);
			ps = con.prepareStatement("select MO_ID, TYPE, SOURCE, CODE from " + _getAlarmRefTable());
			rs = ps.executeQuery();
			while(rs.next()){
				SourceAndCode sc = new SourceAndCode();
				String moId = rs.getString(1);
				String type = rs.getString(2);
				sc.source = rs.getString(3);
				sc.code = rs.getString(4);
				// The type link is recorded before the object check, so links for types survive
				// even when the object no longer exists.
				Set refs = (Set)typeAlarmRef.get(type);
				if(refs==null){
					refs = new HashSet();
					typeAlarmRef.put(type, refs);
				}
				refs.add(sc);
				MoInfo mo = configManager.findMoById(moId);
				if(mo==null){
					continue;
				}
				refs = (Set)moIdAlarmRef.get(moId);
				if(refs==null){
					refs = new HashSet();
					moIdAlarmRef.put(moId, refs);
				}
				refs.add(sc);
			}
		}catch(Exception e){
			// A failure is only logged, leaving the reference maps with whatever rows were read
			// before it.
			this.logger.error("加载" + this.modeName + "Ref失败",e);
		}finally {
			BeanUtil.closeResource(rs, ps);
			DataSourceUtils.releaseConnection(con, dataSource);
		}
	}
	/**
	 * 创建告警代码
	 * @param info
	 */
	private void createAlarmCode(AlarmCodeInfo info){
		Iterator iter = this.allAlarmCodes.values().iterator();
		AlarmCodeInfo old;
			while(iter.hasNext()) {
				old = (AlarmCodeInfo) iter.next();
				/**
				 * 源、代码和模式都相等时视为已存在，改为更新
				 */
				if(StringUtil.equals(old.getSource(), info.getSource()) &&
						StringUtil.equals(old.getCode(), info.getCode()) &&
						StringUtil.equals(old.getPattern(), info.getPattern())){
					// Taking the stored id turns the call into an update. For example, creating
					// (src "A", code "7", pattern null) when that triple already exists overwrites
					// the stored row instead of adding a second one.
					info.setId(old.getId());
					updateAlarmCode(info);
					return;
				}
			}
			// _addAlarmCodeToDB assigns the new id, so the map put must come after it.
			this._addAlarmCodeToDB(info);
			this.allAlarmCodes.put(info.getId(), info);
	}
	
	/**
	 * 更新告警代码
	 * @param info
	 */
	private void updateAlarmCode(AlarmCodeInfo info){
		_updateAlarmCodeOfDB(info);
		this.allAlarmCodes.remove(info.getId());
		// The cache now holds the caller's object, so later changes to that object show up in
		// lookups without a database write.
		this.allAlarmCodes.put(info.getId(), info);
	}
	
	/**
	 * 创建告警代码或者更新告警代码
	 * 如果记录封装对象中的id字段为null，则该方法为创建操作，否则为更新操作
	 * @param info	封装数据
	 */
	public synchronized void saveOrUpdateAlarmCode(AlarmCodeInfo info) {
		// A null id can still end as an update when createAlarmCode finds an entry with the same
		// source, code and pattern.
		if(info.getId()==null) {
			this.createAlarmCode(info);
		}else {
			this.updateAlarmCode(info);
		}
	}
	
	/**
	 * 删除告警代码
	 * @param id
	 */
	public synchronized void removeAlarmCode(String id) {
		AlarmCodeInfo codeInfo = (AlarmCodeInfo) allAlarmCodes.get(id);
		// Only a null pattern blocks deletion. An empty-string pattern can be deleted, even though
		// validateContent treats both as matching any content.
		if(codeInfo.getPattern() == null){
			throw new BaseException("基本的告警建议不能删除");
		}
		this.jdbcTemplate.update("delete from "+_getAlarmCodeTable()+" where id=?",id);
		this.allAlarmCodes.remove(id);
	}
	
	/**
	 * 获取所有的代码列表
	 * @return	Collection of (AlarmCodeInfo)
	 */
	public Collection findAllAlarmCodes(){
		// A read-only view backed by the live map, returned without locking, so later saves and
		// deletes show through it.
		return Collections.unmodifiableCollection(this.allAlarmCodes.values());
	}
	
	/**
	 * 获取告警对象代码及建议
	 * @param alarm	AlarmInfo
	 * @return		List of (AlarmCodeInfo)
	 */
	public List getAlarmAdvices(AlarmInfo alarm){
		String source = alarm.getSource();
		String code = alarm.getCode();
		String content = alarm.getContent();
		return this.getAlarmAdvices(source, code, content);
	}

	/**
	 * @param pattern
	 * @param content
	 * @return
	 */
	private boolean validateContent(String pattern, String content) {
		// A null or empty pattern matches any content, including null content.
		if(pattern==null || pattern.length()==0){
			//模式为空，表示只要告警源和代码相同，则返回相同
			return true;
		}else{
			if(content==null){
				return false;
			}else{
				return StringUtil.checkRegex(pattern, content);
			}
		}
	}

	/**
	 * @param codeInfoCode
	 * @param alarmCode
	 * @return
	 */
	private boolean validateCode(String codeInfoCode, String alarmCode) {
		// An entry without a code never matches, and a null alarm code never equals a non-null
		// entry code.
		if(codeInfoCode==null){
			//代码为空，则认为不匹配
			return false;
		}
		return codeInfoCode.equals(alarmCode);
	}

	/**
	 * @param codeInfoSource
	 * @param alarmSource
	 * @return
	 */
	private boolean validateSource(String codeInfoSource, String alarmSource) {
		// A null entry source acts as a wildcard. For example, entry (null, "7") matches alarms
		// ("A","7") and ("B","7").
		if(codeInfoSource==null){//源为空，则全部通过
			return true;
		}
		return codeInfoSource.equals(alarmSource);
	}
	
	/**
	 * 获取告警对象代码及建议
	 * @param source 	告警代码源
	 * @param code		告警源的代码
	 * @param content	告警源的内容
	 * @return			List of (AlarmCodeInfo)
	 */
	public synchronized List getAlarmAdvices(String source, String code,String content){
		// Returns every matching entry, not just the first, in map iteration order. For example,
		// with entries ("A","7",null) and (null,"7","x.*"), alarm ("A","7","xy") gets both if the
		// regex check passes.
		List advices = new ArrayList();
		Iterator iter = this.allAlarmCodes.values().iterator();
		while(iter.hasNext()){
			AlarmCodeInfo codeInfo = (AlarmCodeInfo)iter.next();
			if(validateSource(codeInfo.getSource(),source)){
				if(validateCode(codeInfo.getCode(), code)){
					if(validateContent(codeInfo.getPattern(), content)){
						advices.add(codeInfo);
					}
				}
			}
		}
		return advices;
	}
	

	
	/**
	 * 获取告警代码
	 * @param id
	 * @return
	 */
	public AlarmCodeInfo getAlarmCode(String id){
		return (AlarmCodeInfo) this.allAlarmCodes.get(id);
	}
	
	/**
	 * 从指定节点起递归扫描告警源和代码
	 * @param node			起始节点
	 * @param typeResult	对象类型引用的结果
	 * @param moResult		对象实例引用的结果
	 */
	private void scanSourceCodes(ConfigTreeNode node, Set typeResult, Set moResult){
		// Object nodes are looked up by getDotId and metadata nodes by getType; other node kinds
		// add nothing but their children are still scanned.
		if(node.getUserObject() instanceof MoInfo){
			MoInfo mo = (MoInfo)node.getUserObject();
			Set refs = (Set)moIdAlarmRef.get(mo.getDotId());
			if(refs!=null){
				moResult.addAll(refs);
			}
		}else if(node.getUserObject() instanceof MetadataInfo){
			MetadataInfo meta = (MetadataInfo)node.getUserObject();
			Set refs = (Set)typeAlarmRef.get(meta.getType());
			if(refs!=null){
				typeResult.addAll(refs);
			}
		}
		// Depth-first over the whole subtree, so one path covers every descendant.
		List children = node.getChildren();
		if(children!=null){
			for(int i=0;i<children.size();i++){
				scanSourceCodes((ConfigTreeNode)children.get(i),
						typeResult,
						moResult);
			}
		}
	}

	/**
	 * @param sourceCodes	Set of (SourceAndCode)
	 * @param result		List of (AlarmCodeInfo)
	 */
	private void fetchAlarmAdvices(Collection sourceCodes, List result) {
		// No pattern check here, so every entry with a matching code and a matching or null source
		// is added. An entry that matches several pairs is added once per pair.
		Iterator it = sourceCodes.iterator();
		while(it.hasNext()){
			SourceAndCode sc = (SourceAndCode)it.next();
			Iterator iter = this.allAlarmCodes.values().iterator();
			while(iter.hasNext()){
				AlarmCodeInfo codeInfo = (AlarmCodeInfo)iter.next();
				if(validateSource(codeInfo.getSource(),sc.source)){
					if(validateCode(codeInfo.getCode(), sc.code)){
						result.add(codeInfo);
					}
				}
			}
		}
	}
	/**
	 * 获取指定路径下的建议
	 * @param paths			操作路径，例如 /光通信设备/MA550
	 * @param matchTypeCodes	List of (AlarmCodeInfo)，该集合中是对象类型配置的告警源和代码匹配的建议。
	 * 					当有对象类型对应建议时，该类型的所有对象必然对应该建议
	 * @param matchMoCodes	List of (AlarmCodeInfo)，该集合中只有对象名的告警和代码匹配，不包含对象类型的告警和代码匹配
	 */
	public synchronized void fetchAlarmCodes(String[] paths, List matchTypeCodes, List matchMoCodes) {
		// With no paths, scanning starts at the tree root and covers every node.
		if(paths==null || paths.length==0){
			paths = new String[]{""};
		}
		Set typeResult = new HashSet();
		Set moResult = new HashSet();
		ConfigTreeModel tm = (ConfigTreeModel)configManager.getConfigTreeModel();
		for(int i=0;i<paths.length;i++){
			ConfigTreeNode node = null;
			if(paths[i]==null || paths[i].length()==0){
				node = (ConfigTreeNode)tm.getRoot();
			}else{
				node = tm.getNodeByPath(BeanUtil.getIdbyDotId(paths[i]));
			}
			scanSourceCodes(node,typeResult,moResult);
		}
		// A pair found on any object instance is reported only in matchMoCodes. For example, type
		// pairs {P1,P2} and instance pairs {P2} give P1 for the type list and P2 for the instance
		// list.
		typeResult.removeAll(moResult);
		fetchAlarmAdvices(typeResult, matchTypeCodes);
		fetchAlarmAdvices(moResult, matchMoCodes);
	}

	/**
	 * One reference row waiting for the batch insert at the end of registerAlarmCodes.
	 */
	static class AlarmRef{
		String moId;
		String type;
		String source;
		String code;
	}	
	/**
	 * 注册告警代码。会根据告警的代码和源，找到或创建代码，同时相应维护告警源，代码，对象实例之间的引用关系
	 * @param alarms	AlarmInfo数组
	 */
	public synchronized void registerAlarmCodes(AlarmInfo[] alarms){
		List indbAlarmRefs = new ArrayList();
		for(int i=0;i<alarms.length;i++){
			// Alarms from the threshold source get neither a code entry nor a link.
			if(THRESHOLD_SOURCE.equals(alarms[i].getSource())){
				//阈值告警不自动生成建议
				continue;
			}
			AlarmCodeInfo codeInfo = null;
			// Alarms whose object cannot be found are skipped completely.
			MoInfo mo = configManager.findMoById(alarms[i].getMoId());
			if(mo==null){
				continue;
			}
			// Takes the first entry that matches source, code and pattern in map iteration order;
			// entries with null source match any source.
			Iterator iter = this.allAlarmCodes.values().iterator();
			while(iter.hasNext()){
				AlarmCodeInfo info = (AlarmCodeInfo)iter.next();
				if(validateSource(info.getSource(),alarms[i].getSource())){
					if(validateCode(info.getCode(), alarms[i].getCode())){
						if(validateContent(info.getPattern(), alarms[i].getContent())){
							codeInfo = info;
							break;
						}
					}
				}
			}
			// The created entry has a null pattern, so it matches any content and removeAlarmCode
			// refuses to delete it.
			if(codeInfo==null){
				codeInfo = new AlarmCodeInfo();
				codeInfo.setSource(alarms[i].getSource());
				codeInfo.setCode(alarms[i].getCode());
				// String concatenation turns null content into the text "null" before the fixed
				// note.
				codeInfo.setDescription(alarms[i].getContent()+"\n该错误信息自动登记，建议立即修改错误描述，并加入处理建议");
				_addAlarmCodeToDB(codeInfo);
				this.allAlarmCodes.put(codeInfo.getId(), codeInfo);				
			}
			//首先判断对象的类型引用
			SourceAndCode sc = new SourceAndCode();
			sc.source = alarms[i].getSource();
			sc.code = alarms[i].getCode();
			// Type links are kept only in memory; they reach the table only as the TYPE column of
			// a new instance row.
			Set refs = (Set)typeAlarmRef.get(mo.getType().getType());
			if(refs==null){
				refs = new HashSet();
				typeAlarmRef.put(mo.getType().getType(), refs);
			}
			refs.add(sc);
			//再判断对象其实例的引用
			refs = (Set)moIdAlarmRef.get(alarms[i].getMoId());
			if(refs==null){
				refs = new HashSet();
				moIdAlarmRef.put(alarms[i].getMoId(), refs);
			}
			// Checking the set before queuing means a pair repeated within the same array, or
			// already known for the object, is written only once.
			if(!refs.contains(sc)){
				refs.add(sc);
				AlarmRef ref = new AlarmRef();
				ref.source = alarms[i].getSource();
				ref.code = alarms[i].getCode();
				ref.moId = alarms[i].getMoId();
				ref.type = mo.getType().getType();
				indbAlarmRefs.add(ref);
			}
		}
		// All new links go in one batch. A failure is only logged, and the in-memory links added
		// above stay in place.
		if(indbAlarmRefs.size()!=0){
			Connection con = null;
			PreparedStatement ps = null;
			try{
				con = DataSourceUtils.getConnection(dataSource);
				ps = con.prepareStatement("insert into " + _getAlarmRefTable() + " (MO_ID, TYPE, SOURCE, CODE) values (?,?,?,?)");
				for(int i=0;i<indbAlarmRefs.size();i++){
					AlarmRef ref = (AlarmRef)indbAlarmRefs.get(i);
					ps.setString(1, ref.moId);
					ps.setString(2, ref.type);
					ps.setString(3, ref.source);
					ps.setString(4, ref.code);
					ps.addBatch();
				}
				ps.executeBatch();
			}catch(Exception e){
				this.logger.error("添加" + this.modeName + "Ref失败",e);
			}finally {
				BeanUtil.closeResource(ps);
				DataSourceUtils.releaseConnection(con, dataSource);
			}		
		}
	}
	
	/**
	 * 添加代码到数据库中
	 * @param codeInfo
	 */
	private void _addAlarmCodeToDB(AlarmCodeInfo codeInfo){
		// Always replaces any id already on the object with a fresh one from AlarmUtil.
		codeInfo.setId(AlarmUtil.getUUID());
		// Argument order follows the column list in SQL_CODE_INSERT: id, source, code,
		// description, advice, pattern, title.
		this.jdbcTemplate.update(
				SQL_CODE_INSERT, 
				codeInfo.getId(),
				codeInfo.getSource(),
				codeInfo.getCode(),
				codeInfo.getDescription(),
				codeInfo.getAdvice(),
				codeInfo.getPattern(),
				codeInfo.getTitle());
	}
	
	/**
	 * 修改代码到数据库中
	 * @param codeInfo
	 */
	private void _updateAlarmCodeOfDB(AlarmCodeInfo codeInfo){
		// The id comes last to fill the where clause of SQL_CODE_UPDATE.
		this.jdbcTemplate.update(
				SQL_CODE_UPDATE,
				codeInfo.getSource(), 
				codeInfo.getCode(),
				codeInfo.getDescription(),
				codeInfo.getAdvice(),
				codeInfo.getPattern(),
				codeInfo.getTitle(),
				codeInfo.getId());
	}
	
	public ConfigManager getConfigManager() {
		return configManager;
	}
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}
	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
		// modeName appears only in log messages.
		this.modeName = (this.mode==AlarmInfo.MODE_ALARM) ? "告警" : "预警";
		this.logger = LogFactory.getLog((this.mode==AlarmInfo.MODE_ALARM) ? AlarmCodeManagerImpl.class : ForecastCodeManagerImpl.class);
		// The table name is fixed into the SQL here, so calling setMode again rebuilds both
		// statements for the new mode.
		SQL_CODE_INSERT = "insert into " +_getAlarmCodeTable()+ 
			"(id,source,code,description,advice,pattern,title) values(?,?,?,?,?,?,?)";
		SQL_CODE_UPDATE = "update " +_getAlarmCodeTable()+ 
			" set source=?,code=?,description=?,advice=?,pattern=?,title=? where id=?";
	}
	/**
	 * 获取告警代码表名
	 * @return
	 */
	private String _getAlarmCodeTable(){
		return (this.mode==AlarmInfo.MODE_ALARM) ? "TD_TT_ALARM_CODE" : "TD_TT_FORECAST_CODE";
	}
	/**
	 * 获取引用表名
	 * @return
	 */
	private String _getAlarmRefTable(){
		return (this.mode==AlarmInfo.MODE_ALARM) ? "TF_TT_ALARM_REF" : "TF_TT_FORECAST_REF"; 
	}
	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// The template is created here, so init and every write depend on this setter having run.
		this.jdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}
}
