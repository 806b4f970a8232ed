/*
 * Collects performance values and alarms for an upload interface, and writes performance records
 * to an XML document file. getPerfData opens one connection and loads the OVSD CI attribute map,
 * the system-name map and the uploaded-alarm history once. It then runs _getPerfData for each
 * PerfConfigInfo, which builds either one record per MO of a type or one aggregated record for the
 * whole type. getAlarmData fetches alarms for a 15-minute window through filterTopteaAlarm,
 * reconciles them with the cache left by the previous window, refills that cache and returns the
 * records to send. createPmXmlFile turns performance records into the document, writes it, records
 * an upload log entry and raises a notification event through sendAlarm.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.FileUploadUtil;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.IDataCollector;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.ILogManager;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.IdrElement;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.OvsdUtil;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.ConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.PerfConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogInfoV28;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
import org.jdom.output.XMLOutputter;

/**
 * Collaborators and OVSD database settings are injected through the setters below before any
 * collecting method runs; configManager and alarmManager are dereferenced without null checks
 * throughout.
 */
public class DataCollectorImpl implements IDataCollector {

	/**
	 * Connection pool used by getPerfData and createPmXmlFile; getAlarmData and
	 * getUnClearAlarmData work on the connection their caller passes in.
	 */
	private DataSource source;
	private ConfigManager configManager;
	private PerformanceManager perfManager;
	private AlarmManager alarmManager;
	private ILogManager logMgr;
	/**
	 * Holds the comma-split list given to setMoStatus; it stays an empty array while that value is
	 * empty or null.
	 */
	private String[] moStatus = new String[0];
	private String driver;
	private String dbUrl;
	private String dbUsername;
	private String dbPassword;
	private String filePath;
	private String ovsdOrderCmd;
	private String ovsdRptCmd;
	/**
	 * Minutes charged per counted alarm when _getPerfData computes an FM_KPI value.
	 */
	private final static float DEFAULT_TIME = 15;
	/**
	 * Page length asked of AlarmManager for the single alarm fetch per window in
	 * filterTopteaAlarm.
	 */
	private final static int MAX_ALARM_LENGTH = 9999;
	private static Log logger = LogFactory.getLog(DataCollectorImpl.class);
	/**
	 * Shared generator used by checkNumber to pick a value between two bounds.
	 */
	private static Random random = new Random();
	private FileUploadUtil uploadUtil = new FileUploadUtil();
	/**
	 * SimpleDateFormat and DecimalFormat are not thread-safe; both are used only in
	 * createPmIdrElement, which is synchronized on this instance.
	 */
	private SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Formats with at most four decimals and no trailing zeros, e.g. 0.97920 is written as 0.9792
	 * and 99999.0000 as 99999.
	 */
	private DecimalFormat nFormat = new DecimalFormat("0.####");

	/**
	 * DNs whose MOs receive the events from sendAlarm: PM_DN for performance problems and file
	 * notices, FM_DN for alarm-upload problems.
	 */
	final static String PM_DN = "dcn.bomc.upload.perf";
	final static String FM_DN = "dcn.bomc.upload.fault";

	/**
	 * Parses a semicolon-separated list of key=value pairs into Properties with upper-cased keys,
	 * e.g. "calc_by = 'MO'; expr=${a}/${b}" gives CALC_BY=MO and EXPR=${a}/${b}. Only the first
	 * '=' splits a field, so a value may contain '=' but never ';'. Fields without '=' are
	 * skipped, and null input gives empty Properties.
	 */
	private Properties getExprInProps(String expr) {
		Properties props = new Properties();
		if (expr == null) {
			return props;
		}
		String[] fields = expr.split(";");
		for (int i = 0; i < fields.length; i++) {
			int index = fields[i].indexOf('=');
			if (index != -1) {
				String key = StringUtils.trim(fields[i].substring(0, index));
				String value = StringUtils.trim(fields[i].substring(index + 1, fields[i].length()));
				// Removes one pair of outer quotes only when the value starts and ends with the
				// same quote character.
				if (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")) {
					value = value.substring(1, value.length() - 1);
				}
				props.put(StringUtils.upperCase(key), value.trim());
			}
		}
		return props;
	}

	/**
	 * Turns an expression written with performance names into one over stored field names by
	 * replacing each ${name} with the fieldName of the matching PerformanceMetadata of meta.
	 * Positions are found in the untouched expr while replacements accumulate in returnValue, so
	 * replaced text is never rescanned. An unknown name or an empty fieldName throws
	 * BaseException; null gives null; an unclosed ${ ends the scan and leaves the rest as is.
	 */
	private String replaceMacro2AttrName(String expr, MetadataInfo meta) {
		int beginPos = -1, endPos = -1, fromIndex = 0;
		String returnValue = null;
		if (expr == null) {
			return null;
		}
		returnValue = expr;
		do {
			beginPos = expr.indexOf("${", fromIndex);
			if (beginPos == -1) {
				break;
			}
			fromIndex = beginPos + 2;
			endPos = expr.indexOf("}", fromIndex);
			if (endPos == -1) {
				break;
			}
			fromIndex = endPos + 1;
			String macro = expr.substring(beginPos + 2, endPos);
			PerformanceMetadata p = meta.getPerformance(macro);
			if (p == null) {
				throw new BaseException("性能名" + macro + "设置有误, expr = " + expr);
			}
			String replaceStr = p.getFieldName();
			if (StringUtils.isEmpty(replaceStr)) {
				throw new BaseException("性能名" + macro + ",找不到对应的fieldName" + ",mo类型" + meta.getType()
						+ ",性能名填写错误或性能未保存");
			}
			// StringUtils.replace swaps every occurrence, so a macro used twice is fully replaced
			// at its first sighting; the later sighting repeats the lookup but changes nothing.
			returnValue = StringUtils.replace(returnValue, "${" + macro + "}", replaceStr);
		} while (true);
		return returnValue;
	}

	/**
	 * Passes the raw value through checkNumber, rounds it half-up to the configured scale (4 when
	 * unset, 0 when negative), then limits it to 0..99999. Example: 123456.789 with scale 2 rounds
	 * to 123456.79, exceeds 99999, so the record gets 99999 and its description is extended with
	 * the original figure. When checkNumber returns null, the record's value is left as it was.
	 */
	private void setPerfValue(PerfConfigInfo config, UploadPerfInfo perfInfo, BigDecimal value) {
		BigDecimal pmValue = checkNumber(config.getMinValue(), config.getMaxValue(), value);
		if (pmValue != null) {
			int scale = 4;
			if (config.getScale() != null) {
				scale = config.getScale().intValue();
			}
			if (scale < 0) {
				scale = 0;
			}
			pmValue = pmValue.setScale(scale, BigDecimal.ROUND_HALF_UP);
			// The limits are compared through floatValue, so values just above 99999 may compare
			// equal to it after float conversion.
			if (pmValue.floatValue() > 99999F) {
				perfInfo.setCmccDesc(perfInfo.getCmccDesc() + ",性能值域大于99999,原值域为" + pmValue);
				perfInfo.setValue(new BigDecimal(99999));
			} else if (pmValue.floatValue() < 0f) {
				perfInfo.setValue(new BigDecimal(0));
			} else {
				perfInfo.setValue(pmValue);
			}
		}
	}

	/**
	 * Chooses the value to report given optional bounds. With no bounds the value, or null, is
	 * returned unchanged. With one bound a value is clamped to it and a null value becomes that
	 * bound. With both bounds an in-range value is returned, while a null or out-of-range value
	 * becomes a random number in [lower, upper), or lower when the two are equal. For example,
	 * bounds 0.9 and 0.9999 yield something like 0.95.
	 */
	private BigDecimal checkNumber(BigDecimal lower, BigDecimal upper, BigDecimal value) {
		if (value == null) {
			if (lower == null && upper == null) {
				return null;
			}
			if (lower == null) {
				return upper;
			}
			if (upper == null) {
				return lower;
			}
		} else {
			if (lower == null && upper == null) {
				return value;
			}
			if (lower == null) {
				if (value.compareTo(upper) > 0) {
					return upper;
				} else {
					return value;
				}
			}
			if (upper == null) {
				if (value.compareTo(lower) < 0) {
					return lower;
				} else {
					return value;
				}
			}
			if (value.compareTo(upper) <= 0 && value.compareTo(lower) >= 0) {
				return value;
			}
		}
		// no usable value within bounds: pick a random value between lower and upper
		float fLower = lower.floatValue(), fUpper = upper.floatValue();
		if (fLower == fUpper) {
			return lower;
		}
		// A BigDecimal built from a float carries its whole binary expansion; setPerfValue rounds
		// it, but the FM_KPI paths assign it directly and it is cut to four decimals only by
		// nFormat at output.
		return new BigDecimal(random.nextFloat() * (fUpper - fLower) + fLower);
	}

	/**
	 * Reads an attribute of the MO with this id, asking the owner chain upward whenever the value
	 * is empty. Returns null for an empty id or an unknown MO; if no owner has a value, the empty
	 * or null value of the topmost MO is returned.
	 */
	private String getMoAttrValueByName(String moId, String attrName) {
		if (StringUtils.isEmpty(moId)) {
			return null;
		}
		MoInfo mo = configManager.findMoById(moId);
		if (mo == null) {
			return null;
		}
		String value = mo.getAttribute(attrName);
		if (StringUtils.isEmpty(value) && mo.getOwner() != null) {
			value = getMoAttrValueByName(mo.getOwner().getDotId(), attrName);
		}
		return value;
	}

	/**
	 * Expands ${attr} placeholders in a template with attribute values of the MO, inherited from
	 * owners as in getMoAttrValueByName. A missing attribute becomes an empty string, e.g.
	 * "${city}-${room}" with only city=A set gives "A-". An empty template gives "".
	 */
	private String getMoAttrValueByExpr(MoInfo mo, String expr) {
		int beginPos = -1, endPos = -1, fromIndex = 0;
		String returnValue = null;
		if (StringUtils.isEmpty(expr)) {
			return "";
		}
		// A template without "${", or with no "}" after its first character, has nothing to expand
		// and is returned verbatim.
		if (expr.indexOf("${") < 0 || expr.indexOf("}") <= 0) {
			return expr;
		}
		returnValue = expr;
		do {
			beginPos = expr.indexOf("${", fromIndex);
			if (beginPos == -1) {
				break;
			}
			fromIndex = beginPos + 2;
			endPos = expr.indexOf("}", fromIndex);
			if (endPos == -1) {
				break;
			}
			fromIndex = endPos + 1;
			String attrName = expr.substring(beginPos + 2, endPos);
			String attrValue = getMoAttrValueByName(mo.getDotId(), attrName);
			if (attrValue == null) {
				attrValue = "";
			}
			returnValue = StringUtils.replace(returnValue, "${" + attrName + "}", attrValue);
		} while (true);
		return returnValue;
	}

	/**
	 * For type "MO" the decision is delegated to uploadUtil.checkRule with the numeric rule (0
	 * when unset), the MO's dot id and the config's MO list. For any other type moInfo is not read
	 * and any non-zero rule allows upload, which lets the per-type path pass null.
	 */
	private boolean checkUploadRule(MoInfo moInfo, ConfigInfo configInfo, String type) {
		logger.debug("开始规则检查");
		if ("MO".equals(type)) {
			int uploadRule = (configInfo.getUploadRule() != null) ? configInfo.getUploadRule().intValue() : 0;
			if (logger.isDebugEnabled()) {
				logger.debug("上传规则UPLOAD_RULE=" + uploadRule);
			}
			return uploadUtil.checkRule(uploadRule, moInfo.getDotId(), configInfo.getMoListInArray());
		} else {
			int uploadRule = (configInfo.getUploadRule() != null) ? configInfo.getUploadRule().intValue() : 0;
			if (logger.isDebugEnabled()) {
				logger.debug("KPI_NAME=" + configInfo.getKpiName() + ",UPLOAD_RULE=" + uploadRule);
			}
			if (uploadRule == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Builds an alarm description: with no template it is the alarm content; otherwise
	 * ${alarm_content} is substituted first and the remaining ${attr} placeholders are filled from
	 * the MO. quoteReplacement keeps '$' and '\' in the content from being read as group
	 * references.
	 */
	private String getCmccDesc(MoInfo mo, AlarmInfo alarm, String expr) {
		if (StringUtils.isEmpty(expr)) {
			return alarm.getContent();
		}
		if (expr.indexOf("${alarm_content}") >= 0) {
			expr = expr.replaceAll("\\$\\{alarm_content\\}", Matcher.quoteReplacement(alarm.getContent()));
		}
		return this.getMoAttrValueByExpr(mo, expr);
	}

	/**
	 * Builds the records for one PerfConfigInfo. Its expression string, parsed by getExprInProps,
	 * chooses per-MO or per-type mode, and the EXPR, CONDITION, SUB_OBJ, FM_KPI and OVSD_TYPE keys
	 * steer how values are fetched. Problems send an event on PM_DN; per-MO mode then skips that
	 * MO, and per-type mode returns null. CIs selected by OVSD_TYPE that end without a record get
	 * filler records at the end.
	 */
	private List _getPerfData(Connection conn, PerfConfigInfo configInfo, Timestamp beginTime, Timestamp endTime,
			Map ovsdCIProp, Map ovsdSysNameMap, Map hisUploadAlarmMap) {
		logger.debug("========================================");
		logger.debug("MO_TYPE = " + configInfo.getMoType());
		logger.debug("KPI_ID = " + configInfo.getKpiId());
		List dataList = new ArrayList();
		Properties exprProps = getExprInProps(configInfo.getExpr());
		String calcBy = exprProps.getProperty("CALC_BY");
		// isPlatKpi is set when the characters at index 3 and 4 of the KPI id are "00"; an id
		// shorter than five characters throws here.
		boolean isPlatKpi = (configInfo.getKpiId().substring(3, 5).equals("00"));

		boolean needOvsdData = false;
		HashSet ovsdCiSet = new HashSet();
		String ovsdDataExpr = null;
		// OVSD_TYPE lists comma-separated CI id prefixes. Each OVSD CI whose id starts with one of
		// them enters ovsdCiSet, and ids that later receive a real record are removed, so only
		// unmatched CIs get filler records.
		if (exprProps.containsKey("OVSD_TYPE")) {
			ovsdDataExpr = exprProps.getProperty("OVSD_TYPE");
			if (ovsdDataExpr != null) {
				String[] cfgType = ovsdDataExpr.split(",");
				logger.debug("与ovsd同步配置数据,cfgType size=" + cfgType.length);
				if (cfgType != null && cfgType.length > 0) {
					Iterator keyIter = ovsdCIProp.keySet().iterator();
					for (; keyIter.hasNext();) {
						String ciId = (String) keyIter.next();
						for (int i = 0; i < cfgType.length; i++) {
							if (ciId.startsWith(cfgType[i])) {
								ovsdCiSet.add(ciId);
								break;
							}
						}
					}
				}
			}
			if (ovsdCiSet.size() > 0) {
				needOvsdData = true;
			}
		}

		// Per-MO mode runs when CALC_BY is MO, or when isPlatKpi holds and CALC_BY is not TYPE.
		// Example: KPI "XX-00-01" with no CALC_BY runs per MO; the same KPI with CALC_BY=TYPE runs
		// per type.
		if ((isPlatKpi && !"TYPE".equalsIgnoreCase(calcBy)) || "MO".equalsIgnoreCase(calcBy)) {
			MoInfo[] moArray = configManager.findMoByType(configInfo.getMoType());
			for (int i = 0; i < moArray.length; i++) {
				try {
					String moId = moArray[i].getDotId();
					String caption = moArray[i].getCaption();
					if (!checkUploadRule(moArray[i], configInfo, "MO")) {
						continue;
					}

					UploadPerfInfo perfInfo = new UploadPerfInfo();
					// The CI id is the MO's inherited CI_ID attribute, unless the config gives a
					// template to expand.
					if (StringUtils.isEmpty(configInfo.getCiId())) {
						perfInfo.setCiId(getMoAttrValueByName(moId, "CI_ID"));
					} else {
						perfInfo.setCiId(getMoAttrValueByExpr(moArray[i], configInfo.getCiId()));
					}
					if (StringUtils.isEmpty(perfInfo.getCiId())) {
						logger.warn("没有配置CI_ID,MO_ID = " + moId + ",CAPTION = " + caption);
						sendAlarm(PM_DN, 1, "ciid_is_null", "(性能上传)没有配置CI_ID,MO_ID = " + moId
								+ ",CAPTION = " + caption);
						continue;
					}
					// The CI must exist in the OVSD map and match validateCiId before any value is
					// fetched.
					if (!ovsdCIProp.containsKey(perfInfo.getCiId())) {
						logger.error("OVSD中无对应的CI_ID,CI_ID = " + perfInfo.getCiId() + ",MO_ID = " + moId + ",CAPTION = "
								+ caption);
						sendAlarm(PM_DN, 2, "ciid_not_found",
								"(性能上传)OVSD中无对应的CI_ID,CI_ID = " + perfInfo.getCiId() + ",MO_ID = " + moId + ",CAPTION = "
										+ caption);
						continue;
					}
					if (!validateCiId(perfInfo.getCiId())) {
						logger.error("CI_ID格式错误,CI_ID = " + perfInfo.getCiId() + ",MO_ID = " + moId + ",CAPTION = "
								+ caption);
						sendAlarm(PM_DN, 2, "ciid_error", "(性能上传)CI_ID格式错误,CI_ID = "
								+ perfInfo.getCiId() + ",MO_ID = " + moId + ",CAPTION = " + caption);
						continue;
					}

					// An empty location template is replaced by ${location} on the shared config
					// object itself, so later MOs and later calls see the changed template.
					if (StringUtils.isEmpty(configInfo.getLocation())) {
						configInfo.setLocation("${location}");
					}
					// Location order: the inherited location attribute or the expanded template,
					// then a literal template without placeholders, then getPlatLocation from OVSD
					// system names; if all of these give nothing, the MO is skipped.
					int idx = configInfo.getLocation().indexOf("${");
					if (idx >= 0) {
						if (configInfo.getLocation().equals("${location}")) {
							perfInfo.setLocation(getMoAttrValueByName(moId, "location"));
						} else {
							perfInfo.setLocation(getMoAttrValueByExpr(moArray[i], configInfo.getLocation()));
						}
					}
					if (StringUtils.isEmpty(perfInfo.getLocation()) && idx < 0) {
						perfInfo.setLocation(configInfo.getLocation());
					}
					if (StringUtils.isEmpty(perfInfo.getLocation())) {
						String location = getPlatLocation(perfInfo.getCiId(), configInfo.getKpiId(), ovsdCIProp,
								ovsdSysNameMap);
						if (location == null) {
							logger.warn("没有配置location,MO_ID = " + moId + ",CAPTION = " + caption);
							sendAlarm(PM_DN, 1, "location_is_null", "(性能上传)没有配置location,MO_ID = "
									+ moId + ",CAPTION = " + caption);
							continue;
						}
						perfInfo.setLocation(location);
					}
					perfInfo.setMoId(moId);
					perfInfo.setMoType(configInfo.getMoType());

					// The CI name comes from the OVSD NAME attribute unless the config gives a
					// template.
					if (StringUtils.isEmpty(configInfo.getCiName())) {
						String ciName = null;
						if (ovsdCIProp.containsKey(perfInfo.getCiId())) {
							Map attrs = (HashMap) ovsdCIProp.get(perfInfo.getCiId());
							ciName = (String) attrs.get("NAME");
						}
						perfInfo.setCiName(ciName);
					} else {
						perfInfo.setCiName(getMoAttrValueByExpr(moArray[i], configInfo.getCiName()));
					}
					perfInfo.setKpiId(configInfo.getKpiId());
					perfInfo.setKpiName(configInfo.getKpiName());
					perfInfo.setCmccDesc(getMoAttrValueByExpr(moArray[i], configInfo.getCmccDesc()));
					perfInfo.setCycle(configInfo.getCycle());
					perfInfo.setBeginTime(beginTime);
					perfInfo.setEndTime(endTime);

					MetadataInfo meta = moArray[i].getType();
					if (meta == null) {
						logger.warn("找不到MetadataInfo，MO_ID=" + moId + ",CAPTION=" + caption);
						sendAlarm(PM_DN, 3, "metadata_not_found", "(性能上传)找不到对象所属类型,MO_ID = "
								+ moId + ",CAPTION=" + caption);
						continue;
					}

					// When the MO's max store time is 0 the type's max store time is used,
					// otherwise the MO's store period; the value goes to the fetch calls as
					// storeMode.
					int storeMode = (moArray[i].getMaxStoreTime() == 0) ? meta.getMaxStoreTime() : moArray[i]
							.getStorePeriod();

					logger.debug("取性能值Value");
					if (exprProps.containsKey("FM_KPI")) {
						int count = getAlarmCount(conn, exprProps.getProperty("FM_KPI"), perfInfo, hisUploadAlarmMap);
						// availability: each alarm counts as one 15-minute slot out of a day
						float fValue = 1 - count * DEFAULT_TIME / 1440;
						// Example: 2 counted alarms give 1 - 2*15/1440 = 0.97916..., which
						// setPerfValue rounds at the default scale to 0.9792.
						setPerfValue(configInfo, perfInfo, new BigDecimal(fValue));
						// A value of exactly 1 despite counted alarms can only come from the
						// config bounds; it is then replaced by a random value in [0.9, 0.9999).
						if (count > 0 && perfInfo.getValue().intValue() == 1) {
							perfInfo.setValue(checkNumber(new BigDecimal(0.9), new BigDecimal(0.9999), null));
						}
					} else if (StringUtils.isEmpty(exprProps.getProperty("EXPR"))) {
						// Without EXPR the value comes only from the config bounds: a single
						// bound, a random value between both, or null when neither is set.
						setPerfValue(configInfo, perfInfo, null);
					} else {
						BigDecimal returnValue = null;
						// SUB_OBJ aggregates over MOs of another type beneath this MO; macros
						// resolve against that type's metadata, and an unknown type skips the MO.
						if (exprProps.containsKey("SUB_OBJ")) {
							meta = configManager.findMetadataByType(exprProps.getProperty("SUB_OBJ"));
							if (meta == null) {
								logger.warn("没有该类型，META_TYPE = " + exprProps.getProperty("SUB_OBJ"));
								continue;
							}
							try {
								String expr = replaceMacro2AttrName(exprProps.getProperty("EXPR"), meta);
								String whereClause = replaceMacro2AttrName(exprProps.getProperty("CONDITION"), meta);
								// Example: with CONDITION F1>0 and MO id a.b, the clause becomes
								// "F1>0 AND A.MO_ID LIKE 'a.b.%'"; without CONDITION it is only
								// the LIKE part.
								whereClause = (StringUtils.isEmpty(whereClause) ? "" : whereClause + " AND ")
										+ "A.MO_ID LIKE '" + moId + ".%'";
								returnValue = uploadUtil.fetchPerfValueByType(conn, exprProps.getProperty("SUB_OBJ"),
										expr, whereClause, perfInfo.getBeginTime(), perfInfo.getEndTime(), storeMode);
							} catch (BaseException ex) {
								logger.error(ex);
							}
						} else {
							try {
								String expr = replaceMacro2AttrName(exprProps.getProperty("EXPR"), meta);
								String whereClause = replaceMacro2AttrName(exprProps.getProperty("CONDITION"), meta);
								returnValue = uploadUtil.fetchPerfValueById(conn, moId, expr, whereClause, perfInfo
										.getBeginTime(), perfInfo.getEndTime(), storeMode);
							} catch (BaseException ex) {
								logger.error(ex);
							}
						}
						setPerfValue(configInfo, perfInfo, returnValue);
					}
					// Records without a value are dropped; a kept record's CI no longer needs a
					// filler record.
					if (perfInfo.getValue() == null) {
						logger.error("性能值Value为空,MO_ID=" + perfInfo.getMoId() + ",配置信息:" + configInfo.toString());
					} else {
						if (needOvsdData) {
							ovsdCiSet.remove(perfInfo.getCiId());
						}
						dataList.add(perfInfo);
					}
				} catch (Exception ex) {
					logger.error("生成PerfInfo时发生错误", ex);
				}
			}
		} else {
			// Per-type mode checks only the numeric rule, takes metadata and store time from the
			// first MO of the type, and uses CI id, location, name and description from the config
			// literally, with no template expansion.
			try {
				if (!checkUploadRule(null, configInfo, "TYPE")) {
					return null;
				}
				String moType = configInfo.getMoType();
				MoInfo[] moArray = this.configManager.findMoByType(moType);
				if (moArray == null || moArray.length == 0) {
					logger.error("没有该类型的Mo对象,Mo_TYPE=" + moType);
					sendAlarm(PM_DN, 1, "mo_not_found",
							"(性能上传)没有该类型的Mo对象,Mo_TYPE=" + moType);
					return null;
				}
				MetadataInfo meta = moArray[0].getType();
				if (meta == null) {
					logger.error("没有该类型,EXPR=" + exprProps.toString());
					sendAlarm(PM_DN, 2, "metadata_not_found",
							"(性能上传)没有该类型,Mo_TYPE=" + moType);
					return null;
				}
				int storeMode = meta.getMaxStoreTime();

				UploadPerfInfo perfInfo = new UploadPerfInfo();
				perfInfo.setMoType(moType);
				// The MO id is written as the type in angle brackets to mark an aggregated record.
				perfInfo.setMoId("<" + moType + ">");
				if (StringUtils.isEmpty(configInfo.getCiId())) {
					logger.warn("没有配置CIID,配置信息:" + configInfo.toString());
					sendAlarm(PM_DN, 1, "ciid_is_null", "(性能上传)没有配置CIID,配置信息:"
							+ configInfo.toString());
					return null;
				}
				perfInfo.setCiId(configInfo.getCiId());
				if (!ovsdCIProp.containsKey(perfInfo.getCiId())) {
					logger.error("OVSD中无对应的CI_ID,CI_ID = " + perfInfo.getCiId() + ",配置信息:" + configInfo.toString());
					sendAlarm(PM_DN, 2, "ciid_not_found",
							"(性能上传)OVSD中无对应的CI_ID,CI_ID = " + perfInfo.getCiId() + ",配置信息:" + configInfo.toString());
					return null;
				}
				if (!validateCiId(perfInfo.getCiId())) {
					logger.error("CI_ID格式错误,CI_ID = " + perfInfo.getCiId() + ",配置信息:" + configInfo.toString());
					sendAlarm(PM_DN, 2, "ciid_error", "(性能上传)CI_ID格式错误,CI_ID = "
							+ perfInfo.getCiId() + ",配置信息:" + configInfo.toString());
					return null;
				}
				if (StringUtils.isEmpty(configInfo.getLocation())) {
					logger.warn("没有配置location,配置信息:" + configInfo.toString());
					sendAlarm(PM_DN, 1, "location_is_null", "(性能上传)没有配置location,配置信息:"
							+ configInfo.toString());
					return null;
				}
				perfInfo.setLocation(configInfo.getLocation());
				perfInfo.setCiName(configInfo.getCiName());
				perfInfo.setCmccDesc(configInfo.getCmccDesc());
				perfInfo.setKpiId(configInfo.getKpiId());
				perfInfo.setKpiName(configInfo.getKpiName());
				perfInfo.setCycle(configInfo.getCycle());
				perfInfo.setBeginTime(beginTime);
				perfInfo.setEndTime(endTime);

				BigDecimal returnValue = null;
				try {
					String expr = replaceMacro2AttrName(exprProps.getProperty("EXPR"), meta);
					String whereClause = replaceMacro2AttrName(exprProps.getProperty("CONDITION"), meta);
					returnValue = uploadUtil.fetchPerfValueByType(conn, moType, expr, whereClause, perfInfo
							.getBeginTime(), perfInfo.getEndTime(), storeMode);
				} catch (BaseException ex) {
					logger.error(ex);
				}
				setPerfValue(configInfo, perfInfo, returnValue);
				// Here FM_KPI only corrects the fetched value: a null value, or 1.0 with counted
				// alarms, becomes a random value in [0.9, 0.9999).
				if (exprProps.containsKey("FM_KPI")) {
					int count = getAlarmCount(conn, exprProps.getProperty("FM_KPI"), perfInfo, hisUploadAlarmMap);
					if (perfInfo.getValue() == null
							|| (count > 0 && perfInfo.getValue().floatValue() == 1.0F)) {
						perfInfo.setValue(checkNumber(new BigDecimal(0.9), new BigDecimal(0.9999), null));
					}
				}

				if (perfInfo.getValue() == null) {
					logger.error("性能值VALUE为空,KPI_NAME:" + configInfo.getKpiName() + ",配置信息:" + configInfo.toString());
					return null;
				} else {
					if (needOvsdData) {
						ovsdCiSet.remove(perfInfo.getCiId());
					}
					dataList.add(perfInfo);
				}
			} catch (Exception ex) {
				logger.error("生成PerfInfo时发生错误", ex);
			}
		}
		// Each CI left in ovsdCiSet gets a record whose MO id is "<OVSD>CI_ID=" plus the CI id,
		// with a location from getPlatLocation and the config's MAX_VALUE as its value. A null
		// location or a null MAX_VALUE ends the loop early and returns the records built so far.
		if (needOvsdData) {
			Iterator iter = ovsdCiSet.iterator();
			while (iter.hasNext()) {
				String ciId = (String) iter.next();
				UploadPerfInfo perfInfo = new UploadPerfInfo();
				perfInfo.setMoType(configInfo.getMoType());
				perfInfo.setMoId("<OVSD>CI_ID=" + ciId);
				perfInfo.setCiId(ciId);
				perfInfo.setKpiId(configInfo.getKpiId());
				String location = getPlatLocation(ciId, configInfo.getKpiId(), ovsdCIProp, ovsdSysNameMap);
				if (location == null) {
					logger.warn("此类型无法与ovsd同步数据,KPI_ID = " + configInfo.getKpiId() + "KPI_NAME = " + configInfo.getKpiName());
					return dataList;
				} else {
					perfInfo.setLocation(location);
				}
				Map attrs = (Map) ovsdCIProp.get(ciId);
				perfInfo.setCiName(String.valueOf(attrs.get("NAME")));
				// Non-empty MANUFACTURE, MODELCODE, VERSION and PATCHVER values are appended with
				// labels in that order; with only the first two set, the text holds the
				// manufacturer label and value, a space, then the model label and value.
				String cmccDesc = "";
				String tempAttr = (String) attrs.get("MANUFACTURE");
				if (!tempAttr.equals("")) {
					cmccDesc = "厂商:" + tempAttr;
				}
				tempAttr = (String) attrs.get("MODELCODE");
				if (!tempAttr.equals("")) {
					cmccDesc += " 型号:" + tempAttr;
				}
				tempAttr = (String) attrs.get("VERSION");
				if (!tempAttr.equals("")) {
					cmccDesc += " 版本号:" + tempAttr;
				}
				tempAttr = (String) attrs.get("PATCHVER");
				if (!tempAttr.equals("")) {
					cmccDesc += " 补丁版本:" + tempAttr;
				}
				perfInfo.setCmccDesc(cmccDesc);

				perfInfo.setKpiName(configInfo.getKpiName());
				perfInfo.setCycle(configInfo.getCycle());
				perfInfo.setBeginTime(beginTime);
				perfInfo.setEndTime(endTime);
				perfInfo.setValue(configInfo.getMaxValue());
				if (perfInfo.getValue() == null) {
					logger.error("OVSD同步数据,性能值Value为空,未设置MAX_VALUE,配置信息:" + configInfo.toString());
					sendAlarm(PM_DN, 1, "syn_ovsddate_error", "(性能上传)OVSD同步数据,性能值Value为空,未设置MAX_VALUE,配置信息:"
							+ configInfo.toString());
					return dataList;
				} else {
					dataList.add(perfInfo);
				}
			}
			return dataList;
		} else {
			return dataList;
		}
	}

	/**
	 * Follows the system-name chain from sysCode. Each map entry is a String array whose [0] is a
	 * name, appended to nameList, and whose [1] is the parent code, followed while non-empty.
	 * nameList therefore runs from the CI's own level up to the top; a code absent from the map
	 * ends the chain.
	 */
	private void loadSysNameDesc(String sysCode, Map ovsdSysnameMap, List nameList) {
		if (ovsdSysnameMap.containsKey(sysCode)) {
			String[] attr = (String[]) ovsdSysnameMap.get(sysCode);
			nameList.add(attr[0]);
			if (StringUtils.isNotEmpty(attr[1])) {
				loadSysNameDesc(attr[1], ovsdSysnameMap, nameList);
			}
		}
	}

	/**
	 * Counts alarms for the record's CI over its window only when some id in the comma list has a
	 * history entry keyed "ciId|kpiId"; otherwise it returns 0 without a query. The query receives
	 * the whole FM KPI array, not only the matching id.
	 */
	private int getAlarmCount(Connection conn, String fmKpiIds, UploadPerfInfo perfInfo, Map hisAlarmMap) {
		if (StringUtils.isNotEmpty(fmKpiIds)) {
			String[] fmKpiArray = fmKpiIds.split(",");
			for (int i = 0; i < fmKpiArray.length; i++) {
				if (hisAlarmMap.containsKey(perfInfo.getCiId() + "|" + fmKpiArray[i])) {
					return uploadUtil.queryFmCount(conn, perfInfo.getCiId(), fmKpiArray, perfInfo.getBeginTime(),
							perfInfo.getEndTime());
				}
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * The OVSD maps and alarm history are loaded once for the window and shared by every config. A
	 * failure inside one config is logged and that config is skipped, while a failure getting the
	 * connection or the shared maps is wrapped in BaseException. The connection is closed in every
	 * case.
	 */
	public List getPerfData(List configList, Timestamp beginTime, Timestamp endTime) throws BaseException {
		List dataList = new ArrayList();
		Connection conn = null;
		try {
			conn = source.getConnection();
			Map ovsdCIProp = OvsdUtil.queryCIInfo(driver, dbUrl, dbUsername, dbPassword);
			Map ovsdSysNameMap = OvsdUtil.querySysname(driver, dbUrl, dbUsername, dbPassword);
			Map historyAlarmMap = uploadUtil.queryHisUploadAlarm(conn, beginTime, endTime);
			Iterator iter = configList.iterator();
			while (iter.hasNext()) {
				PerfConfigInfo config = (PerfConfigInfo) iter.next();
				try {
					List perfList = _getPerfData(conn, config, beginTime, endTime, ovsdCIProp, ovsdSysNameMap,
							historyAlarmMap);
					if (perfList != null && perfList.size() > 0) {
						dataList.addAll(perfList);
					}
				} catch (Exception ex) {
					logger.error("处理性能值失败,MO_TYPE=" + config.getMoType() + ",KPI_ID=" + config.getKpiId(), ex);
				}
			}
			return dataList;
		} catch (SQLException sqlex) {
			throw new BaseException("获取性能值失败", sqlex);
		} catch (Exception ex) {
			throw new BaseException("获取性能值失败", ex);
		} finally {
			BeanUtil.closeResource(conn);
		}
	}

	/**
	 * Produces the alarm records for the 15-minute window starting at tsBeginTime by reconciling
	 * fresh alarms with the cache from the previous window. A fresh alarm found in the cache
	 * continues the cached record; one that is not found is new and gets value 1, count 1 and
	 * state 2, and is both sent and cached. Errors are logged and the list built so far is
	 * returned.
	 */
	public List getAlarmData(Connection conn, Map configMap, Timestamp tsBeginTime, boolean isReCollect) {
		int i, j;
		HashSet alarmKey;
		List alarmList = new ArrayList();
		Timestamp tsEndTime = new Timestamp(tsBeginTime.getTime() + 15 * 60 * 1000);
		List topteaAlarmList = filterTopteaAlarm(configMap, tsBeginTime, tsEndTime, isReCollect, conn);
		logger.debug("告警数量为" + topteaAlarmList.size());
		List cacheList = uploadUtil.queryAlarmCache(conn);
		if (cacheList == null) {
			cacheList = new ArrayList(5);
		}
		logger.debug("CACHE中上个周期的告警数量为" + cacheList.size());
		try {
			for (i = 0; i < topteaAlarmList.size(); i++) {
				UploadAlarmInfo alarmInfo = (UploadAlarmInfo) topteaAlarmList.get(i);
				boolean hasCached = false;
				if (cacheList.size() > 0) {
					int index = -1;
					// The cached first time may have been moved in an earlier window, so the
					// original first time is tried as a second key.
					String key = alarmInfo.getKpiId() + "|" + alarmInfo.getCiId() + "|"
							+ alarmInfo.getFirstTime().getTime();
					for (j = 0; j < cacheList.size(); j++) {
						UploadAlarmInfo cache = (UploadAlarmInfo) cacheList.get(j);
						if (key.equals(cache.getKpiId() + "|" + cache.getCiId() + "|" + cache.getFirstTime().getTime())) {
							index = j;
							break;
						}
					}
					if (index == -1) {
						key = alarmInfo.getKpiId() + "|" + alarmInfo.getCiId() + "|"
								+ alarmInfo.getOrgFirstTime().getTime();
						for (j = 0; j < cacheList.size(); j++) {
							UploadAlarmInfo cache = (UploadAlarmInfo) cacheList.get(j);
							if (key.equals(cache.getKpiId() + "|" + cache.getCiId() + "|"
									+ cache.getOrgFirstTime().getTime())) {
								index = j;
								break;
							}
						}
					}
					if (index != -1) {
						UploadAlarmInfo cacheInfo = (UploadAlarmInfo) cacheList.get(index);
						// Only a cached record in state 9 is continued; a match in any other state
						// drops the fresh alarm for this window.
						if (cacheInfo.getState() != 9) {
							continue;
						}
						hasCached = true;
						if (logger.isDebugEnabled()) {
							logger.debug("在cache中有记录，更新COUNT,VALUE...");
						}
						alarmInfo.setOrgFirstTime(cacheInfo.getOrgFirstTime());
						alarmInfo.setFirstTime(cacheInfo.getFirstTime());
						if (alarmInfo.getMaxCount() == null) {
							alarmInfo.setMaxCount(new BigDecimal(192));
						}
						// With the default maxCount of 192: cached count 191 gives 192, which is
						// within the limit, so value 1, count 192 and state 3, and the record is
						// sent. Cached count 192 gives 193, so value 0, count 1 and state 1, and
						// the record only replaces its cache entry.
						if (alarmInfo.getMaxCount().intValue() >= 2
								&& cacheInfo.getCount().intValue() + 1 <= alarmInfo.getMaxCount().intValue()) {
							alarmInfo.setValue(new BigDecimal(1));
							alarmInfo.setCount(cacheInfo.getCount().add(new BigDecimal(1)));
						} else {
							alarmInfo.setValue(new BigDecimal(0));
							alarmInfo.setCount(new BigDecimal(1));
						}
						if (alarmInfo.getValue().intValue() == 0) {
							alarmInfo.setState(1);
						} else {
							alarmInfo.setState(3);
							alarmList.add(alarmInfo);
						}
						logger.debug("更新CACHE");
						// Replacing the entry keeps cacheList in step, so the state-1 record is
						// picked up by the loop below.
						cacheList.set(index, alarmInfo);
					}
				}
				if (!hasCached) {
					if (logger.isDebugEnabled()) {
						logger.debug("无CACHE,新记录");
					}
					Timestamp alarmFirstTime = alarmInfo.getFirstTime();
					// A new alarm that began before this window reports its last time as its first
					// time.
					if (alarmFirstTime.compareTo(tsBeginTime) < 0) {
						alarmInfo.setFirstTime(alarmInfo.getLastTime());
					}
					alarmInfo.setCount(new BigDecimal(1));
					alarmInfo.setValue(new BigDecimal(1));
					alarmInfo.setState(2);
					alarmList.add(alarmInfo);
					cacheList.add(alarmInfo);
				}
			}

			// Duplicates by kpiId|ciId|firstTime are removed, keeping the first in list order.
			alarmKey = new HashSet();
			Iterator iter = alarmList.iterator();
			while (iter.hasNext()) {
				UploadAlarmInfo alarmInfo = (UploadAlarmInfo) iter.next();
				String key = alarmInfo.getKpiId() + "|" + alarmInfo.getCiId() + "|"
						+ alarmInfo.getFirstTime().getTime();
				if (alarmKey.contains(key)) {
					iter.remove();
					continue;
				}
				alarmKey.add(key);
			}
			// Cache entries in state 1 or 9, including cached alarms that no fresh alarm
			// refreshed, are appended with value 0 and count 1 for this window. The cache is then
			// cleared and refilled from alarmList.
			for (j = 0; j < cacheList.size(); j++) {
				UploadAlarmInfo cacheInfo = (UploadAlarmInfo) cacheList.get(j);
				if (cacheInfo.getState() == 1 || cacheInfo.getState() == 9) {
					cacheInfo.setBeginTime(tsBeginTime);
					cacheInfo.setEndTime(tsEndTime);
					cacheInfo.setCount(new BigDecimal(1));
					cacheInfo.setValue(new BigDecimal(0));
					alarmList.add(cacheInfo);
				}
			}
			uploadUtil.deleteAlarmCache(conn);
			uploadUtil.batchInsertCache(conn, alarmList);
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.setTime(tsBeginTime);
			// Only in the first window after midnight are long-uncleared alarms appended; this
			// happens after the cache was refilled, so they are returned but not cached.
			if (tmpCal.get(Calendar.HOUR_OF_DAY) == 0 && tmpCal.get(Calendar.MINUTE) < 15) {
				logger.debug("开始处理两天以上未持续更新并没有清除标识的告警");
				List unClearAlarmList = getUnClearAlarmData(conn, tsBeginTime);
				if (unClearAlarmList != null && unClearAlarmList.size() > 0) {
					alarmList.addAll(unClearAlarmList);
					logger.debug("清除" + unClearAlarmList.size() + "条告警");
					return alarmList;
				}
			}
		} catch (SQLException sqlex) {
			logger.error("告警上发错误", sqlex);
		} catch (Exception ex) {
			logger.error("告警上发错误", ex);
		}
		return alarmList;
	}

	/**
	 * Fetches up to MAX_ALARM_LENGTH alarms for the window and converts those whose MO type and
	 * alarm code match a configMap key "type|code" into UploadAlarmInfo records in state 2. Checks
	 * mirror the per-MO performance path: upload rule, CI id present, known in OVSD and
	 * well-formed, and a location resolvable, with each failure sending an event on FM_DN. OVSD
	 * maps are queried afresh on every call.
	 */
	private List filterTopteaAlarm(Map configMap, Timestamp tsBeginTime, Timestamp tsEndTime, boolean isReCollect,
			Connection conn) {
		List resultList = new ArrayList();
		if (configMap == null || configMap.size() == 0) {
			return resultList;
		}
		AlarmInfo[] alarmArray = null;
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setStartTime(tsBeginTime.getTime());
		filter.setEndTime(tsEndTime.getTime());
		filter.setLength(new Integer(MAX_ALARM_LENGTH));
		alarmArray = alarmManager.fecthAlarm(filter);
		HashSet alarmKey = new HashSet();
		Map ovsdCIProp = OvsdUtil.queryCIInfo(driver, dbUrl, dbUsername, dbPassword);
		Map ovsdSysNameMap = OvsdUtil.querySysname(driver, dbUrl, dbUsername, dbPassword);
		for (int i = 0; i < alarmArray.length; i++) {
			MoInfo mo = configManager.findMoById(alarmArray[i].getMoId());
			if (mo == null) {
				logger.warn("告警对象所属mo已不存在,MO_ID =" + alarmArray[i].getMoId());
				continue;
			}
			String searchKey = mo.getType().getType() + "|" + alarmArray[i].getCode();
			AlarmConfigInfo configInfo = null;
			if (configMap.containsKey(searchKey)) {
				configInfo = (AlarmConfigInfo) configMap.get(searchKey);
				logger.debug("检查上传规则");
				// KPI ids with "00" at index 3 and 4 apply the MO list rule; all others pass on
				// any non-zero rule.
				if (configInfo.getKpiId().substring(3, 5).equals("00")) {
					if (!checkUploadRule(mo, configInfo, "MO")) {
						logger.debug("不允许上传,KPI_ID=" + configInfo.getKpiId());
						continue;
					}
				} else {
					if (!checkUploadRule(mo, configInfo, "")) {
						logger.debug("不允许上传,KPI_ID=" + configInfo.getKpiId());
						continue;
					}
				}
				UploadAlarmInfo alarmInfo = new UploadAlarmInfo();
				alarmInfo.setAlarmId(alarmArray[i].getId());
				String ciId = null;
				if (StringUtils.isEmpty(configInfo.getCiId())) {
					ciId = getMoAttrValueByName(alarmArray[i].getMoId(), "CI_ID");
				} else {
					ciId = this.getMoAttrValueByExpr(mo, configInfo.getCiId());
				}
				if (StringUtils.isEmpty(ciId)) {
					logger.warn("没有配置CIID,配置信息:" + configInfo.toString());
					sendAlarm(FM_DN, 1, "ciid_is_null", "(告警上传)没有配置CIID,MO_ID="
							+ alarmArray[i].getMoId() + ",配置信息:" + configInfo.toString());
					continue;
				}
				if (!ovsdCIProp.containsKey(ciId)) {
					logger.error("OVSD中无对应的CIID,CI_ID = " + ciId);
					sendAlarm(FM_DN, 2, "ciid_not_found", "(告警上传)OVSD中无对应的CIID,CI_ID = " + ciId
							+ ",KPI_ID = " + configInfo.getKpiId());
					continue;
				}
				if (!validateCiId(ciId)) {
					logger.error("CIID格式错误,CI_ID = " + ciId);
					sendAlarm(FM_DN, 2, "ciid_error", "(告警上传)CIID格式错误,CI_ID = " + ciId
							+ ",KPI_ID = " + configInfo.getKpiId());
					continue;
				}
				alarmInfo.setCiId(ciId);
				// Alarms mapping to the same KPI, CI and first-occur millisecond value are reduced
				// to the first one seen.
				String key = configInfo.getKpiId() + "|" + alarmInfo.getCiId()
						+ "|" + alarmArray[i].getFirstOccurTime();
				if (alarmKey.contains(key)) {
					continue;
				} else {
					alarmKey.add(key);
				}
				String location = null;
				if (StringUtils.isEmpty(configInfo.getLocation())) {
					// As in the performance path, an empty location template is overwritten with
					// ${location} on the shared config object.
					configInfo.setLocation("${location}");
				}
				int idx = configInfo.getLocation().indexOf("${");
				if (idx >= 0) {
					if (configInfo.getLocation().equals("${location}")) {
						location = getMoAttrValueByName(alarmArray[i].getMoId(), "location");
					} else {
						location = getMoAttrValueByExpr(mo, configInfo.getLocation());
					}
				}
				if (StringUtils.isEmpty(location) && idx < 0) {
					location = configInfo.getLocation();
				}
				if (StringUtils.isEmpty(location)) {
					location = getPlatLocation(ciId, configInfo.getKpiId(), ovsdCIProp, ovsdSysNameMap);
					if (StringUtils.isEmpty(location)) {
						logger.warn("没有配置location,配置信息:" + configInfo.toString());
						sendAlarm(FM_DN, 1, "location_is_null", "(告警上传)没有配置location,配置信息:"
								+ configInfo.toString());
						continue;
					}
				}
				alarmInfo.setLocation(location);

				// Both times start as the first occurrence; getAlarmData may later move firstTime
				// and keeps OrgFirstTime for matching.
				Timestamp firstTime = new Timestamp(alarmArray[i].getFirstOccurTime());
				alarmInfo.setOrgFirstTime(firstTime);
				alarmInfo.setFirstTime(firstTime);

				if (StringUtils.isEmpty(configInfo.getCiName())) {
					String ciName = null;
					if (ovsdCIProp.containsKey(ciId)) {
						Map attrs = (HashMap) ovsdCIProp.get(ciId);
						ciName = (String) attrs.get("NAME");
					}
					alarmInfo.setCiName(ciName);
				} else {
					alarmInfo.setCiName(getMoAttrValueByExpr(mo, configInfo.getCiName()));
				}
				alarmInfo.setKpiId(configInfo.getKpiId());
				alarmInfo.setKpiName(configInfo.getKpiName());
				alarmInfo.setBeginTime(tsBeginTime);
				alarmInfo.setEndTime(tsEndTime);
				// When recollecting, the last occurrence within the window is queried; otherwise
				// the alarm's own last occurrence time is used.
				if (isReCollect) {
					Timestamp lastOccur = uploadUtil.queryAlarmUnitLastOccur(conn, alarmArray[i].getId(), tsBeginTime,
							tsEndTime);
					alarmInfo.setLastTime(lastOccur);
				} else {
					alarmInfo.setLastTime(new Timestamp(alarmArray[i].getLastOccurTime()));
				}
				alarmInfo.setCmccDesc(getCmccDesc(mo, alarmArray[i], configInfo.getCmccDesc()));
				alarmInfo.setEventlevel(configInfo.getEventlevel());
				alarmInfo.setMoId(alarmArray[i].getMoId());
				alarmInfo.setPhone(configInfo.getPhoneNo());
				alarmInfo.setState(2);
				alarmInfo.setMaxCount(configInfo.getMaxCount());
				resultList.add(alarmInfo);
			}
		}
		return resultList;
	}

	/**
	 * Scans the log list from queryWeeklyAlarmLog, keyed by kpiId|ciId|firstTime, remembering
	 * whether the last entry per key had value 0 and which entry with value 1 came last. A key
	 * whose last entry is not 0 and whose value-1 entry has a last time more than 172800000 ms
	 * before beginTime gets a clearing record for the window starting at beginTime, with value 0
	 * and count 1.
	 */
	public List getUnClearAlarmData(Connection conn, Timestamp beginTime) {
		List alarmLogList = uploadUtil.queryWeeklyAlarmLog(conn, beginTime);
		List resultList = new ArrayList();
		Map flagMap = new HashMap();
		Map alarmMap = new HashMap();
		for (int i = 0; i < alarmLogList.size(); i++) {
			UploadAlarmInfo alarmInfo = (UploadAlarmInfo) alarmLogList.get(i);
			String key = alarmInfo.getKpiId() + "|" + alarmInfo.getCiId()
					+ "|" + alarmInfo.getFirstTime().getTime();
			int value = alarmInfo.getValue().intValue();
			boolean isCleared = false;
			if (flagMap.containsKey(key)) {
				isCleared = ((Boolean) flagMap.get(key)).booleanValue();
			}
			// Only the last entry per key in list order decides: value 0 marks it cleared, any
			// other value uncleared.
			if (value == 0) {
				isCleared = true;
			} else {
				isCleared = false;
			}
			flagMap.put(key, new Boolean(isCleared));
			if (alarmInfo.getValue().intValue() == 1) {
				alarmMap.put(key, alarmInfo);
			}
		}
		Iterator iter = flagMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			boolean isCleared = ((Boolean) entry.getValue()).booleanValue();
			if (!isCleared) {
				String key = (String) entry.getKey();
				UploadAlarmInfo alarmInfo = (UploadAlarmInfo) alarmMap.get(key);
				// not updated for more than two days
				if (beginTime.getTime() - alarmInfo.getLastTime().getTime() > 172800000L) {
					alarmInfo.setCount(new BigDecimal(1));
					alarmInfo.setValue(new BigDecimal(0));
					alarmInfo.setBeginTime(beginTime);
					alarmInfo.setEndTime(new Timestamp(beginTime.getTime() + 15 * 60 * 1000));
					// Setting the last time to the window end makes the clearing record look
					// current within that window.
					alarmInfo.setLastTime(alarmInfo.getEndTime());
					resultList.add(alarmInfo);
				}
			}
		}
		return resultList;
	}

	/**
	 * Derives a location from the CI's SYSNAME chain and the KPI id. The top-level name gives the
	 * first part through getSysCode level 1, the next level down gives the second part through
	 * level 2 or "99" when absent, and no chain gives "99-00". "-00" is then added, plus a suffix
	 * from KPI characters 3 to 7, where "00-01" to "00-06" map to "-001" to "-006" and other ids
	 * return null. Example: a SYSNAME code not in the map and KPI "XX-00-03" give "99-00-00-003".
	 */
	private String getPlatLocation(String ciId, String kpiId, Map ovsdCIProp, Map ovsdSysNameMap) {
		if (ovsdCIProp.get(ciId) == null) {
			return null;
		}
		Map attr = (Map) ovsdCIProp.get(ciId);
		String sysCode = "";
		if (attr.get("SYSNAME") != null) {
			sysCode = (String) attr.get("SYSNAME");
		}
		String location = "";
		List nameList = new ArrayList(5);
		loadSysNameDesc(sysCode, ovsdSysNameMap, nameList);
		if (nameList.size() == 0) {
			location = "99-00";
		} else {
			String topLevelName = (String) nameList.get(nameList.size() - 1);
			location = OvsdUtil.getSysCode(topLevelName, 1) + "-";
			if (nameList.size() > 1) {
				String secondLevelName = (String) nameList.get(nameList.size() - 2);
				location = location + OvsdUtil.getSysCode(secondLevelName, 2);
			} else {
				location = location + "99";
			}
		}
		location = location + "-00";
		String tempKpiId = kpiId.substring(3, 8);
		if (tempKpiId.equals("00-01")) {
			location = location + "-001";
		} else if (tempKpiId.equals("00-02")) {
			location = location + "-002";
		} else if (tempKpiId.equals("00-03")) {
			location = location + "-003";
		} else if (tempKpiId.equals("00-04")) {
			location = location + "-004";
		} else if (tempKpiId.equals("00-05")) {
			location = location + "-005";
		} else if (tempKpiId.equals("00-06")) {
			location = location + "-006";
		} else {
			return null;
		}
		return location;
	}

	/**
	 * Raises an event of the given grade and code, with the current time, on the MO found by DN;
	 * if no MO has that DN, only a warning is logged.
	 */
	public void sendAlarm(String dn, int alarmGrade, String code, String msg) {
		MoInfo mo = configManager.findMoByDn(dn);
		if (mo == null) {
			logger.warn("两级网管接口，找不到DN=" + dn);
			return;
		}
		EventInfo event = new EventInfo();
		event.setCode(code);
		event.setGrade(alarmGrade);
		event.setSource("bomc_interface");
		event.setMoId(mo.getDotId());
		event.setTime(System.currentTimeMillis());
		event.setContent(msg);
		alarmManager.alert(event);
	}

	/**
	 * Writes the records as an IDRDoc with IDR elements numbered from 1 and an IDRDoc.End holding
	 * the count, then updates or creates the log entry for docId and sends a notice on PM_DN. A
	 * write failure marks the log STATUS_FAIL and throws BaseException. Per-record log rows
	 * follow, and their failures are only logged.
	 */
	public void createPmXmlFile(List dataList, List configList, String docId, String createTime, String pmFilePath,
			String provinceId, boolean isManual) throws BaseException {
		Document doc = new Document();
		Element rootElement = createRootElement(createTime, docId);
		doc.setRootElement(rootElement);
		int seq = 0;
		HashSet kpiSet = new HashSet();
		HashMap configMap = new HashMap();
		for (int i = 0; i < configList.size(); i++) {
			PerfConfigInfo config = (PerfConfigInfo) configList.get(i);
			// Keyed by KPI id, so duplicate configs collapse and kpiCount counts distinct ids; ids
			// are removed as data arrives, leaving the KPIs that got no record.
			configMap.put(config.getKpiId(), config.getKpiName());
		}
		int kpiCount = configMap.size();
		for (int i = 0; i < dataList.size(); i++) {
			UploadPerfInfo perfInfo = (UploadPerfInfo) dataList.get(i);
			seq++;
			Element idrElement = createPmIdrElement(String.valueOf(seq), provinceId, perfInfo);
			rootElement.addContent(idrElement);
			kpiSet.add(perfInfo.getKpiId());
			if (configMap.containsKey(perfInfo.getKpiId())) {
				configMap.remove(perfInfo.getKpiId());
			}
		}
		Element end = new IdrElement("IDRDoc.End");
		end.setAttribute("count", String.valueOf(seq));
		end.setAttribute("endTime", createTime);
		rootElement.addContent(end);

		if (logger.isDebugEnabled()) {
			logger.debug("开始创建性能文件:" + pmFilePath + File.separator + docId);
		}
		Connection conn = null;
		try {
			// The directory is created if missing before writing, and the writer is closed even
			// when output fails.
			String fileName = pmFilePath + File.separator + docId;
			File file = new File(fileName);
			File dir = new File(pmFilePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			XMLOutputter outputter = new XMLOutputter();
			FileWriter writer = new FileWriter(file);
			try {
				outputter.output(doc, writer);
			} finally {
				writer.close();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("创建性能文件" + pmFilePath + File.separator + docId + "完毕");
			}
			StringBuffer msg = new StringBuffer();
			if (isManual) {
				msg.append("(手动)");
			}
			msg.append("生成性能文件: ").append(docId);
			msg.append(",目录").append(pmFilePath);
			msg.append(".应上传KPI:").append(kpiCount).append("个");
			msg.append(",实际上传KPI:").append(kpiSet.size()).append("个");
			msg.append(",共上传").append(dataList.size()).append("条性能指标");
			if (configMap.size() > 0) {
				msg.append(".未上传KPI:");
				Iterator iter = configMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					msg.append("{").append(entry.getKey()).append(":").append(entry.getValue()).append("} ");
				}
			}
			try {
				UploadLogInfoV28 log = logMgr.queryLogByKey(docId);
				Timestamp current = new Timestamp(System.currentTimeMillis());
				int status = UploadLogInfoV28.STATUS_END;
				// STATUS_ERR is set when the count of distinct KPI ids in the data differs from
				// the count of distinct configured ids, including when data carries KPIs absent
				// from configList.
				if (kpiCount != kpiSet.size()) {
					status = UploadLogInfoV28.STATUS_ERR;
				}
				if (log != null) {
					log.setCreateMsg(msg.toString());
					log.setCreateStatus(new Integer(status));
					log.setCreateTime(current);
					logMgr.updateLog(log);
				} else {
					log = new UploadLogInfoV28();
					log.setCreateMsg(msg.toString());
					log.setCreateStatus(new Integer(status));
					log.setCreateTime(current);
					log.setFileName(docId);
					// Characters 16 and 17 of docId pick the file type: "00" gives PERFM_M,
					// anything else PERFM_D. A shorter docId throws here, and the catch below logs
					// it as a logging failure.
					if (docId.substring(16, 18).equals("00")) {
						log.setFileType("PERFM_M");
					} else {
						log.setFileType("PERFM_D");
					}
					log.setPlanTime(current);
					log.setCheckTime(Timestamp.valueOf("2099-12-31 23:59:59"));
					logMgr.addLog(log);
				}
			} catch (Exception ex) {
				logger.error("记录日志失败", ex);
			}
			// The notice is sent whether or not the log update succeeded.
			sendAlarm(PM_DN, 1, "create_pm_succ", msg.toString());
		} catch (IOException ioe) {
			try {
				// Expects a log entry to exist for docId; if none is found, the resulting
				// exception is only logged before BaseException is thrown.
				UploadLogInfoV28 log = logMgr.queryLogByKey(docId);
				log.setCreateStatus(new Integer(UploadLogInfoV28.STATUS_FAIL));
				log.setCreateMsg("创建文件失败:" + ioe.getMessage());
				logMgr.updateLog(log);
			} catch (Exception ex) {
				logger.error("记录日志失败", ex);
			}
			throw new BaseException("生成XML文件时发生错误", ioe);
		}
		// Per-record log rows are written only after the file succeeded; errors here leave the
		// file and its status untouched.
		try {
			conn = source.getConnection();
			logMgr.batchInsertPMLog(docId, dataList);
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			BeanUtil.closeResource(conn);
		}
	}

	/**
	 * The root declares the IDR and xsi namespaces and carries schemaLocation, docId, version 1.0,
	 * creationTime and a recorder name.
	 */
	private Element createRootElement(String creationTime, String docId) {
		Element root = new IdrElement("IDRDoc");
		root.addNamespaceDeclaration(IdrElement.idrNs);
		root.addNamespaceDeclaration(IdrElement.xsiNs);
		root.setAttribute("schemaLocation", "http://idr.example/namespaces/IDR InterfaceIDRType.xsd",
				IdrElement.xsiNs);
		root.setAttribute("docId", docId);
		root.setAttribute("version", "1.0");
		root.setAttribute("creationTime", creationTime);
		root.setAttribute("IDRRecorderInfo", "FilterXmlService");
		return root;
	}

	/**
	 * Child order is fixed; IDRCreationTime reuses the record's end time, and times are formatted
	 * as yyyy-MM-dd HH:mm:ss.
	 */
	private synchronized Element createPmIdrElement(String seqNum, String provinceId, UploadPerfInfo perfInfo) {
		Element idr = new IdrElement("IDR");
		idr.setAttribute("type", "idr:PMType", IdrElement.xsiNs);
		idr.addContent(new IdrElement("IDRCreationTime").addContent(dFormat.format(perfInfo.getEndTime())));
		idr.addContent(new IdrElement("seqNum").addContent(seqNum));
		idr.addContent(new IdrElement("ProvinceID").addContent(provinceId));
		idr.addContent(new IdrElement("Location").addContent(perfInfo.getLocation()));
		idr.addContent(new IdrElement("KPIID").addContent(perfInfo.getKpiId()));
		idr.addContent(new IdrElement("KPIName").addContent(perfInfo.getKpiName()));
		idr.addContent(new IdrElement("CIID").addContent(perfInfo.getCiId()));
		idr.addContent(new IdrElement("CIName").addContent(perfInfo.getCiName()));
		idr.addContent(new IdrElement("BeginTime").addContent(dFormat.format(perfInfo.getBeginTime())));
		idr.addContent(new IdrElement("EndTime").addContent(dFormat.format(perfInfo.getEndTime())));
		String value = (perfInfo.getValue() != null) ? nFormat.format(perfInfo.getValue()) : null;
		idr.addContent(new IdrElement("Value").addContent(value));
		idr.addContent(new IdrElement("Desc").addContent(perfInfo.getCmccDesc()));
		return idr;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setPerfManager(PerformanceManager perfManager) {
		this.perfManager = perfManager;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	/**
	 * An empty or null argument keeps the current array.
	 */
	public void setMoStatus(String moStatus) {
		if (StringUtils.isNotEmpty(moStatus)) {
			this.moStatus = moStatus.split(",");
		}
	}

	/**
	 * The four OVSD connection settings are passed to OvsdUtil on each query in getPerfData and
	 * filterTopteaAlarm.
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public void setLogMgr(ILogManager logMgr) {
		this.logMgr = logMgr;
	}

	public String getOvsdOrderCmd() {
		return ovsdOrderCmd;
	}

	public void setOvsdOrderCmd(String ovsdOrderCmd) {
		this.ovsdOrderCmd = ovsdOrderCmd;
	}

	public String getOvsdRptCmd() {
		return ovsdRptCmd;
	}

	public void setOvsdRptCmd(String ovsdRptCmd) {
		this.ovsdRptCmd = ovsdRptCmd;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Accepts only a whole-string match of two upper-case letters, three upper-case letters, three
	 * upper-case letters or digits, and six lower-case letters or digits, joined by hyphens, e.g.
	 * "AB-CDE-F12-a1b2c3". The pattern is compiled on every call, and a null ciId throws from
	 * Pattern.matcher.
	 */
	public static boolean validateCiId(String ciId) {
		Pattern p = Pattern.compile("[A-Z]{2}-[A-Z]{3}-[A-Z0-9]{3}-[a-z0-9]{6}");
		Matcher m = p.matcher(ciId);
		return m.matches();
	}
}
