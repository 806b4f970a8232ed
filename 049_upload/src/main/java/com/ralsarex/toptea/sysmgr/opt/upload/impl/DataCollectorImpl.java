/*
 * Builds the data for two upload feeds: periodic performance values and 15-minute alarm records,
 * each tied to a CI_ID that must exist in the OVSD CI map and match a fixed pattern. getPerfData
 * loads the OVSD CI map, the system-name map and the historical uploaded alarms once, then
 * _getPerfData turns each PerfConfigInfo into UploadPerfInfo values, either one per MO type or one
 * per MO, resolving ${...} macros against performance metadata or MO attributes. getAlarmData
 * filters current alarms through filterTopteaAlarm, merges them with the previous cycle's alarm
 * cache and rewrites that cache. createPmXmlFile writes the performance values as an IDR XML
 * document and records the outcome in the upload log, and sendAlarm raises events for problems
 * found along the way.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.FileUploadUtil;
import com.ralsarex.toptea.sysmgr.opt.upload.IDataCollector;
import com.ralsarex.toptea.sysmgr.opt.upload.ILogManager;
import com.ralsarex.toptea.sysmgr.opt.upload.IdrElement;
import com.ralsarex.toptea.sysmgr.opt.upload.OvsdUtil;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.ConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The data source, ConfigManager, AlarmManager, log manager and OVSD connection settings are
 * injected through the setters and must be set before the public methods run. The SimpleDateFormat
 * and DecimalFormat are instance fields shared across calls.
 */
public class DataCollectorImpl implements IDataCollector
{

	/** 数据源 */
	private DataSource source;

	/**
	 * Resolves MOs by id, by type and by DN, and metadata by type, for most methods here.
	 */
	private ConfigManager configManager;

	private PerformanceManager perfManager;

	/**
	 * Supplies the current alarms for filterTopteaAlarm and receives the events raised by
	 * sendAlarm.
	 */
	private AlarmManager alarmManager;

	/** 日志管理 */
	private ILogManager logMgr;

	/**
	 * Starts as an empty array and is replaced only when setMoStatus receives a non-empty
	 * comma-separated string.
	 */
	private String[] moStatus = new String[0];

	// OVSD数据库相关属性
	private String driver;

	/**
	 * Together with driver, dbUsername and dbPassword, this is passed unchanged to each OvsdUtil
	 * query that loads the CI map and the system-name map.
	 */
	private String dbUrl;

	private String dbUsername;

	private String dbPassword;

	/**
	 * Exposed only through getFilePath and setFilePath. createPmXmlFile writes to its own filePath
	 * parameter, which shadows this field.
	 */
	private String filePath;

	private String ovsdOrderCmd;

	private String ovsdRptCmd;

	/** 按告警数计算可用度时，每条告警计为的时长（分钟） */
	private static final float DEFAULT_TIME = 15f;

	/**
	 * 告警取数上限参数<br>
	 * TODO: 应考虑在配置中增加此参数
	 */
	private static final int MAX_ALARM_LENGTH = 9999;

	/** 日志句柄 */
	private static Log logger = LogFactory.getLog(DataCollectorImpl.class);

	/** 生成随机数用 */
	private static Random random = new Random();

	/** 文件上传工具 */
	private FileUploadUtil uploadUtil = new FileUploadUtil();

	/** 时间格式化 */
	private SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 数字格式化 */
	private DecimalFormat nFormat = new DecimalFormat("0.####");

	/** 性能上传告警对象的DN */
	final static String PM_DN = "dcn.bomc.upload.perf";

	/** 告警上传告警对象的DN */
	final static String FM_DN = "dcn.bomc.upload.fault";

	/**
	 * 解析配置表达式<br>
	 * 原始表达式格式，分号分隔的 KEY = VALUE<br>
	 * EXPR = 表达式（性能的）<br>
	 * CONDITION = 过滤条件<br>
	 * SUB_OBJ = XXX 关联的子对象<br>
	 * FM_KPI = [KPI_ID][,kpi_id],... 通过FM数据计算 <br>
	 * CALC_BY = MO 或 TYPE，指定按MO还是按TYPE计算<br>
	 * OVSD_TYPE = 与OVSD同步数据的CI_ID前缀，逗号分隔<br>
	 */
	private Properties getExprInProps(String expr)
	{
		// Splits on ';', then on the first '=' of each segment, so a value may contain '=' but
		// never ';', and segments without '=' are dropped. Keys are upper-cased and a repeated key
		// keeps its last value. Example: "expr = ${a}+${b}; calc_by='MO'" gives EXPR="${a}+${b}"
		// and CALC_BY="MO". Null input gives an empty Properties, so later getProperty calls
		// return null instead of failing.
		Properties prop = new Properties();
		if (expr == null)
			return prop;
		String[] vlist = expr.split(";");
		for (int i = 0; i < vlist.length; i++)
		{
			int t = vlist[i].indexOf('=');
			if (t != -1)
			{
				String key = StringUtils.trim(vlist[i].substring(0, t));
				String val = StringUtils.trim(vlist[i].substring(t + 1, vlist[i].length()));
				// Strips one matching pair of surrounding single or double quotes. A value with
				// mismatched quotes, such as 'x", is kept as it is.
				if ((val.startsWith("\"") && val.endsWith("\"")) || (val.startsWith("'") && val.endsWith("'")))
				{ // 去除引号
					val = val.substring(1, val.length() - 1);
				}
				prop.put(StringUtils.upperCase(key), val.trim());

			}
		}
		return prop;
	}

	/**
	 * 替换宏变量，即将EXPR或CONDITION中的 ${perf_name} 的替换为 perf_name所对应的FieldName
	 *
	 * @param s
	 *            EXPR 或 CONDITION
	 * @param metadata
	 * @return
	 */
	private String replaceMacro2AttrName(String s, MetadataInfo metadata)
	{
		// Searches the original string s for each ${name} but substitutes into the copy s1, so
		// search offsets stay valid while replacements change the length. ed moves past the
		// closing brace before the next search. A "${" with no later "}" ends the scan and leaves
		// that text as it is. Example: "${cpu}>80", with cpu mapped to field F1, returns "F1>80".
		int st = -1, ed = 0;
		if (s == null)
			return null;
		String s1 = s;
		while ((st = s.indexOf("${", ed)) != -1)
		{
			if ((ed = s.indexOf("}", st + 2)) != -1)
			{
				String name = s.substring(st + 2, ed++);
				PerformanceMetadata attr = metadata.getPerformance(name);
				// An unknown performance name, or one with no stored field name, throws
				// BaseException. Every caller shown catches it, logs it and continues with a null
				// value.
				if (attr == null)
					throw new BaseException("性能名" + name + "设置有误, expr = " + s);
				String fieldName = attr.getFieldName();
				if (StringUtils.isEmpty(fieldName))
				{
					throw new BaseException("性能名" + name + ",找不到对应的fieldName,mo类型" + metadata.getType() + ",性能名填写错误或性能未保存");
				}
				// StringUtils.replace substitutes every occurrence of the same macro at once, so a
				// repeated macro is resolved on its first match.
				s1 = StringUtils.replace(s1, "${" + name + "}", fieldName);
			}
			else
			{
				break;
			}
		}
		return s1;
	}

	/**
	 * set perf value.
	 *
	 * @param cfg
	 * @param data
	 * @param rtn
	 *            return rand value with between min and max, if data is null
	 */
	private void setPerfValue(PerfConfigInfo cfg, UploadPerfInfo data, BigDecimal rtn)
	{
		// checkNumber first clamps or randomises the value, then it is rounded half-up to the
		// configured scale (4 when unset, 0 when negative). Example: with no scale, 12.345678
		// becomes 12.3457. When checkNumber returns null, the value already on data is left
		// unchanged.
		rtn = checkNumber(cfg.getMinValue(), cfg.getMaxValue(), rtn);
		if (rtn != null)
		{
			int scaleValue = 4;
			if (cfg.getScale() != null)
			{
				scaleValue = cfg.getScale().intValue();
			}
			if (scaleValue < 0)
			{
				scaleValue = 0;
			}
			rtn = rtn.setScale(scaleValue, BigDecimal.ROUND_HALF_UP);
			// The 99999 and 0 bounds are tested through floatValue, so the comparison runs at
			// float precision. A value above 99999 is stored as 99999 and the rounded original is
			// appended to the description; a negative value becomes 0.
			if (rtn.floatValue() > 99999f)
			{ //如果值超过99999则值设为99999并在描述中记录

				data.setCmccDesc(data.getCmccDesc() + ",性能值域大于99999,原值域为" + rtn);
				data.setValue(new BigDecimal(99999d));
			}
			else if (rtn.floatValue() < 0)
			{
				data.setValue(new BigDecimal(0d));
			}
			else
			{
				data.setValue(rtn);
			}
		}
	}

	/**
	 * return rand value with between @p min and @p max, if @p value is null or out of range.<br>
	 *
	 * @param min
	 * @param max
	 * @param value
	 * @return value limited by min and max, null if all are null
	 */
	private BigDecimal checkNumber(BigDecimal min, BigDecimal max, BigDecimal value)
	{
		// With no bounds, value passes through and may be null. With one bound, that bound clamps
		// one side, or becomes the result when value is null. With both bounds, a null value or
		// one outside [min, max] falls through to the random draw below. Example: for min 10 and
		// max 20, value 15 returns 15, while 25 or null returns a random number in [10, 20). For
		// min null and max 20, value 25 returns 20.
		if (value == null)
		{
			if (min == null && max == null)
				return null;
			if (min == null)
				return max;
			else if (max == null)
				return min;
		}
		else
		{
			if (min == null && max == null)
				return value;
			if (min == null)
			{
				if (value.compareTo(max) > 0)
					return max;
				else
					return value;
			}
			else if (max == null)
			{
				if (value.compareTo(min) < 0)
					return min;
				else
					return value;
			}
			else if (value.compareTo(max) <= 0 && value.compareTo(min) >= 0)
				return value;
		}
		// Only reached when both bounds are non-null, so neither unboxing sees null. Equal bounds
		// return min without a draw.
		final float minValue = min.floatValue();
		final float maxValue = max.floatValue();
		if (minValue == maxValue)
			return min;
		else
			return new BigDecimal(random.nextFloat() * (maxValue - minValue) + minValue);
	}

	/**
	 * 获取对象（或其父对象）自定义属性值
	 *
	 * @param dotId
	 *            对象dotId
	 * @param attrName
	 * @return
	 */
	private String getMoAttrValueByName(String dotId, String attrName)
	{
		// Walks up the owner chain. When the MO's attribute is null or empty, the same lookup runs
		// on its owner, and so on until a value is found or an MO has no owner. Example: an MO
		// without "location", whose owner's owner defines it, returns that ancestor's value. An
		// empty id, or one ConfigManager cannot resolve, gives null.
		if (StringUtils.isEmpty(dotId))
			return null;
		MoInfo curMo = configManager.findMoById(dotId);
		if (curMo == null)
			return null;
		String attrValue = curMo.getAttribute(attrName);
		if (StringUtils.isEmpty(attrValue) && curMo.getOwner() != null)
		{
			attrValue = getMoAttrValueByName(curMo.getOwner().getDotId(), attrName);
		}
		return attrValue;
	}

	/**
	 * 对含 ${attr} macros的表达式替换 attr为值
	 *
	 * @param curMo
	 * @param expr
	 * @return
	 */
	private String getMoAttrValueByExpr(MoInfo curMo, String expr)
	{
		// An empty expression gives "". An expression without "${", or without a '}' after
		// position 0, is returned as a literal. Otherwise each ${attr} is replaced by the value
		// getMoAttrValueByName finds for curMo or its owners, and a missing attribute becomes an
		// empty string. Example: "${city}-${room}", with city "X" and no room anywhere, gives
		// "X-".
		if (StringUtils.isEmpty(expr))
		{
			return "";
		}
		else if (expr.indexOf("${") < 0 || expr.indexOf("}") <= 0)
		{ //没有macros
			return expr;
		}
		else
		{
			int s = -1, ed = 0;
			String s1 = expr;
			// Uses the same scan as replaceMacro2AttrName: positions come from expr, while the
			// replacements build up in s1.
			while ((s = expr.indexOf("${", ed)) != -1)
			{
				if ((ed = expr.indexOf("}", s + 2)) != -1)
				{
					String attrName = expr.substring(s + 2, ed++);
					String attrValue = getMoAttrValueByName(curMo.getDotId(), attrName);
					if (attrValue == null)
						attrValue = "";
					s1 = StringUtils.replace(s1, "${" + attrName + "}", attrValue);
				}
				else
				{
					break;
				}
			}
			return s1;
		}
	}

	/**
	 * 检查上传规则
	 *
	 * @param curMo
	 * @param cfg
	 * @param flag
	 *            检查类型
	 * @return
	 */
	private boolean checkUploadRule(MoInfo curMo, ConfigInfo cfg, String flag)
	{
		// A null UPLOAD_RULE counts as 0. With flag "MO", FileUploadUtil.checkRule decides, using
		// the MO's dot id and the configured MO list. For any other flag only the number matters:
		// 0 blocks the upload and any other value allows it. The type-wide caller passes a null
		// MO, and that branch never reads curMo.
		logger.debug("开始规则检查");
		if ("MO".equals(flag))
		{
			// MO层规则检查
			int rule = 0;
			if (cfg.getUploadRule() != null)
				rule = cfg.getUploadRule().intValue();
			if (logger.isDebugEnabled())
			{
				logger.debug("上传规则UPLOAD_RULE=" + rule);
			}
			return uploadUtil.checkRule(rule, curMo.getDotId(), cfg.getMoListInArray());
		}
		else
		{
			// 非MO层只按上传规则是否为0判断
			int rule = 0;
			if (cfg.getUploadRule() != null)
				rule = cfg.getUploadRule().intValue();
			if (logger.isDebugEnabled())
				logger.debug("KPI_NAME=" + cfg.getKpiName() + ",UPLOAD_RULE=" + rule);
			if (rule == 0)
				return false;
			else
				return true;
		}
	}

	/**
	 * 获取数据描述<br>
	 * 取表达式中替换变量 如果表达式为空则取告警标准内容
	 *
	 * @param curMo
	 *            mo对象
	 * @param alarm
	 *            告警对象
	 * @param expr
	 *            表达式
	 * @return
	 */
	private String getCmccDesc(MoInfo curMo, AlarmInfo alarm, String expr)
	{
		// With no configured expression, the alarm's own content is the description. Otherwise
		// ${alarm_content} is substituted first, using quoteReplacement so that '$' or '\' in the
		// content are copied literally. Any remaining ${attr} macros are then resolved from the MO
		// and its owners.
		if (StringUtils.isEmpty(expr))
		{
			return alarm.getContent();
		}
		else
		{
			if (expr.indexOf("${alarm_content}") >= 0)
			{
				expr = expr.replaceAll("\\$\\{alarm_content\\}", Matcher.quoteReplacement(alarm.getContent()));
			}
			return getMoAttrValueByExpr(curMo, expr);
		}
	}

	/**
	 * 取性能值
	 *
	 * @param connection
	 * @param cfg
	 * @param beginTime
	 * @param endTime
	 * @param ciInfoMap
	 * @param sysNameMap
	 * @param hisAlarmMap
	 *            曾经有上传记录的告警，由uploadUtil.queryHisUploadAlarm取得
	 * @return
	 */
	private List _getPerfData(Connection connection, PerfConfigInfo cfg, Timestamp beginTime, Timestamp endTime, Map ciInfoMap, Map sysNameMap,
			Map hisAlarmMap)
	{
		// Produces the values for one PerfConfigInfo. It parses the config string, optionally
		// collects OVSD CIs for back-filling, computes one type-wide value or one value per MO,
		// and then appends synthetic records for OVSD CIs that got no computed value. Returns null
		// when the type-wide path rejects the config; otherwise it returns a list that may be
		// empty. getPerfData skips both.
		logger.debug("========================================");
		logger.debug("MO_TYPE = " + cfg.getMoType());
		logger.debug("KPI_ID = " + cfg.getKpiId());
		List vallist = new ArrayList();
		final Properties prop = getExprInProps(cfg.getExpr());
		// CALC_BY为MO或TYPE 用来指定按TYPE计算还是按MO计算
		final String calcBy = prop.getProperty("CALC_BY");
		// 是否为按MO处理的KPI
		final int isMoMode = (cfg.getKpiId().substring(3, 5).equals("00")) ? 1 : 0;
		// 与ovsd同步配置数据
		HashSet ovsdDataSet = new HashSet();//存放未生成性能值的CIID值（ovsd数据）
		// syncOvsdFlag becomes 1 only when OVSD_TYPE is set and at least one ciInfoMap key starts
		// with one of its comma-separated prefixes. ovsdDataSet then holds those CI ids. Each CI
		// that later receives a computed value is removed, so only uncovered CIs get synthetic
		// records at the end.
		int syncOvsdFlag = 0;
		if (prop.containsKey("OVSD_TYPE"))
		{
			String cfgType = prop.getProperty("OVSD_TYPE");
			if (cfgType != null)
			{
				String[] cfgTypeArray = cfgType.split(",");
				logger.debug("与ovsd同步配置数据,cfgType size=" + cfgTypeArray.length);
				if (cfgTypeArray != null && cfgTypeArray.length > 0)
				{
					Iterator it = ciInfoMap.keySet().iterator();
					while (it.hasNext())
					{
						String ciKey = (String) it.next();
						for (int i = 0; i < cfgTypeArray.length; i++)
						{
							// A CI key is added at its first matching prefix, and the set ignores
							// repeats.
							if (ciKey.startsWith(cfgTypeArray[i]))//设备类型相同
							{
								ovsdDataSet.add(ciKey);
								break;
							}
						}
					}

				}
			}
			if (ovsdDataSet.size() > 0)
			{//如果有与OVSD同步的数据,设置为1
				syncOvsdFlag = 1;
			}
		}
		// CALC_BY=MO always selects the per-MO path and CALC_BY=TYPE selects the type-wide path.
		// Without CALC_BY, the KPI id decides: "00" at characters 3–4 (isMoMode 1) means per-MO.
		// Example: isMoMode 0 with CALC_BY "mo" still goes per-MO, because the comparison ignores
		// case.
		if ((isMoMode == 0 || "TYPE".equalsIgnoreCase(calcBy)) && !"MO".equalsIgnoreCase(calcBy))
		{
			// 按TYPE计算
			try
			{
				// The type-wide rule check ignores the MO list. A zero UPLOAD_RULE returns null
				// without raising an event.
				if (!checkUploadRule(null, cfg, "TYPE"))
					return null;
				String moType = cfg.getMoType();
				MoInfo _mos[] = configManager.findMoByType(moType);
				if (_mos == null || _mos.length == 0)
				{
					logger.error("没有该类型的Mo对象,Mo_TYPE=" + moType);
					sendAlarm(PM_DN, 1, "mo_not_found", "(性能上传)没有该类型的Mo对象,Mo_TYPE=" + moType);
					return null;
				}
				// Metadata is taken from the first MO of the type, and its maximum store time is
				// the store period passed to fetchPerfValueByType.
				MetadataInfo metadata = _mos[0].getType();
				if (metadata == null)
				{
					logger.error("没有该类型,EXPR=" + prop.toString());
					sendAlarm(PM_DN, 2, "metadata_not_found", "(性能上传)没有该类型,Mo_TYPE=" + moType);
					return null;
				}
				final int storePeriod = metadata.getMaxStoreTime();
				/* 计算 */
				final UploadPerfInfo vo = new UploadPerfInfo();
				vo.setMoType(moType);
				// The MO id is the literal "<type>" marker, because one value covers all MOs of
				// the type.
				vo.setMoId("<" + moType + ">");
				if (StringUtils.isEmpty(cfg.getCiId()))
				{
					// CI_ID为空的性能指标跳过
					logger.warn("没有配置CIID,配置信息:" + cfg.toString());
					sendAlarm(PM_DN, 1, "ciid_is_null", "(性能上传)没有配置CIID,配置信息:" + cfg.toString());
					return null;
				}
				else
				{
					vo.setCiId(cfg.getCiId());
				}
				// Checks the CI_ID in order: present in the OVSD map, then matching validateCiId.
				// Each failure logs, raises a level-2 event on PM_DN and returns null for the
				// whole configuration.
				if (!ciInfoMap.containsKey(vo.getCiId()))
				{
					logger.error("OVSD中无对应的CI_ID,CI_ID = " + vo.getCiId() + ",配置信息:" + cfg.toString());
					sendAlarm(PM_DN, 2, "ciid_not_found", "(性能上传)OVSD中无对应的CI_ID,CI_ID = " + vo.getCiId() + ",配置信息:" + cfg.toString());
					return null;
				}
				else if (validateCiId(vo.getCiId()) == false)
				{ // 检查CI_ID格式是否正确
					logger.error("CI_ID格式错误,CI_ID = " + vo.getCiId() + ",配置信息:" + cfg.toString());
					sendAlarm(PM_DN, 2, "ciid_error", "(性能上传)CI_ID格式错误,CI_ID = " + vo.getCiId() + ",配置信息:" + cfg.toString());
					return null;
				}
				if (StringUtils.isEmpty(cfg.getLocation()))
				{
					logger.warn("没有配置location,配置信息:" + cfg.toString());
					sendAlarm(PM_DN, 1, "location_is_null", "(性能上传)没有配置location,配置信息:" + cfg.toString());
					return null;
				}
				vo.setLocation(cfg.getLocation());
				vo.setCiName(cfg.getCiName());
				vo.setCmccDesc(cfg.getCmccDesc());
				vo.setKpiId(cfg.getKpiId());
				vo.setKpiName(cfg.getKpiName());
				vo.setCycle(cfg.getCycle());
				vo.setBeginTime(beginTime);
				vo.setEndTime(endTime);
				// If macro expansion or the query throws, rtn stays null. setPerfValue then uses a
				// random value between MIN and MAX when both are set, the single configured bound
				// when only one is set, or leaves the value null.
				BigDecimal rtn = null;
				try
				{
					String expr = replaceMacro2AttrName(prop.getProperty("EXPR"), metadata);
					String condition = replaceMacro2AttrName(prop.getProperty("CONDITION"), metadata);
					rtn = uploadUtil.fetchPerfValueByType(connection, moType, expr, condition, vo.getBeginTime(), vo.getEndTime(), storePeriod);
				}
				catch (BaseException e)
				{
					logger.error(e);
				}
				setPerfValue(cfg, vo, rtn);
				// For FM_KPI configs, a random number in [0.9, 0.9999) replaces the value when
				// nothing was computed, or when related alarms were counted and the value is
				// exactly 1.
				if (prop.containsKey("FM_KPI"))
				{
					int fCount = getAlarmCount(connection, prop.getProperty("FM_KPI"), vo, hisAlarmMap);
					if (vo.getValue() == null || (fCount > 0 && vo.getValue().floatValue() == 1f))
					{
						vo.setValue(checkNumber(new BigDecimal(0.9), new BigDecimal(0.9999), null));
					}
				}
				// A value still null after all fallbacks drops the configuration. It is only
				// logged; no event is raised.
				if (vo.getValue() == null)
				{
					logger.error("性能值VALUE为空,KPI_NAME:" + cfg.getKpiName() + ",配置信息:" + cfg.toString());
					return null;
				}
				else
				{
					// Removing the CI from ovsdDataSet keeps the back-fill at the end from adding
					// a second record for it.
					if (syncOvsdFlag != 0)
					{//剔除数据
						ovsdDataSet.remove(vo.getCiId());
					}
					vallist.add(vo);
				}
			}
			catch (Exception e)
			{
				logger.error("生成PerfInfo时发生错误", e);
			}
		}
		else
		{
			// 按MO计算
			MoInfo _mos[] = configManager.findMoByType(cfg.getMoType());
			// Each MO runs inside its own try block, so an exception for one MO is logged and the
			// loop moves on to the next.
			for (int k = 0; k < _mos.length; k++)
			{
				try
				{
					String moId = _mos[k].getDotId();
					String caption = _mos[k].getCaption();
					// MOs rejected by the MO-level rule, which checks the dot id against the
					// configured MO list, are skipped without an event.
					if (!checkUploadRule(_mos[k], cfg, "MO"))
					{
						continue;
					}
					final UploadPerfInfo vo = new UploadPerfInfo();
					// Without a configured CI_ID, the MO's own or inherited CI_ID attribute is
					// used. A configured value may contain ${attr} macros, which are resolved
					// against this MO.
					if (StringUtils.isEmpty(cfg.getCiId()))
					{
						vo.setCiId(getMoAttrValueByName(moId, "CI_ID"));
					}
					else
					{
						vo.setCiId(getMoAttrValueByExpr(_mos[k], cfg.getCiId()));
					}
					if (StringUtils.isEmpty(vo.getCiId()))
					{
						// CI_ID为空的性能指标跳过
						logger.warn("没有配置CI_ID,MO_ID = " + moId + ",CAPTION = " + caption);
						sendAlarm(PM_DN, 1, "ciid_is_null", "(性能上传)没有配置CI_ID,MO_ID = " + moId + ",CAPTION = " + caption);
						continue;
					}
					if (!ciInfoMap.containsKey(vo.getCiId()))
					{
						logger.error("OVSD中无对应的CI_ID,CI_ID = " + vo.getCiId() + ",MO_ID = " + moId + ",CAPTION = " + caption);
						sendAlarm(PM_DN, 2, "ciid_not_found", "(性能上传)OVSD中无对应的CI_ID,CI_ID = " + vo.getCiId() + ",MO_ID = " + moId + ",CAPTION = "
								+ caption);
						continue;
					}
					else if (!validateCiId(vo.getCiId()))
					{
						logger.error("CI_ID格式错误,CI_ID = " + vo.getCiId() + ",MO_ID = " + moId + ",CAPTION = " + caption);
						sendAlarm(PM_DN, 2, "ciid_error", "(性能上传)CI_ID格式错误,CI_ID = " + vo.getCiId() + ",MO_ID = " + moId + ",CAPTION = " + caption);
						continue;
					}
					// A blank location is written back into cfg as "${location}", so this config
					// object keeps that value for later MOs and later calls. Resolution then
					// tries, in order: the inherited "location" attribute or a macro expression,
					// the literal text when it has no macro, and finally getPlatLocation from the
					// OVSD system chain. If none gives a value, the MO is skipped with an event.
					if (StringUtils.isEmpty(cfg.getLocation()))
					{
						cfg.setLocation("${location}");
					}
					int flag = cfg.getLocation().indexOf("${");
					if (flag >= 0)
					{
						if (cfg.getLocation().equals("${location}"))
						{
							vo.setLocation(getMoAttrValueByName(moId, "location"));
						}
						else
						{
							vo.setLocation(getMoAttrValueByExpr(_mos[k], cfg.getLocation()));
						}
					}
					if ((StringUtils.isEmpty(vo.getLocation())) && flag < 0)
					{
						vo.setLocation(cfg.getLocation());
					}
					if (StringUtils.isEmpty(vo.getLocation()))
					{
						String platLocation = getPlatLocation(vo.getCiId(), cfg.getKpiId(), ciInfoMap, sysNameMap);
						if (platLocation == null)
						{
							logger.warn("没有配置location,MO_ID = " + moId + ",CAPTION = " + caption);
							sendAlarm(PM_DN, 1, "location_is_null", "(性能上传)没有配置location,MO_ID = " + moId + ",CAPTION = " + caption);
							continue;
						}
						else
						{
							vo.setLocation(platLocation);
						}
					}
					vo.setMoId(moId);
					vo.setMoType(cfg.getMoType());
					// With no configured CI name, the NAME entry of the CI's OVSD record is used.
					// The containsKey test always passes here, because CIs missing from the map
					// were skipped above.
					if (StringUtils.isEmpty(cfg.getCiName()))
					{
						String ciName = null;
						if (ciInfoMap.containsKey(vo.getCiId()))
						{
							HashMap ciInfo = (HashMap) ciInfoMap.get(vo.getCiId());
							ciName = (String) ciInfo.get("NAME");
						}
						vo.setCiName(ciName);
					}
					else
					{
						vo.setCiName(getMoAttrValueByExpr(_mos[k], cfg.getCiName()));
					}
					vo.setKpiId(cfg.getKpiId());
					vo.setKpiName(cfg.getKpiName());
					vo.setCmccDesc(getMoAttrValueByExpr(_mos[k], cfg.getCmccDesc()));
					vo.setCycle(cfg.getCycle());
					vo.setBeginTime(beginTime);
					vo.setEndTime(endTime);
					MetadataInfo metadata = _mos[k].getType();
					if (metadata == null)
					{
						logger.warn("找不到MetadataInfo，MO_ID=" + moId + ",CAPTION=" + caption);
						sendAlarm(PM_DN, 3, "metadata_not_found", "(性能上传)找不到对象所属类型,MO_ID = " + moId + ",CAPTION=" + caption);
						continue;
					}
					else
					{
						// When the MO's max store time is 0, the type's max store time is the
						// period; otherwise the MO's store period is used. Example: MO max store
						// time 0 and type max store time 30 give a period of 30.
						final int period = (_mos[k].getMaxStoreTime() == 0) ? metadata.getMaxStoreTime() : _mos[k].getStorePeriod();
						logger.debug("取性能值Value");
						// Only one value source is used, in this order: FM_KPI availability, a
						// random in-range value when EXPR is blank, or an EXPR query.
						if (prop.containsKey("FM_KPI"))
						{
							// Each related alarm counts as DEFAULT_TIME (15) minutes out of a
							// 1440-minute day. Example: 4 alarms give 1 − 60/1440 ≈ 0.9583, which
							// setPerfValue then clamps and rounds. If alarms exist but the integer
							// part of the result is still 1, a random value in [0.9, 0.9999)
							// replaces it.
							int fCount = getAlarmCount(connection, prop.getProperty("FM_KPI"), vo, hisAlarmMap);
							/* 可用度 */
							setPerfValue(cfg, vo, new BigDecimal(1f - (fCount * DEFAULT_TIME) / (24 * 60)));
							if ((fCount > 0 && vo.getValue().intValue() == 1)) //有告警时取0.9到0.9999之间的值
							{
								vo.setValue(checkNumber(new BigDecimal(0.9), new BigDecimal(0.9999), null));
							}
						}
						else if (StringUtils.isEmpty(prop.getProperty("EXPR")))
						{
							// 无表达式的直接用minValue ~ maxValue之间的随机数赋值，
							setPerfValue(cfg, vo, null);
						}
						else
						{
							BigDecimal rtn = null;
							// With SUB_OBJ, the query runs over the named child type. Macros
							// resolve against that type's metadata, and the condition is limited
							// to MO ids starting with this MO's dot id plus '.'. Example: moId
							// "a.b" with CONDITION "X>0" gives "X>0 AND A.MO_ID LIKE 'a.b.%'". An
							// unknown SUB_OBJ type skips the MO.
							if (prop.containsKey("SUB_OBJ"))
							{
								MetadataInfo subMetadata = configManager.findMetadataByType(prop.getProperty("SUB_OBJ"));
								if (subMetadata == null)
								{
									logger.warn("没有该类型，META_TYPE = " + prop.getProperty("SUB_OBJ"));
									continue;
								}
								try
								{
									String expr = replaceMacro2AttrName(prop.getProperty("EXPR"), subMetadata);
									String condition = replaceMacro2AttrName(prop.getProperty("CONDITION"), subMetadata);
									condition = (StringUtils.isEmpty(condition) ? "" : condition + " AND ")
											+ "A.MO_ID LIKE '" + moId + ".%'";
									rtn = uploadUtil.fetchPerfValueByType(connection, prop.getProperty("SUB_OBJ"), expr, condition, vo.getBeginTime(),
											vo.getEndTime(), period);
								}
								catch (BaseException e)
								{
									logger.error(e);
								}
							}
							else
							{
								try
								{
									String expr = replaceMacro2AttrName(prop.getProperty("EXPR"), metadata);
									String condition = replaceMacro2AttrName(prop.getProperty("CONDITION"), metadata);
									rtn = uploadUtil.fetchPerfValueById(connection, moId, expr, condition, vo.getBeginTime(), vo.getEndTime(), period);
								}
								catch (BaseException e)
								{
									logger.error(e);
								}
							}
							setPerfValue(cfg, vo, rtn);
						}
					}
					// A null value here is only logged. The CI stays in ovsdDataSet, so it can
					// still get a synthetic OVSD record below.
					if (vo.getValue() == null)
					{
						logger.error("性能值Value为空,MO_ID=" + vo.getMoId() + ",配置信息:" + cfg.toString());
					}
					else
					{
						if (syncOvsdFlag != 0)
						{
							ovsdDataSet.remove(vo.getCiId());
						}
						vallist.add(vo);
					}
				}
				catch (Exception e)
				{
					logger.error("生成PerfInfo时发生错误", e);
				}
			}
		}
		// 与OVSD数据同步
		if (syncOvsdFlag != 0)
		{
			// Each collected OVSD CI that got no value is emitted with MO id "<OVSD>CI_ID=..." and
			// the configured MAX_VALUE. If no platform location can be derived, or MAX_VALUE is
			// null, the loop stops and the records gathered so far are returned.
			Iterator ovsdIt = ovsdDataSet.iterator();
			while (ovsdIt.hasNext())
			{
				UploadPerfInfo vo = new UploadPerfInfo();
				String ciIdValue = (String) ovsdIt.next();
				vo.setMoType(cfg.getMoType());
				vo.setMoId("<OVSD>CI_ID=" + ciIdValue);
				vo.setCiId(ciIdValue);
				vo.setKpiId(cfg.getKpiId());
				// 平台内部使用
				String platLocation = getPlatLocation(ciIdValue, cfg.getKpiId(), ciInfoMap, sysNameMap);
				if (platLocation == null)
				{
					logger.warn("此类型无法与ovsd同步数据,KPI_ID = " + cfg.getKpiId() + "KPI_NAME = " + cfg.getKpiName());
					return vallist;
				}
				vo.setLocation(platLocation);

				Map ciInfo = (Map) ciInfoMap.get(ciIdValue);
				// String.valueOf turns a missing NAME into the text "null" rather than null.
				vo.setCiName(String.valueOf(ciInfo.get("NAME")));
				String cmccDesc = "";
				// Manufacturer, model, version and patch are appended only when they are not the
				// empty string. The description therefore starts with a space when the
				// manufacturer is empty but a later field is set.
				String manuFacture = (String) ciInfo.get("MANUFACTURE");
				if (!manuFacture.equals(""))
					cmccDesc = "厂商:" + manuFacture;
				String modelCode = (String) ciInfo.get("MODELCODE");
				if (!modelCode.equals(""))
					cmccDesc += " 型号:" + modelCode;
				String version = (String) ciInfo.get("VERSION");
				if (!version.equals(""))
					cmccDesc += " 版本号:" + version;
				String patchVer = (String) ciInfo.get("PATCHVER");
				if (!patchVer.equals(""))
					cmccDesc += " 补丁版本:" + patchVer;
				vo.setCmccDesc(cmccDesc);
				vo.setKpiName(cfg.getKpiName());
				vo.setCycle(cfg.getCycle());
				vo.setBeginTime(beginTime);
				vo.setEndTime(endTime);
				vo.setValue(cfg.getMaxValue());
				if (vo.getValue() == null)
				{
					logger.error("OVSD同步数据,性能值Value为空,未设置MAX_VALUE,配置信息:" + cfg.toString());
					sendAlarm(PM_DN, 1, "syn_ovsddate_error", "(性能上传)OVSD同步数据,性能值Value为空,未设置MAX_VALUE,配置信息:" + cfg.toString());
					return vallist;
				}
				vallist.add(vo);
			}
			return vallist;

		}
		else
		{
			return vallist;
		}

	}

	/**
	 * 递归加载上级系统名
	 *
	 * @param strSysName
	 * @param sysNameMap
	 * @param sysdescList
	 */
	private void loadSysNameDesc(String strSysName, Map sysNameMap, List sysdescList)
	{
		// Each sysNameMap entry maps a system name to a pair: index 0 is the description added to
		// the list, and index 1 is the parent name, which is followed recursively. The list runs
		// from the starting system up to its top ancestor, and an unknown name ends the walk.
		// Example: C→(descC, B) and B→(descB, "") give [descC, descB].
		if (sysNameMap.containsKey(strSysName))
		{
			String[] data = (String[]) sysNameMap.get(strSysName);
			sysdescList.add(data[0]);
			if (StringUtils.isNotEmpty(data[1]))
			{
				loadSysNameDesc(data[1], sysNameMap, sysdescList);
			}
		}
	}

	/**
	 * 统计FM_KPI对应的告警数<br>
	 * 历史上传告警中存在该CI_ID与KPI时才查询
	 *
	 * @param connection
	 * @param fmKpi
	 * @param vo
	 * @param hisAlarmMap
	 * @return
	 */
	private int getAlarmCount(Connection connection, String fmKpi, UploadPerfInfo vo, Map hisAlarmMap)
	{
		// Queries only when at least one comma-separated FM KPI id has a historical upload under
		// "ciId|kpiId". The whole list, not just the matching id, then goes to queryFmCount with
		// the value's begin and end time. Example: "K1,K2" with history only for "C|K2" still
		// passes both K1 and K2. An empty list, or no matching history, returns 0.
		int fCount = 0;
		if (StringUtils.isNotEmpty(fmKpi))
		{
			String[] fKpis = fmKpi.split(",");
			for (int p = 0; p < fKpis.length; p++)
			{
				if (hisAlarmMap.containsKey(vo.getCiId() + "|" + fKpis[p]))
				{
					fCount = uploadUtil.queryFmCount(connection, vo.getCiId(), fKpis, vo.getBeginTime(), vo.getEndTime());
					break;
				}
			}
		}
		return fCount;
	}

	/**
	 * 取性能值<br>
	 * 对外接口：获取性能数据<br>
	 * 性能数据数值域规定：<br>
	 * 1、如果配置表中min_value和max_value都为null, 性能值域为0- 正无穷大；<br>
	 * 2、如果只有min_value为null,max_value不为null,性能值域为0 - max_value;<br>
	 * 3、如果只有max_value为null,min_value不为null,性能值域为min_value -正无穷大；<br>
	 * 4、如果min_value和max_value都不为null,性能值域为min_value ~max_value ;<br>
	 * 超过99999的值按99999上传
	 *
	 * @param cfgs
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	public List getPerfData(List cfgs, Timestamp beginTime, Timestamp endTime) throws BaseException
	{
		// One connection and one load of the OVSD CI map, the system-name map and the historical
		// uploaded alarms serve all configurations in this call. A failure inside one
		// configuration is logged and the next is processed; failures while loading are wrapped in
		// BaseException. The connection is closed in finally on every path. Results are
		// concatenated in configuration order.
		final List rtn = new ArrayList();
		Connection connection = null;
		try
		{
			connection = source.getConnection();
			// 加载OVSD数据
			Map ciInfoMap = OvsdUtil.queryCIInfo(driver, dbUrl, dbUsername, dbPassword);
			Map sysNameMap = OvsdUtil.querySysname(driver, dbUrl, dbUsername, dbPassword);
			// 加载历史上传告警记录
			Map hisAlarmMap = uploadUtil.queryHisUploadAlarm(connection, beginTime, endTime);
			Iterator it = cfgs.iterator();
			while (it.hasNext())
			{
				PerfConfigInfo cfg = (PerfConfigInfo) it.next();
				try
				{
					List vallist = _getPerfData(connection, cfg, beginTime, endTime, ciInfoMap, sysNameMap, hisAlarmMap);
					if (vallist != null && vallist.size() > 0)
					{
						rtn.addAll(vallist);
					}
				}
				catch (Exception e)
				{
					logger.error("处理性能值失败,MO_TYPE=" + cfg.getMoType() + ",KPI_ID=" + cfg.getKpiId(), e);
				}
			}
		}
		catch (SQLException e)
		{
			throw new BaseException("获取性能值失败", e);
		}
		catch (Exception ee)
		{
			throw new BaseException("获取性能值失败", ee);
		}
		finally
		{
			BeanUtil.closeResource(connection);
		}
		return rtn;

	}

	/**
	 * 获取本周期（15分钟）需上发的告警<br>
	 * 与CACHE中上周期的告警比较：上周期状态为9的告警更新COUNT和VALUE，<br>
	 * 超过最大升级数则清除；新告警以状态2上发；上周期状态为1或9的告警以VALUE=0上发。<br>
	 * 结果写回CACHE。每天0点的第一个周期另外清除两天以上未更新且未清除的告警。
	 *
	 * @param connection
	 * @param ciInfoMap
	 *            告警上传配置，键为 mo类型|告警代码
	 * @param beginTime
	 * @param alarmXmlFlag
	 *            为true时从数据库取告警单元最后发生时间
	 * @return List of UploadAlarmInfo
	 */
	public List getAlarmData(Connection connection, Map ciInfoMap, Timestamp beginTime, boolean alarmXmlFlag)
	{
		final List rtn = new ArrayList();
		// The cycle ends 900,000 ms (15 minutes) after beginTime. The same window bounds the alarm
		// fetch and is stamped on cleared cache records.
		Timestamp endTime = new Timestamp(beginTime.getTime() + 15 * 60 * 1000);
		List newAlarms = filterTopteaAlarm(ciInfoMap, beginTime, endTime, alarmXmlFlag, connection);
		logger.debug("告警数量为" + newAlarms.size());
		// 加载cache
		List cacheData = uploadUtil.queryAlarmCache(connection);
		if (cacheData == null)
		{
			cacheData = new ArrayList(5);
		}
		logger.debug("CACHE中上个周期的告警数量为" + cacheData.size());
		try
		{
			for (int j = 0; j < newAlarms.size(); j++)
			{
				UploadAlarmInfo curData = (UploadAlarmInfo) newAlarms.get(j);
				boolean alarmExist = false;
				if (cacheData.size() > 0)
				{
					// The match key is "kpiId|ciId|firstTime in ms". If no cached record matches
					// on first time, the original first time is tried. This finds records whose
					// first time was moved to the last occurrence when they were first sent.
					int t = -1;
					// 先比较首次告警时间，如果没有相符的再比较原首次告警时间
					String sKey = curData.getKpiId() + "|" + curData.getCiId() + "|" + curData.getFirstTime().getTime();
					for (int p = 0; p < cacheData.size(); p++)
					{
						UploadAlarmInfo data = (UploadAlarmInfo) cacheData.get(p);
						String tKey = data.getKpiId() + "|" + data.getCiId() + "|" + data.getFirstTime().getTime();
						if (sKey.equals(tKey))
						{
							t = p;
							break;
						}
					}
					//如果首次时间比较不相等则比较原首次时间
					if (t == -1)
					{
						sKey = curData.getKpiId() + "|" + curData.getCiId() + "|" + curData.getOrgFirstTime().getTime();
						for (int p = 0; p < cacheData.size(); p++)
						{
							UploadAlarmInfo data = (UploadAlarmInfo) cacheData.get(p);
							String tKey = data.getKpiId() + "|" + data.getCiId() + "|" + data.getOrgFirstTime().getTime();
							if (sKey.equals(tKey))
							{
								t = p;
								break;
							}
						}
					}
					// A cached match in any state other than 9 drops the current alarm for this
					// cycle: it is neither sent nor cached again.
					if (t != -1)
					{
						final UploadAlarmInfo pData = (UploadAlarmInfo) cacheData.get(t);
						if (pData.getState() == 9)
						{
							alarmExist = true;
							if (logger.isDebugEnabled())
							{
								logger.debug("在cache中有记录，更新COUNT,VALUE...");
							}
							// Only a state-9 match continues. Both first times carry over, and a
							// missing MAX_COUNT defaults to 192. While MAX_COUNT is at least 2 and
							// the incremented count stays within it, the alarm is re-sent with
							// value 1 and state 3. Otherwise it is cleared with value 0, count 1
							// and state 1, and is not added to rtn here. Example: with max 192,
							// cached count 191 gives 192 and state 3, while cached count 192 gives
							// state 1. Either way curData replaces the cache slot.
							curData.setOrgFirstTime(pData.getOrgFirstTime());
							curData.setFirstTime(pData.getFirstTime());
							if (curData.getMaxCount() == null)
							{
								curData.setMaxCount(new BigDecimal(192));
							}
							if (curData.getMaxCount().intValue() >= 2 && (pData.getCount().intValue() + 1) <= curData.getMaxCount().intValue())
							{
								curData.setValue(new BigDecimal(1));
								curData.setCount(pData.getCount().add(new BigDecimal(1)));
							}
							else
							{
								// 清除处理
								curData.setValue(new BigDecimal(0));
								curData.setCount(new BigDecimal(1));
							}
							if (curData.getValue().intValue() == 0)
							{
								curData.setState(1);
							}
							else
							{
								curData.setState(3);
								rtn.add(curData);
							}
							logger.debug("更新CACHE");
							cacheData.set(t, curData);
						}
						else
						{
							// CACHE中已有状态不为9的记录，跳过
							continue;
						}
					}
				}
				// 上周期不存在未清除标识的告警，设为告警
				if (!alarmExist)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("无CACHE,新记录");
					}
					//首次时间早于周期开始时间时取最后发生时间
					if (curData.getFirstTime().compareTo(beginTime) < 0)
					{
						// For a new alarm, a first time before the cycle start is replaced by the
						// last occurrence time; OrgFirstTime keeps the original for cache
						// matching. Adding it to cacheData with state 2 means a later alarm in
						// this loop with the same key matches it and is dropped.
						curData.setFirstTime(curData.getLastTime());
					}
					curData.setCount(new BigDecimal(1));
					curData.setValue(new BigDecimal(1));
					curData.setState(2);
					rtn.add(curData);
					cacheData.add(curData);
				}
			}

			// 如果有相同的记录去除之一
			HashSet sameKey = new HashSet();
			// Keeps the first record for each "kpiId|ciId|firstTime" among those to send. This
			// runs before cleared records are appended, so those are not compared here.
			Iterator it = rtn.iterator();
			while (it.hasNext())
			{
				UploadAlarmInfo data = (UploadAlarmInfo) it.next();
				String sKey = data.getKpiId() + "|" + data.getCiId() + "|" + data.getFirstTime().getTime();
				if (sameKey.contains(sKey))
				{
					it.remove();
				}
				else
				{
					sameKey.add(sKey);
				}
			}

			// 上周期清除的告警加入
			for (int j = 0; j < cacheData.size(); j++)
			{
				// Every cache record in state 1 or 9 is appended with value 0, count 1 and this
				// cycle's window. That covers records carried over from the last cycle and those
				// set to 1 above; records in states 2 and 3 are already in rtn.
				UploadAlarmInfo data = (UploadAlarmInfo) cacheData.get(j);
				if (data.getState() == 1 || data.getState() == 9)
				{
					data.setBeginTime(beginTime);
					// 周期末设置为本周期末
					data.setEndTime(endTime);
					data.setCount(new BigDecimal(1));
					data.setValue(new BigDecimal(0));
					rtn.add(data);
				}

			}
			// 删除旧的alarm_cache表
			uploadUtil.deleteAlarmCache(connection);
			// 将本周期所有告警数据写入CACHE表，包括本周期清除的和未清除的
			uploadUtil.batchInsertCache(connection, rtn);
			// 检查周报日志,获取未清除标识的告警
			Calendar cal = Calendar.getInstance();
			// By now the cache table has been emptied and refilled with rtn; the stale alarms
			// added below are not cached. The stale check runs only when beginTime falls between
			// 00:00 and 00:14 in the default time zone, which is the first 15-minute cycle of each
			// day.
			cal.setTime(beginTime);
			if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) < 15)
			{ //处理两天以上未清除的告警
				logger.debug("开始处理两天以上未持续更新并没有清除标识的告警");
				List unclearAlarm = getUnClearAlarmData(connection, beginTime);
				if (unclearAlarm != null && unclearAlarm.size() > 0)
				{
					rtn.addAll(unclearAlarm);
					logger.debug("清除" + unclearAlarm.size() + "条告警");
				}
			}
		}
		catch (SQLException e)
		{
			// Errors are logged, not thrown. The caller gets whatever was collected before the
			// failure, and the cache may already have been rewritten.
			logger.error("告警上发错误", e);
		}
		catch (Exception ee)
		{
			logger.error("告警上发错误", ee);
		}
		return rtn;
	}

	/**
	 * 过滤出需要上传的TOP层告警<br>
	 * 以下几条必须同时满足：<br>
	 * 1、告警所属mo存在 <br>
	 * 2、存在对应的告警上传配置 <br>
	 * 3、根据上传规则检查（MO/TYPE）<br>
	 * 4、CI_ID在OVSD中存在且格式正确
	 *
	 * @param ciInfoMap
	 * @param begin
	 * @param end
	 * @param alarmXmlFlag
	 * @param connection
	 */
	private List filterTopteaAlarm(Map ciInfoMap, Timestamp begin, Timestamp end, boolean alarmXmlFlag, Connection connection)
	{
		// Here ciInfoMap is the alarm upload configuration keyed "moType|alarmCode"; the OVSD CI
		// map is loaded separately into ciInfo. A null or empty configuration returns an empty
		// list before any alarm fetch or OVSD query. At most MAX_ALARM_LENGTH alarms in the window
		// are requested.
		final List rtn = new ArrayList();
		if (ciInfoMap == null || ciInfoMap.size() == 0)
			return rtn;
		AlarmFilterInfo afi = new AlarmFilterInfo();
		afi.setStartTime(begin.getTime());
		afi.setEndTime(end.getTime());
		afi.setLength(new Integer(MAX_ALARM_LENGTH));
		AlarmInfo alarms[] = alarmManager.fecthAlarm(afi);
		HashSet uniqueData = new HashSet();
		// The OVSD CI map and system-name map are reloaded on every call, separately from the ones
		// getPerfData loads.
		Map ciInfo = OvsdUtil.queryCIInfo(driver, dbUrl, dbUsername, dbPassword);
		Map sysNameMap = OvsdUtil.querySysname(driver, dbUrl, dbUsername, dbPassword);
		for (int i = 0; i < alarms.length; i++)
		{
			// 告警对象所属mo必须存在
			MoInfo curMo = configManager.findMoById(alarms[i].getMoId());
			if (curMo == null)
			{
				logger.warn("告警对象所属mo已不存在,MO_ID =" + alarms[i].getMoId());
				continue;
			}
			else
			{
				// The key joins the MO's metadata type with the alarm code, so type "t1" and code
				// "101" give "t1|101". Alarms without a matching entry are skipped without a log
				// entry.
				String moCode = curMo.getType().getType() + "|" + alarms[i].getCode();
				AlarmConfigInfo data = null;
				if (ciInfoMap.containsKey(moCode))
				{
					data = (AlarmConfigInfo) ciInfoMap.get(moCode);
					logger.debug("检查上传规则");
					// KPI ids with "00" at characters 3–4 use the MO-level rule with its MO list.
					// Any other KPI only needs a non-zero UPLOAD_RULE.
					if (data.getKpiId().substring(3, 5).equals("00"))
					{
						if (!checkUploadRule(curMo, data, "MO"))
						{
							logger.debug("不允许上传,KPI_ID=" + data.getKpiId());
							continue;
						}
					}
					else
					{
						if (!checkUploadRule(curMo, data, ""))
						{
							logger.debug("不允许上传,KPI_ID=" + data.getKpiId());
							continue;
						}
					}
				}
				else
				{ // 没有上传配置的告警跳过
					continue;
				}

				final UploadAlarmInfo info = new UploadAlarmInfo();
				info.setAlarmId(alarms[i].getId());
				String ciId = null;
				if (StringUtils.isEmpty(data.getCiId()))
				{
					ciId = getMoAttrValueByName(alarms[i].getMoId(), "CI_ID");
				}
				else
				{
					ciId = getMoAttrValueByExpr(curMo, data.getCiId());
				}
				if (StringUtils.isEmpty(ciId))
				{
					logger.warn("没有配置CIID,配置信息:" + data.toString());
					sendAlarm(FM_DN, 1, "ciid_is_null", "(告警上传)没有配置CIID,MO_ID=" + alarms[i].getMoId() + ",配置信息:" + data.toString());
					continue;
				}
				else if (!ciInfo.containsKey(ciId))
				{
					logger.error("OVSD中无对应的CIID,CI_ID = " + ciId);
					sendAlarm(FM_DN, 2, "ciid_not_found", "(告警上传)OVSD中无对应的CIID,CI_ID = " + ciId + ",KPI_ID = " + data.getKpiId());
					continue;
				}
				else if (validateCiId(ciId) == false)
				{ // 检查CI_ID格式是否正确
					logger.error("CIID格式错误,CI_ID = " + ciId);
					sendAlarm(FM_DN, 2, "ciid_error", "(告警上传)CIID格式错误,CI_ID = " + ciId + ",KPI_ID = " + data.getKpiId());
					continue;
				}
				info.setCiId(ciId);
				// Alarms are deduplicated by KPI, CI and first occurrence time, so several alarms
				// on MOs sharing one CI_ID give a single record, taken from the first alarm seen.
				String uniStr = data.getKpiId() + "|" + info.getCiId() + "|" + alarms[i].getFirstOccurTime();
				if (uniqueData.contains(uniStr))
				{
					continue; //忽略此次告警
				}
				uniqueData.add(uniStr);
				String location = null;
				// Location resolution matches the per-MO performance path. It also writes
				// "${location}" back into the shared AlarmConfigInfo when blank, and the platform
				// fallback uses ciInfo.
				if (StringUtils.isEmpty(data.getLocation()))
				{
					data.setLocation("${location}");
				}
				int flag = data.getLocation().indexOf("${");
				if (flag >= 0)
				{
					if (data.getLocation().equals("${location}"))
					{
						location = getMoAttrValueByName(alarms[i].getMoId(), "location");
					}
					else
					{
						location = getMoAttrValueByExpr(curMo, data.getLocation());
					}
				}
				if ((StringUtils.isEmpty(location)) && flag < 0)
				{
					location = data.getLocation();
				}
				if (StringUtils.isEmpty(location))
				{
					location = getPlatLocation(ciId, data.getKpiId(), ciInfo, sysNameMap);
					if (StringUtils.isEmpty(location))
					{
						logger.warn("没有配置location,配置信息:" + data.toString());
						sendAlarm(FM_DN, 1, "location_is_null", "(告警上传)没有配置location,配置信息:" + data.toString());
						continue;
					}
				}
				info.setLocation(location);
				// FirstTime and OrgFirstTime both start at the first occurrence. getAlarmData may
				// later move FirstTime, while OrgFirstTime keeps the original for cache matching.
				final Timestamp firstTime = new Timestamp(alarms[i].getFirstOccurTime());
				info.setOrgFirstTime(firstTime);
				info.setFirstTime(firstTime);
				if (StringUtils.isEmpty(data.getCiName()))
				{
					String ciName = null;
					if (ciInfo.containsKey(ciId))
					{
						HashMap ciattr = (HashMap) ciInfo.get(ciId);
						ciName = (String) ciattr.get("NAME");
					}
					info.setCiName(ciName);
				}
				else
				{
					info.setCiName(getMoAttrValueByExpr(curMo, data.getCiName()));
				}
				info.setKpiId(data.getKpiId());
				info.setKpiName(data.getKpiName());
				info.setBeginTime(begin);
				info.setEndTime(end);
				// When alarmXmlFlag is true, the last time comes from the alarm-unit query for
				// this window; otherwise it comes from the alarm itself.
				if (alarmXmlFlag == true)
				{ //从数据库取告警单元最后发生时间
					final Timestamp lastTime = uploadUtil.queryAlarmUnitLastOccur(connection, alarms[i].getId(), begin, end);
					info.setLastTime(lastTime);
				}
				else //直接取告警最后发生时间
				{
					final Timestamp unitLastTime = new Timestamp(alarms[i].getLastOccurTime());
					info.setLastTime(unitLastTime);
				}
				info.setCmccDesc(getCmccDesc(curMo, alarms[i], data.getCmccDesc()));
				info.setEventlevel(data.getEventlevel());
				info.setMoId(alarms[i].getMoId());
				info.setPhone(data.getPhoneNo());
				// getAlarmData overwrites this state, and the count and value, when it merges the
				// record with the cache.
				info.setState(2);
				info.setMaxCount(data.getMaxCount());
				rtn.add(info);
			}
		}
		return rtn;
	}

	/**
	 * 计算<b>两天以上</b> 未清除且未继续更新的告警
	 *
	 * @param connection
	 * @param beginTime
	 * @return
	 */
	public List getUnClearAlarmData(Connection connection, Timestamp beginTime)
	{
		// 查询周报告警日志
		List weeklyAlarmData = uploadUtil.queryWeeklyAlarmLog(connection, beginTime);
		// Groups weekly log records by "kpiId|ciId|firstTime". For each key, the last record read
		// decides the cleared flag (value 0 means cleared), and topMap keeps the last record with
		// value 1. Each key left uncleared and idle for over two days becomes a clear record:
		// value 0, count 1, a 15-minute window from beginTime, and last time set to the window
		// end.
		final List unclearData = new ArrayList();
		Map isClearedMap = new HashMap();
		Map topMap = new HashMap();
		for (int k = 0; k < weeklyAlarmData.size(); k++)
		{
			final UploadAlarmInfo item = (UploadAlarmInfo) weeklyAlarmData.get(k);
			final String key = item.getKpiId() + "|" + item.getCiId() + "|" + item.getFirstTime().getTime();
			final int initialValue = item.getValue().intValue();
			boolean isCleared = false;
			if (isClearedMap.containsKey(key))
			{
				isCleared = ((Boolean) isClearedMap.get(key)).booleanValue();
			}
			// 如果INITIALVALUE = 0 则set为已清除状态， 表示告警已灭，无需再上发
			isCleared = (initialValue == 0) ? true : false;
			isClearedMap.put(key, new Boolean(isCleared));
			if (item.getValue().intValue() == 1)
			{
				topMap.put(key, item);
			}

		}
		final Iterator it = isClearedMap.entrySet().iterator();
		while (it.hasNext())
		{
			final Map.Entry entry = (Map.Entry) it.next();
			boolean isCleared = ((Boolean) entry.getValue()).booleanValue();
			if (!isCleared)
			{ // 未清除且两天以上未更新的，置为清除加入unclearData集合
				UploadAlarmInfo data = (UploadAlarmInfo) topMap.get((String) entry.getKey());
				// Two days is 172,800,000 ms, and the test is strict. Example: a last time 50
				// hours before beginTime is cleared, while exactly 48 hours is not.
				final long span = beginTime.getTime() - data.getLastTime().getTime();
				if (span > 2 * 24 * 3600 * 1000)
				{
					data.setCount(new BigDecimal(1));
					data.setValue(new BigDecimal(0));
					data.setBeginTime(beginTime);
					data.setEndTime(new Timestamp(beginTime.getTime() + 15 * 60 * 1000));
					data.setLastTime(data.getEndTime());
					unclearData.add(data);
				}
			}
		}
		return unclearData;
	}

	private String getPlatLocation(String ciid, String kpiid, Map ciInfoMap, Map sysNameMap)
	{
		// Builds a location code from the CI's OVSD SYSNAME and the KPI id. The chain from
		// loadSysNameDesc is read from its top: the top ancestor gives the first part and the next
		// one down the second. A single level uses "99" as the second part, and an empty chain
		// gives "99-00". "-00" and a three-digit suffix follow. An unknown CI returns null.
		if (ciInfoMap.get(ciid) == null)
		{
			return null;
		}
		Map ciMap = (Map) ciInfoMap.get(ciid);
		String platLocation1 = "";
		String platLocation2 = "";
		if (ciMap.get("SYSNAME") != null)
		{
			platLocation1 = (String) ciMap.get("SYSNAME");
		}
		String platLocation = "";
		List sysdescList = new ArrayList(5);
		loadSysNameDesc(platLocation1, sysNameMap, sysdescList);
		if (sysdescList.size() == 0)
		{
			platLocation2 = "99-00";
		}
		else
		{
			String temp = (String) sysdescList.get(sysdescList.size() - 1);
			// Worked example: chain [child, parent] gives
			// getSysCode(parent,1)+"-"+getSysCode(child,2)+"-00"+suffix. A single entry gives
			// code+"-99-00"+suffix, and an empty chain with a "00-01" KPI gives "99-00-00-001".
			platLocation2 = OvsdUtil.getSysCode(temp, 1) + "-";
			if (sysdescList.size() > 1)
			{
				temp = (String) sysdescList.get(sysdescList.size() - 2);
				platLocation2 += OvsdUtil.getSysCode(temp, 2);
			}
			else
			{
				platLocation2 += "99";
			}
		}
		platLocation2 += "-00";
		// Characters 3–7 of the KPI id choose the suffix. Only "00-01" through "00-06" map to
		// "-001" through "-006"; any other returns null. The id needs at least eight characters.
		String codeKpi = kpiid.substring(3, 8);
		if (codeKpi.equals("00-01"))
		{
			platLocation = platLocation2 + "-001";
		}
		else if (codeKpi.equals("00-02"))
		{
			platLocation = platLocation2 + "-002";
		}
		else if (codeKpi.equals("00-03"))
		{
			platLocation = platLocation2 + "-003";
		}
		else if (codeKpi.equals("00-04"))
		{
			platLocation = platLocation2 + "-004";
		}
		else if (codeKpi.equals("00-05"))
		{
			platLocation = platLocation2 + "-005";
		}
		else if (codeKpi.equals("00-06"))
		{
			platLocation = platLocation2 + "-006";
		}
		else
		{
			return null;
		}
		return platLocation;
	}

	/**
	 * 向DN所对应的对象发送告警事件
	 *
	 * @param dn
	 *            DN
	 * @param level
	 *            告警等级
	 * @param code
	 *            告警代码
	 * @param content
	 *            告警内容
	 */
	public void sendAlarm(String dn, int level, String code, String content)
	{
		// The event goes to the MO registered under the DN. When there is no such MO, a warning is
		// logged and the event is dropped. Each event carries the given code, grade and content,
		// the source "bomc_interface" and the current time.
		MoInfo mo = configManager.findMoByDn(dn);
		if (mo == null)
		{
			logger.warn("两级网管接口，找不到DN=" + dn);
			return;
		}
		EventInfo event = new EventInfo();
		event.setCode(code);
		event.setGrade(level);
		event.setSource("bomc_interface");
		event.setMoId(mo.getDotId());
		event.setTime(System.currentTimeMillis());
		event.setContent(content);
		alarmManager.alert(event);
	}

	/**
	 * 创建性能文件
	 *
	 * @param vallist
	 *            需要上发的性能数据值列表
	 * @param appList
	 *            应上传的性能配置列表
	 * @param fileName
	 *            性能文件名
	 * @param creationTime
	 *            上发时间
	 * @param filePath
	 *            性能文件存放路径
	 * @param provinceId
	 *            省份标识
	 * @param manual
	 *            是否手动上发
	 */
	public void createPmXmlFile(List vallist, List appList, String fileName, String creationTime, String filePath, String provinceId, boolean manual)
			throws BaseException
	{
		// Builds the whole document in memory before writing it. Expected KPIs come from appList,
		// with duplicates merged by KPI id, and each value written removes its KPI from noRptKpi,
		// leaving those that produced nothing. Values are numbered from 1 in list order as seqNum,
		// and the footer count equals the number of values.
		Connection connection = null;
		Document doc = new Document();
		final Element head = createRootElement(creationTime, fileName);
		doc.setRootElement(head); // 构建空xml文件
		int kpiNum = 0;
		HashSet uploadKpiSet = new HashSet();
		// 用来记录没有上报的KPI
		Map noRptKpi = new HashMap();
		for (int i = 0; i < appList.size(); i++)
		{
			PerfConfigInfo cfg = (PerfConfigInfo) appList.get(i);
			noRptKpi.put(cfg.getKpiId(), cfg.getKpiName());
		}
		// rptCount is the number of distinct expected KPI ids, taken before any are removed.
		int rptCount = noRptKpi.size();
		for (int k = 0; k < vallist.size(); k++)
		{
			//将值列表里的值逐条放入head中
			final UploadPerfInfo pref = (UploadPerfInfo) vallist.get(k);
			kpiNum++;
			head.addContent(createPmIdrElement(String.valueOf(kpiNum), provinceId, pref));
			//加入指标种类(主要是判断上报指标数是否正确)
			uploadKpiSet.add(pref.getKpiId());
			//从未上报指标集合中删除已经上报指标
			if (noRptKpi.containsKey(pref.getKpiId()))
			{
				noRptKpi.remove(pref.getKpiId());
			}
		}
		Element foot = new IdrElement("IDRDoc.End");
		foot.setAttribute("count", String.valueOf(kpiNum));
		foot.setAttribute("endTime", creationTime);
		head.addContent(foot);
		if (logger.isDebugEnabled())
		{
			logger.debug("开始创建性能文件:" + filePath + File.separator + fileName);
		}
		try
		{
			String fileCompleteName = filePath + File.separator + fileName;
			File file = new File(fileCompleteName);
			File dir = new File(filePath);
			if (!dir.exists())
				dir.mkdirs();
			// The outputter's declared encoding and the writer's charset are both GB2312, so the
			// XML declaration matches the bytes written. The writer is closed even when output
			// fails.
			final XMLOutputter xmlo = new XMLOutputter(Format.getPrettyFormat().setIndent("    ").setEncoding("GB2312"));
			final Writer fw = new OutputStreamWriter(new FileOutputStream(file), "GB2312");
			try
			{
				xmlo.output(doc, fw);
			}
			finally
			{
				fw.close();
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("创建性能文件" + filePath + File.separator + fileName + "完毕");
			}
			//记录告警日志
			StringBuffer msg = new StringBuffer();
			if (manual)
			{
				msg.append("(手动)");
			}
			msg.append("生成性能文件: ").append(fileName);
			msg.append(",目录").append(filePath);
			msg.append(".应上传KPI:").append(rptCount).append("个");
			msg.append(",实际上传KPI:").append(uploadKpiSet.size()).append("个");
			msg.append(",共上传").append(vallist.size()).append("条性能指标");
			if (noRptKpi.size() > 0)
			{
				//如果有指标未上报，则记录未上报指标
				msg.append(".未上传KPI:");
				final Iterator alarmIt = noRptKpi.entrySet().iterator();
				while (alarmIt.hasNext())
				{
					final Map.Entry map = (Map.Entry) alarmIt.next();
					msg.append("{").append(map.getKey()).append(":").append(map.getValue()).append("} ");
				}
			}
			//记录上传日志
			try
			{
				UploadLogInfo logInfo = logMgr.queryLogByKey(fileName);
				Timestamp now = new Timestamp(System.currentTimeMillis());
				int status = UploadLogInfo.STATUS_END;
				// The status is STATUS_ERR when the number of distinct uploaded KPIs differs from
				// the expected count, in either direction; otherwise it is STATUS_END.
				if (rptCount != uploadKpiSet.size())
				{
					status = UploadLogInfo.STATUS_ERR;//部分上传
				}
				if (logInfo != null)
				{
					logInfo.setCreateMsg(msg.toString());
					logInfo.setCreateStatus(new Integer(status));
					logInfo.setCreateTime(now);
					logMgr.updateLog(logInfo);
				}
				else
				{
					logInfo = new UploadLogInfo();
					logInfo.setCreateMsg(msg.toString());
					logInfo.setCreateStatus(new Integer(status));
					logInfo.setCreateTime(now);
					logInfo.setFileName(fileName);
					// A new log row takes its file type from characters 16–17 of the file name:
					// "00" gives PERFM_M, and anything else PERFM_D. The name therefore needs at
					// least 18 characters. The check time is set to a fixed far-future timestamp.
					if ((fileName.substring(16, 18)).equals("00"))
					{
						logInfo.setFileType("PERFM_M");
					}
					else
					{
						logInfo.setFileType("PERFM_D");
					}
					logInfo.setPlanTime(now);
					Timestamp checkTime = Timestamp.valueOf("2099-12-31 23:59:59");
					logInfo.setCheckTime(checkTime);
					logMgr.addLog(logInfo);

				}
			}
			catch (Exception e)
			{
				// A logging failure is only logged, so the success event below is still raised.
				logger.error("记录日志失败", e);
			}
			//告警记录
			sendAlarm(PM_DN, 1, "create_pm_succ", msg.toString());
		}
		catch (IOException e)
		{
			// On a write failure, the existing log row is marked STATUS_FAIL. Any error during
			// that update is only logged, so the caller always sees the wrapped IOException.
			try
			{
				UploadLogInfo logInfo = logMgr.queryLogByKey(fileName);
				logInfo.setCreateStatus(new Integer(UploadLogInfo.STATUS_FAIL));
				logInfo.setCreateMsg("创建文件失败:" + e.getMessage());
				logMgr.updateLog(logInfo);
			}
			catch (Exception ex)
			{
				logger.error("记录日志失败", ex);
			}
			throw new BaseException("生成XML文件时发生错误", e);
		}

		try
		{
			connection = source.getConnection();
			// The per-value PM log is inserted only after the file has been written. A failure
			// here is logged and not rethrown.
			logMgr.batchInsertPMLog(fileName, vallist);
		}
		catch (Exception e)
		{
			logger.error(e);
		}
		finally
		{
			BeanUtil.closeResource(connection);
		}
	}

	/**
	 * 构建IDRType根节点
	 *
	 * @param creationTime
	 * @param docId
	 * @return
	 */
	private Element createRootElement(String creationTime, String docId)
	{
		// Declares both namespaces on the IDRDoc root. docId is the file name that createPmXmlFile
		// passes in, and creationTime is used as given.
		Element ele = new IdrElement("IDRDoc");
		ele.addNamespaceDeclaration(IdrElement.idrNs);
		ele.addNamespaceDeclaration(IdrElement.xsiNs);
		ele.setAttribute("schemaLocation", "http://idr.example/namespaces/IDR InterfaceIDRType.xsd", IdrElement.xsiNs);
		ele.setAttribute("docId", docId);
		ele.setAttribute("version", "1.0");
		ele.setAttribute("creationTime", creationTime);
		ele.setAttribute("IDRRecorderInfo", "FilterXmlService");
		return ele;
	}

	/**
	 * 创建性能IDR根节点
	 *
	 * @param seq
	 * @param provinceId
	 * @param data
	 * @return
	 */
	private synchronized Element createPmIdrElement(String seq, String provinceId, UploadPerfInfo data)
	{
		// Synchronized because dFormat, a SimpleDateFormat, and nFormat are instance fields shared
		// by callers. IDRCreationTime reuses the value's end time. Values print with up to four
		// decimals and no trailing zeros, e.g. 0.95830 as "0.9583" and 99999.0000 as "99999".
		Element ele = new IdrElement("IDR");
		ele.setAttribute("type", "idr:PMType", IdrElement.xsiNs);
		ele.addContent(new IdrElement("IDRCreationTime").addContent(dFormat.format(data.getEndTime())));
		ele.addContent(new IdrElement("seqNum").addContent(seq));
		ele.addContent(new IdrElement("ProvinceID").addContent(provinceId));
		ele.addContent(new IdrElement("Location").addContent(data.getLocation()));
		ele.addContent(new IdrElement("KPIID").addContent(data.getKpiId()));
		ele.addContent(new IdrElement("KPIName").addContent(data.getKpiName()));
		ele.addContent(new IdrElement("CIID").addContent(data.getCiId()));
		ele.addContent(new IdrElement("CIName").addContent(data.getCiName()));
		ele.addContent(new IdrElement("BeginTime").addContent(dFormat.format(data.getBeginTime())));
		ele.addContent(new IdrElement("EndTime").addContent(dFormat.format(data.getEndTime())));
		final String value = (data.getValue() != null) ? nFormat.format(data.getValue()) : null;
		ele.addContent(new IdrElement("Value").addContent(value));
		ele.addContent(new IdrElement("Desc").addContent(data.getCmccDesc()));
		return ele;

	}

	/* setters */

	public void setSource(DataSource dataSource)
	{
		this.source = dataSource;
	}

	public void setConfigManager(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	public void setPerfManager(PerformanceManager perfManager)
	{
		this.perfManager = perfManager;
	}

	public void setAlarmManager(AlarmManager am)
	{
		this.alarmManager = am;
	}

	public void setMoStatus(String moStatus)
	{
		// A null or empty string keeps the previous array. Otherwise the string is split on commas
		// without trimming, so "a, b" gives "a" and " b".
		if (StringUtils.isNotEmpty(moStatus))
		{
			this.moStatus = moStatus.split(",");
		}
	}

	public void setDriver(String driver)
	{
		this.driver = driver;
	}

	public void setDbPassword(String dbPassword)
	{
		this.dbPassword = dbPassword;
	}

	public void setDbUrl(String dbUrl)
	{
		this.dbUrl = dbUrl;
	}

	public void setDbUsername(String dbUsername)
	{
		this.dbUsername = dbUsername;
	}

	public void setLogMgr(ILogManager logMgr)
	{
		this.logMgr = logMgr;
	}

	public String getOvsdOrderCmd()
	{
		return ovsdOrderCmd;
	}

	public void setOvsdOrderCmd(String ovsdOrderCmd)
	{
		this.ovsdOrderCmd = ovsdOrderCmd;
	}

	public String getOvsdRptCmd()
	{
		return ovsdRptCmd;
	}

	public void setOvsdRptCmd(String ovsdRptCmd)
	{
		this.ovsdRptCmd = ovsdRptCmd;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/** 检查CIID格式 */
	public static boolean validateCiId(String ciId)
	{
		// Requires the whole string to be two upper-case letters, three upper-case letters, three
		// upper-case letters or digits, and six lower-case letters or digits, joined by hyphens,
		// e.g. "AB-CDE-F12-a1b2c3". The pattern is compiled again on each call.
		Pattern p = Pattern.compile("[A-Z]{2}-[A-Z]{3}-[A-Z0-9]{3}-[a-z0-9]{6}");
		Matcher m = p.matcher(ciId);
		return m.matches();
	}

}
