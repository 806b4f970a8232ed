/*
 * Merges incoming alarm or forecast events into records that already exist, or builds new records
 * from them, and manages the keyword rules used for merging. setMode picks the module, which sets
 * the table names, SQL strings, logger and display name, and init then loads the rule cache.
 * addKeyword and removeKeyword write the rule table and reload the cache. getUnitedAlarms is the
 * main path: for each event, _getExistAlarm queries the database by caseId, exact content or
 * keyword rule, then _uniteAlarm updates the match or _eventToAlarm builds a new record. Later
 * events in the same batch are then merged in memory, and the two row mappers turn database rows
 * into AlarmInfo and UniteKeywordsInfo objects.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmUniteManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.fm.UniteKeywordsInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * 异常合并接口实现.
 */
public class AlarmUniteManagerImpl extends JdbcDaoSupport implements AlarmUniteManager {

    /**
     * 当前模块.
     */
    private int mode;
    /**
     * 模块中文名称.
     */
    private String modeName;
    /**
     * 记录有关告警合并的日志.
     */
    private Log logger;
    /**
     * 异常内容合并时间间隔(毫秒).
     */
    private long intervalTimeInMills;
    /**
     * caseID合并的最长时间范围(毫秒).
     * 
     */
    private long caseIDTimeInMills;
    /**
     * 告警管理.
     */
    private AlarmManager alarmManager;

    /**
     * Oracle是否使用Regexp_like函数.
     */
    private boolean useOralceRegexp;

    /**
     * 事件管理中心.
     */
    private TopicEventCenter eventCenter;

    /**
     * UUID生成.
     */
    private UUIDFactory UUID = UUIDFactory.create();

    /**
     * 业务日志.
     */
    private BusinessLogger bussinessLogger;
    /**
     * 告警基础信息配置管理.
     */
    ConfigManager configManager = (ConfigManager) Context
            .getContext().getAttribute("configManager");

    /**
     * 新增关键字的SQL语句.
     */
    private String INSERT_KEYWORD_SQL;
    /**
     * 删除关键字的SQL语句.
     */
    private String DELTE_KEYWORD_SQL;
    /**
     * 检索全部关键字的SQL语句.
     */
    private String SELECT_KEYWORDS_SQL;

    /**
     * 业务告警合并时，当业务告警等级调整时是否建议合并在一起.<br>
     * 默认为true，即合并.
     */
    private boolean uniteWhenFwdGradeChange = true;

    /**
     * 设置/更新告警合并时间间隔.
     * 
     * @param _timeInMills
     *            合并时间
     */
    public void setIntervalTimeInMills(long _timeInMills) {
        // This window is the look-back period for content and keyword merging: _getExistAlarm only
        // considers stored records whose last occurrence time is at or after now minus this value,
        // and a value of 0 leaves only records with a last occurrence time at or after the present
        // moment.
        intervalTimeInMills = _timeInMills;
    }

    /**
     * 设置/更新CaseID合并时间间隔.
     * 
     * @param _timeInMills
     *            合并时间
     */
    public void setCaseIDTimeInMills(long _timeInMills) {
        // A value of 0 removes the time bound from caseId merging altogether, so _getExistAlarm
        // then matches a stored record with the same caseId whenever it last occurred.
        caseIDTimeInMills = _timeInMills;
    }

    /**
     * 设置事件管理中心.
     * 
     * @param _center
     *            _center
     */
    public void setEventCenter(TopicEventCenter _center) {
        // The event center is stored here but is not read by any method shown in this class.
        eventCenter = _center;
    }

    /**
     * set businessLogger.
     * 
     * @param bussinessLogger
     *            bussinessLogger
     */
    public void setBusinessLogger(BusinessLogger bussinessLogger) {
        // This logger records rule additions and removals under the "fm" module, keyed by the rule
        // id.
        this.bussinessLogger = bussinessLogger;
    }

    /**
     * 获取当前告警合并时间间隔.
     * 
     * @return 告警合并时间
     */
    public long getIntervalTimeInMills() {
        // This returns the window set by setIntervalTimeInMills, in milliseconds.
        return intervalTimeInMills;
    }

    /**
     * 初始化合并关键字缓存数据，此方法应该在监控程序启动时先执行.
     */
    public void init() {
        // Requires setMode to have run first, because refreshCache reads SELECT_KEYWORDS_SQL,
        // which is null until setMode builds it. Until this runs, RULE_CATCHE_LIST is an empty
        // list, so no keyword rule takes part in merging.
        this.refreshCache();
    }

    /**
     * 刷新合并关键字缓存列表.
     */
    private void refreshCache() {
        // The whole table is reloaded and the field is swapped to the new list by reference.
        // Because RULE_CATCHE_LIST is volatile, readers in getUnitedAlarms see either the old list
        // or the new one without taking this lock.
        synchronized (this) {
            // Rules come back ordered by ALARM_KEYWORD, and this order is the order in which
            // validate and _getExistAlarm try them, with the first match winning.
            RULE_CATCHE_LIST = this.getAllKeywords();
        }
    }

    /**
     * 新增合并关键字.
     * 
     * @param info
     *            info
     */
    public void addKeyword(UniteKeywordsInfo info) {
        // The new rule id is built from a fresh UUID string, encoded by StringUtil.encodeBase64,
        // with every '+' changed to '@' and every '/' changed to '$'.
        String id = StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace('+', '@')
                .replace('/', '$');
        // Values and SQL types follow the column order of INSERT_KEYWORD_SQL built in setMode. The
        // regex flag is stored as 1 or 0, and KeywordRowMapper reads it back as true only when
        // REG_EXPR equals 1.
        this.getJdbcTemplate().update(INSERT_KEYWORD_SQL,
                new Object[] { id, info.getKeyword(), info.getMoId(), info.getType(),
                        info.getForChild(), info.getUserId(), info.getModifyTime(),
                        info.isRegExpr() ? 1 : 0 },
                new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                        Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.INTEGER });
        // The cache is reloaded straight after the insert so that the next merge batch uses the
        // new rule.
        refreshCache();

        {
            // reflectionToString writes out every field of info into the business log text.
            bussinessLogger.log("fm", id, new StringBuilder("添加一条").append(modeName)
                    .append("关键字规则，").append(ToStringBuilder.reflectionToString(info))
                    .toString());
        }
    }

    /**
     * 删除合并关键字.
     * 
     * @param id
     *            合并关键字编码
     */
    public void removeKeyword(String id) {
        // DELTE_KEYWORD_SQL has no WHERE clause of its own, so the id condition is appended here.
        // An id that matches no row deletes nothing, but the cache is still reloaded and the
        // removal is still logged.
        StringBuilder sql = new StringBuilder(String.valueOf(DELTE_KEYWORD_SQL)).append(" WHERE ID = ? ");
        this.getJdbcTemplate().update(sql.toString(), new Object[] { id },
                new int[] { Types.VARCHAR });
        // The cache is reloaded so that the deleted rule stops taking part in merging.
        refreshCache();

        {
            bussinessLogger.log("fm", id, new StringBuilder("删除一条").append(modeName)
                    .append("关键字规则，").append(id).toString());
        }
    }

    /*
     * (non-Javadoc)
     * com.ralsarex.toptea.sysmgr.fm.AlarmUniteManager#getRuleByMoId(java.lang.String)
     */
    public List getRuleByMoId(String moId) {
        // The query is read straight from the rule table, not from RULE_CATCHE_LIST, and rows are
        // ordered by modify time.
        StringBuilder sql = new StringBuilder("select *  from ").append(_getUniteKeywordTable())
                .append(" t where mo_id=? order by t.modify_time  ");
        // A null moId returns every rule in the table, with no filter applied.
        if (moId == null) {
            sql = new StringBuilder("select  * from ").append(_getUniteKeywordTable())
                    .append(" t order by t.modify_time  ");

            return this.getJdbcTemplate().query(sql.toString(), new KeywordRowMapper());
        } else {
            return this.getJdbcTemplate().query(sql.toString(), new Object[] { moId },
                    new KeywordRowMapper());
        }
    }

    /*
     * (non-Javadoc)
     * com.ralsarex.toptea.sysmgr.fm.AlarmUniteManager#getRuleByType(java.lang.String)
     */
    public List getRuleByType(String type) {
        // The TYPE column holds a semicolon-separated list of device types.
        StringBuilder sql = new StringBuilder("select * from ").append(_getUniteKeywordTable())
                .append(" t");
        // A null or empty type returns every rule, ordered by modify time.
        if (type != null && type.length() > 0) {
            // Both the stored value and the argument are wrapped in ';', so only whole entries
            // match. For example, a stored value "A;B" with the argument "B" gives ";A;B;" LIKE
            // "%;B;%", which matches, while the argument "AB" does not.
            return this.getJdbcTemplate()
                    .query(sql.append(" where ';'||type||';' like ? order by t.modify_time")
                            .toString(), new Object[] { new StringBuilder("%;").append(type)
                                    .append(";%").toString() }, new KeywordRowMapper());
        } else {
            sql.append(" order by t.modify_time");
            return this.getJdbcTemplate().query(sql.toString(), new KeywordRowMapper());
        }

    }

    /*
     * (non-Javadoc)
     * com.ralsarex.toptea.sysmgr.fm.AlarmUniteManager#getRuleByKeyword(java.lang.String)
     */
    public List getRuleByKeyword(String keyword) {
        // Keyword lookup is a database substring search: the argument is wrapped in '%' on both
        // sides and compared with LIKE against ALARM_KEYWORD.
        StringBuilder sql = new StringBuilder("select * from ").append(_getUniteKeywordTable())
                .append("  where alarm_keyword like ? order by modify_time ");
        List tempList;
        // A null or empty keyword returns every rule, ordered by modify time.
        if (keyword == null || "".equals(keyword)) {
            sql = new StringBuilder("select * from ").append(_getUniteKeywordTable()).append(
                    "  order by modify_time ");
            tempList = this.getJdbcTemplate().query(sql.toString(), new KeywordRowMapper());

        } else {
            tempList = this.getJdbcTemplate().query(sql.toString(),
                    new Object[] { new StringBuilder("%").append(keyword).append("%").toString() },
                    new KeywordRowMapper());
        }
        return tempList;
    }

    /*
     * (non-Javadoc)
     * com.ralsarex.toptea.sysmgr.fm.AlarmUniteManager#getPageGridData()
     */
    public List getPageGridData(String requestType) {
        // Builds distinct choice rows for a page grid from the current rule table. Each row is a
        // String[2][1] holding a value and a display label. A null rule list or an unrecognised
        // requestType returns null, while an empty rule list returns an empty list.
        ArrayList result = new ArrayList();
        List rules = getAllKeywords();
        List temp = new ArrayList();
        if (rules == null) {
            return null;
        }
        // Rows are distinct rule mo ids, each labelled by AlarmUtil.getNamingPathFromNodeId. The
        // temp list removes duplicates, and the first rule seen for each id decides where it
        // appears.
        if ("storeMo".equals(requestType)) {
            for (int i = 0; i < rules.size(); i++) {
                UniteKeywordsInfo info = (UniteKeywordsInfo) rules.get(i);
                if (info == null) {
                    continue;
                }
                if (!temp.contains(info.getMoId())) {
                    temp.add(info.getMoId());
                    String[][] r = new String[][] { { info.getMoId() },
                            { AlarmUtil.getNamingPathFromNodeId(info.getMoId(), "red") } };
                    result.add(r);
                }
            }
        } else if ("storeType".equals(requestType)) {
            for (int i = 0; i < rules.size(); i++) {
                UniteKeywordsInfo info = (UniteKeywordsInfo) rules.get(i);
                if (info == null) {
                    continue;
                }
                if (info.getType() == null) {
                    continue;
                }
                if ("".equals(info.getType())) {
                    continue;
                }
                String[] types = info.getType().split(";");
                for (int m = 0; m < types.length; m++) {
                    if (types[m] == null) {
                        continue;
                    }
                    if ("".equals(types[m])) {
                        continue;
                    }
                    if (!temp.contains(types[m])) {
                        temp.add(types[m]);
                        String[][] r = new String[][] { { types[m] },
                                { AlarmUtil.getNamingPathFromType(types[m], "red") } };
                        result.add(r);
                    }
                }
            }
        } else if ("keyword".equals(requestType)) {
            // Rows are distinct keywords, each used as both the value and the label, and a null
            // keyword is skipped.
            for (int i = 0; i < rules.size(); i++) {
                UniteKeywordsInfo info = (UniteKeywordsInfo) rules.get(i);
                if (info == null) {
                    continue;
                }
                if (info.getKeyword() == null) {
                    continue;
                }
                if (!temp.contains(info.getKeyword())) {
                    temp.add(info.getKeyword());
                    String[][] r = new String[][] { { info.getKeyword() },
                            { info.getKeyword() } };
                    result.add(r);
                }
            }
        } else {
            return null;
        }
        return result;
    }

    /*
     * (non-Javadoc) com.ralsarex.toptea.sysmgr.fm.AlarmUniteManager#getKeywordById(java.lang.String)
     */
    public UniteKeywordsInfo getKeywordById(String id) {
        // Returns the first row found for the id, or null when no row exists.
        StringBuilder sql = new StringBuilder("select *  from ").append(_getUniteKeywordTable())
                .append(" t where id=? order by t.alarm_keyword ");
        List tempList = this.getJdbcTemplate().query(sql.toString(), new Object[] { id },
                new KeywordRowMapper());
        if (tempList.isEmpty() || tempList.get(0) == null) {
            return null;
        } else {
            return (UniteKeywordsInfo) tempList.get(0);
        }

    }

    /**
     * 检索所有关键字.
     * 
     * @return 相似关键字列表
     */
    public List<UniteKeywordsInfo> getAllKeywords() {
        // Always queries the database. RULE_CATCHE_LIST only changes when refreshCache stores this
        // result.
        return this.getJdbcTemplate().query(SELECT_KEYWORDS_SQL, new KeywordRowMapper());
    }

    /**
     * 根据关键字规则判定当前告警是否需要合并.
     * 
     * @param content
     *            告警内容
     * @param eventInfo
     *            事件
     * @param keywords
     *            关键字库
     * @return 关键字
     */
    private UniteKeywordsInfo validate(String content, EventInfo eventInfo,
            List<UniteKeywordsInfo> keywords) {
        // Rules are tried in list order and the first match wins. When content is null, every rule
        // is skipped and the method returns null.
        Iterator<UniteKeywordsInfo> iter = keywords.iterator();
        while (iter.hasNext()) {
            UniteKeywordsInfo info = iter.next();
            // 判断告警内容是否匹配成功(如果能相等则直接合并，否则继续进行关键字的匹配)
            if (content != null) {
                // When content equals the event's content, the first rule in the list is returned
                // without checking it. An empty list still returns null in this case.
                if (content.equals(eventInfo.getContent())) {
                    return info;
                } else {
                    // 内容不完全匹配时，判断当前的规则与告警内容，该规则是否匹配（对象、设备类型、关键字都要满足）
                    String keyword = info.getKeyword();
                    // For a rule to match, all three checks must pass: object, device type and
                    // keyword. The checks use the event's mo id and content, not the content
                    // argument.
                    if (this.validateMo(info, eventInfo.getMoId())
                            && this.validateMetaTypes(info.getType(), eventInfo.getMoId())
                            && this.validateKeywords(keyword, eventInfo.getContent(), info.isRegExpr())) {
                        return info;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 判断关键字是否在告警内容中，区分大小写.
     * 
     * @param keywords
     *            关键字
     * @param alarmContent
     *            告警内容
     * @param isRegExpr
     *            关键字是否为正则表达式
     * @return 是否包含
     */
    private boolean validateKeywords(String keywords, String alarmContent, boolean isRegExpr) {
        // An empty keyword matches any content, so such a rule merges on object and device type
        // alone.
        if (keywords == null || "".equals(keywords)) {
            return true;
        }
        // With a non-empty keyword, empty or null content never matches.
        if (alarmContent == null || "".equals(alarmContent)) {
            return false;
        }

        // Plain keywords are a case-sensitive substring test. For example, "Timeout" does not
        // match "timeout error", but "timeout" does.
        if (!isRegExpr) {
            if (alarmContent.indexOf(keywords) > -1) {
                return true;
            } else {
                return false;
            }
        } else {
            // The pattern is compiled on every call and needs to match only part of the content
            // (find, not matches). A malformed pattern matches nothing.
            Pattern pattern;
            try {
                pattern = Pattern.compile(keywords);
            } catch (PatternSyntaxException e) {
                logger.warn("Invalid regular expression keyword: " + keywords, e);
                return false;
            }
            Matcher matcher = pattern.matcher(alarmContent);
            return matcher.find();
        }
    }

    /**
     * 规则对象与现有对象的匹配规则.<br>
     * 规则与对象存在上下、父子或同一对象的关系，则认为匹配成功
     * 
     * @param info
     *            告警合并关键字
     * @param alarmMoId
     *            告警对象Id
     * @return <code>boolean</code> true表匹配成功，false表匹配失败
     */
    private boolean validateMo(UniteKeywordsInfo info, String alarmMoId) {
        // 如果规则是针对子对象，则要判断的就是告警对象的路径是否是该规则对象的子路径，相同也可以
        if (info.getForChild() == 0) {
            // 设备对象的路径
            MoInfo alarmMo = configManager.findMoById(alarmMoId);
            // An alarm object that configManager cannot find never matches a rule that applies to
            // children.
            if (alarmMo == null) {
                return false;
            }
            // Both paths are dot-separated. Whether a rule applies to a subtree is decided by
            // comparing path prefixes.
            String alarmPath = alarmMo.getDotPath();
            // 合并规则中的父路径
            String rulePath = AlarmUtil.getDotPathFromNodeId(info.getMoId());
            // A rule whose mo id gives no dot path matches nothing.
            if (rulePath == null) {
                return false;
            }
            // A rule path of "-1" matches every object.
            if ("-1".equals(rulePath)) {
                return true;
            }
            // The "." suffix keeps sibling ids apart. For example, rule path "1.2" matches alarm
            // paths "1.2" and "1.2.5" but not "1.25".
            if (alarmPath.startsWith(rulePath + ".") || alarmPath.equals(rulePath)) {
                return true;
            }

        } else { // 规则是针对对象自身，要求告警针对的对象与该规则所针对的对象相同
            // When FOR_CHILD is not 0, the rule applies only to its own object, so the ids must be
            // equal.
            if (info.getMoId().equals(alarmMoId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 规则匹配的设备类型与告警针对设备类型的匹配.<br>
     * 类型相同或告警对象类型为规则类型的扩展类型，则认为匹配成功
     * 
     * @param ruleMetaTypes
     *            规则匹配的设备类型
     * @param alarmMoId
     *            告警对象ID
     * @return <code>boolean</code> true表匹配成功，false表匹配失败
     */
    private boolean validateMetaTypes(String ruleMetaTypes, String alarmMoId) {
        // An empty but non-null type string is not treated this way: it splits into one empty
        // entry.
        if (ruleMetaTypes == null) { // 规则匹配的设备类型为NULL，则表示全部设备类型
            return true;
        }
        // A null alarm mo id fails every rule that names device types.
        if (alarmMoId != null) {
            String[] types = ruleMetaTypes.split(";");
            // The alarm object's metadata type is resolved once and compared with each type listed
            // in the rule.
            MoInfo alarmMoInfo = configManager.findMoById(alarmMoId);
            MetadataInfo moType = alarmMoInfo.getType();
            // The types are checked in order, and any single match is enough, so "A;B" accepts an
            // object of type B.
            for (int i = 0; i < types.length; i++) {
                MetadataInfo ruleType = configManager.findMetadataByType(types[i]);
                // An object with no metadata type fails at once, whatever types follow in the
                // rule.
                if (moType == null) {
                    return false;
                } else {
                    // A rule type that configManager cannot resolve is skipped, and the loop moves
                    // on to the next one.
                    if ((ruleType != null) && (isSameType(moType, ruleType) || isExtendType(moType, ruleType))) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * 判断mo对象的类型是否是规则匹配的设备类型的扩展类型
     * 
     * @param moType
     *            mo对象的类型
     * @param gradeMapType
     *            规则里匹配的设备类型
     * @return <code>boolean</code> true表扩展类型，false表非扩展类型
     */
    private boolean isExtendType(MetadataInfo moType, MetadataInfo gradeMapType) {
        // 对象类型以规则类型开头，且其后紧跟.，则该规则匹配的类型是告警产生对象类型的父类型，规则成立
        if (moType.getType().length() > gradeMapType.getType().length()
                && moType.getType().startsWith(gradeMapType.getType())
                && moType.getType().charAt(gradeMapType.getType().length()) == '.') {
            // For example, object type "host.linux" extends rule type "host", while "hostx" does
            // not because the character after the prefix is 'x'. The length check keeps charAt
            // within range.
            return true;
        }

        return false;
    }

    /**
     * 判断两个类型是否相同.
     * 
     * @param moType
     *            mo对象的类型
     * @param gradeMapType
     *            规则匹配的设备类型
     * @return <code>boolean</code> true表类型相同，false表类型不相同
     */
    private boolean isSameType(MetadataInfo moType, MetadataInfo gradeMapType) {
        // 两个类型完全相同，则规则匹配成功
        if (moType.getType().equals(gradeMapType.getType())) {
            // Type names are compared exactly, case-sensitively, with String.equals.
            return true;
        }
        return false;
    }

    /**
     * Holds the stored record that was found, the merge code (10 caseId, 11 content, 12 keyword
     * rule) and the rule id string ("caseId", "content" or the keyword rule's id), which together
     * feed _uniteAlarm and the merge trace.
     */
    private class ExistAlarm {
        private AlarmInfo alarmInfo;
        private int operation;
        private String ruleId;

        private ExistAlarm(AlarmInfo alarmInfo, int operation, String ruleId) {
            this.alarmInfo = alarmInfo;
            this.operation = operation;
            this.ruleId = ruleId;
        }

        public AlarmInfo getAlarmInfo() {
            return alarmInfo;
        }

        public int getOperation() {
            return operation;
        }

        public String getRuleId() {
            return ruleId;
        }
    }

    /*
     * 注意：参数caseId不为空时，根据source、code、moId和caseId进行比较，caseIDTimeInMills不为0时比较时间为：当前时间-caseID合并时间范围；
     * caseId为空，根据source、code、moId和异常内容进行比较，并且比较时间为：当前时间-告警合并时间间隔，内容不匹配时再按关键字规则比较。
     */
    /**
     * 判断系统中是否已经存在需要合并的异常.
     * 
     * @param type
     *            0表待恢复告警，1表忽略告警
     * @param moId
     *            对象ID
     * @param source
     *            告警来源
     * @param code
     *            告警编码
     * @param caseId
     *            事件关联ID
     * @param content
     *            事件内容
     * @param ignoreType
     *            忽略告警类型
     * @param ignoreRule
     *            忽略告警规则
     * @param keywords
     *            合并关键字规则数组
     * @return 判定存在的告警
     */
    private ExistAlarm _getExistAlarm(int type, String moId, String source, String code,
            String caseId, String content, // 合并的基本条件
            int ignoreType, String ignoreRule, // 忽略告警的基本类型合并条件
            List<UniteKeywordsInfo> keywords) {
        // 1) 构造查询SQL
        String sql = null;
        // The order of entries in this list must match the placeholder order in _getBaseQuerySQL:
        // moId, source, code, then ignoreType and ignoreRule for type 1, followed by the values
        // each branch appends.
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(moId);
        parameters.add(source);
        parameters.add(code);
        /* 忽略告警时附加信息 */
        if (type == 1) {
            parameters.add(ignoreType);
            parameters.add(ignoreRule);
        }
        // A non-empty caseId decides the path alone. When no record matches on caseId, content and
        // keyword rules are not tried.
        if (caseId != null && caseId.length() != 0) {
            // caseId不为空时根据caseId判断是否需要合并
            sql = _getQuerySQLWithCaseId(type);
            parameters.add(caseId);
            // When caseIDTimeInMills is 0, the SQL has neither a time bound nor an ORDER BY, only
            // the ROWNUM limit.
            if (caseIDTimeInMills != 0) {
                sql += " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
                // For example, with a one-hour window and the current time 12:00, only records
                // last seen at or after 11:00 qualify.
                Timestamp time = new Timestamp(System.currentTimeMillis() - caseIDTimeInMills);
                parameters.add(time);
            }
            // 执行查询
            long caseIdStart = System.currentTimeMillis();
            List alarms = this.getJdbcTemplate().query(sql,
                    parameters.toArray(new Object[parameters.size()]), new AlarmRowMapper(type));
            if (logger.isTraceEnabled()) {
                logger.trace("[Duration_Unite_CaseId] : " + (System.currentTimeMillis() - caseIdStart));
            }
            // ROWNUM < 2 limits the query to at most one row, and that row becomes the match with
            // code 10.
            if (alarms != null && alarms.size() > 0) {
                return new ExistAlarm((AlarmInfo) alarms.get(0), 10, "caseId");
            }
        } else {
            // The content must equal ALARM_CONTENT exactly in the SQL comparison.
            sql = _getQuerySQLWithContent(type);
            parameters.add(content);
            // 根据异常内容判断是否需要合并
            sql += " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
            // For example, an interval of 600000 ms at 12:00:00 accepts records last seen at or
            // after 11:50:00.
            Timestamp time = new Timestamp(System.currentTimeMillis() - intervalTimeInMills);
            parameters.add(time);
            long contentStart = System.currentTimeMillis();
            List alarms = this.getJdbcTemplate().query(sql,
                    parameters.toArray(new Object[parameters.size()]), new AlarmRowMapper(type));
            if (logger.isTraceEnabled()) {
                logger.trace("[Duration_Unite_Content] : " + (System.currentTimeMillis() - contentStart));
            }
            if (alarms.size() > 0) {
                return new ExistAlarm((AlarmInfo) alarms.get(0), 11, "content");
            }
            // 2）判断基本相似、内容不匹配的异常是否可以按关键字规则合并
            // 每条规则查询前清除额外的参数，只保留固定参数
            if (keywords != null) {
                // The fixed part is 3 values, or 5 for ignore alarms. Trimming back to it drops
                // the content and time from the content query, and the keyword and time left by
                // the previous rule. For example, a type 0 list of [moId, source, code, content,
                // time] is cut back to its first three values.
                int parametersFixedSize = type == 1 ? 5 : 3;
                for (int i = 0; i < keywords.size(); i++) {
                    for (int j = parameters.size(); j > parametersFixedSize; j--) {
                        parameters.remove(j - 1);
                    }
                    UniteKeywordsInfo info = keywords.get(i);
                    String keyword = info.getKeyword();
                    // 规则与告警信息符合性验证
                    if (this.validateMo(info, moId)
                            && this.validateMetaTypes(info.getType(), moId)
                            && this.validateKeywords(keyword, content, info.isRegExpr())) {

                        // The three SQL forms are LIKE on ALARM_CONTENT, Oracle REGEXP_LIKE, or
                        // only the base query for a regex rule when useOralceRegexp is false.
                        sql = _getQuerySQLWithKeywords(type, info);
                        // Only the LIKE and REGEXP_LIKE forms contain ALARM_CONTENT. The base
                        // query has no content placeholder, so no keyword value is bound for it.
                        if (sql.indexOf("ALARM_CONTENT") != -1) {
                            parameters.add(info.getKeyword()); // 多一个?
                        }

                        // The same interval window as in content matching applies to every rule.
                        sql += " and ALARM_LASTOCCURTIME >= ? order by ALARM_LASTOCCURTIME desc";
                        time = new Timestamp(System.currentTimeMillis() - intervalTimeInMills);
                        parameters.add(time);
                        long keywordStart = System.currentTimeMillis();
                        alarms = this.getJdbcTemplate().query(sql, parameters.toArray(new Object[parameters.size()]),
                                new AlarmRowMapper(type));
                        if (logger.isTraceEnabled()) {
                            logger.trace("[Duration_Unite_Keyword] : " + (System.currentTimeMillis() - keywordStart));
                        }

                        // A rule with no candidate records moves on to the next rule.
                        if (alarms == null || alarms.size() == 0) {
                            continue;
                        }

                        // 判断告警记录中内容与和该关键字规则是否都匹配上，如果都匹配，则可以直接合并并跳出循环
                        for (int index = 0; index < alarms.size(); index++) {
                            // Candidates are checked again in Java against the same rule. This is
                            // what filters the regex rules when useOralceRegexp is false, where
                            // every record within the window comes back, newest first.
                            AlarmInfo alarmInfo = (AlarmInfo) alarms.get(index);
                            if (this.validateKeywords(keyword, alarmInfo.getContent(), info.isRegExpr())) {
                                // The first candidate that passes is used, with code 12 and the
                                // rule's own id.
                                return new ExistAlarm(alarmInfo, 12, info.getId());
                            }
                        }
                    }
                }
            }
        }

        // Returned when caseId, content and every keyword rule all fail to find a stored record.
        return null;
    }

    /**
     * 合并告警.
     * 
     * @param events
     *            events
     * @return 合并的告警列表
     */
    public Map<AlarmInfo, List<AlarmInfo>> getUnitedAlarms(EventInfo[] events) {
        // Each event in the array either updates a stored record or becomes a new one. The
        // returned map goes from that record to the copy records of every event merged into it.
        // Events cleared by grade map to null, and a clear of all alarms on an object adds nothing
        // to the map.
        try {
            // 标记该异常是否已合并到告警中
            int[] checkedTags = new int[events.length];

            // A record merged from several events appears once, and its list holds one copy per
            // event.
            Map<AlarmInfo, List<AlarmInfo>> alarmInfoMap = new HashMap<AlarmInfo, List<AlarmInfo>>();
            // This variable is reused for each outer event, and the inner loop then merges into
            // the record it holds at that point.
            AlarmInfo alarmInfo = null;
            for (int i = 0; i < events.length; i++) {
                EventInfo event = events[i];
                if (event == null) {
                    continue;
                }
                // 已合并的为1
                if (checkedTags[i] > 0) {
                    continue;
                }
                String caseId = event.getCaseId();
                String moId = event.getMoId();
                String code = event.getCode();
                String source = event.getSource();
                String content = event.getContent();
                int grade = event.getGrade();
                // -2表示清除异常等级，-1表示刷新异常，不做后续处理了
                if (grade == -1) {
                    continue;
                }
                
                // 检查设备是否存在，如果不存在，直接进入下一次循环执行
                MoInfo moInfo = this.configManager.findMoById(moId);
                // An event whose object is missing from configManager is dropped here, so later
                // calls to _eventToAlarm for it do not see a missing object.
                if( moInfo == null ) {
                    continue;
                }
                
                // 1）清除该设备上的所有告警
                if (grade == AlarmManager.GRADE_CLEAR_BY_MO) {
                    // All alarms on the object, excluding forwarded alarms, are discharged through
                    // alarmManager under the user "system". A failure is only logged, and nothing
                    // is added to the map in either case.
                    logger.debug("清除对象下所有告警，对象ID：" + moId);
                    try {
                        AlarmFilterInfo filter = new AlarmFilterInfo();
                        filter.setMoIds(new String[] { moId });
                        filter.setIsIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);
                        this.alarmManager.dischargeAlarm(filter, "system", "系统主动清除对象下所有" + modeName);
                    } catch (Exception e) {
                        logger.error("清除对象下所有告警失败:" + e.getMessage(), e);
                    }

                    continue;
                }

                // 2）等级为-2，表示尝试清除指定的异常
                if (grade == AlarmManager.GRADE_CLEARED) {
                    // 根据moId、source、code、caseId及content寻找需要清除的告警
                    ExistAlarm exist = _getExistAlarm(event.getType(), moId, source, code, caseId,
                            content, // 合并的基本条件
                            event.getIgnoreType(), event.getIgnoreRule(), // 用于忽略告警的合并条件
                            null // 忽略合并关键字
                    );

                    // Keyword rules are skipped for clearing, so only a stored record with the
                    // same caseId, or with exact content within the interval, can be cleared.
                    if (exist == null) {
                        logger.warn("清除" + modeName + "失败, moId=" + moId + ", source=" + source
                                + ", code=" + code + ", content=" + content + ", caseId=" + caseId);
                    } else {
                        // The cleared record maps to null rather than a list, which sets it apart
                        // from merged records.
                        alarmInfo = exist.getAlarmInfo();
                        // 将告警状态置为1
                        alarmInfo.setState(1);
                        alarmInfo.setProcessDuration(new ProcessDuration(event.getProcessTime(), null));
                        alarmInfoMap.put(alarmInfo, null);
                    }

                    continue;
                }

                // This list holds copy records, built with alarm type 2, for every event merged
                // into this record, starting with the current event.
                List<AlarmInfo> uniteAlarms = new ArrayList<AlarmInfo>();

                // 根据caseId、moId、source、code、content、各过滤条件及合并关键字，判定系统中已经存在的需要合并的异常
                ExistAlarm exist = _getExistAlarm(event.getType(), moId, source, code, caseId, content, // 合并的基本条件
                        event.getIgnoreType(), event.getIgnoreRule(), // 忽略告警的基本类型合并条件
                        RULE_CATCHE_LIST// 关键字规则集
                        );
                
                // 2) 判定是否需要合并
                boolean doUnite = false;
                // For example, with uniteWhenFwdGradeChange false, a stored record with work id
                // "W1" at grade 3 takes a grade 3 event but not a grade 4 event, which becomes a
                // new record instead. Records with no work id are always merged.
                if( exist != null ) {
                    alarmInfo = exist.getAlarmInfo();
                    if(uniteWhenFwdGradeChange == true){
                        doUnite=true;
                    }else{
                        if(alarmInfo.getWorkId()==null||alarmInfo.getWorkId().length()<=0){
                            doUnite=true;
                        }else{
                            if(grade == alarmInfo.getCurrentGrade()){
                                doUnite=true;
                            }else{
                                doUnite=false;
                            }
                        }
                    }
                }
                // The copy of the record is saved before _uniteAlarm changes it, so the values
                // from before the merge stay available.
                if (doUnite) {
                    alarmInfo = exist.getAlarmInfo();
                    // 保存合并前复制的告警基本信息
                    alarmInfo.setMainAlarmInfo(AlarmInfo.copy(alarmInfo));
                    // 执行合并操作
                    _uniteAlarm(alarmInfo, event, exist.getOperation(), exist.getRuleId());
                } else {
                    // 3) 直接根据事件生成新的异常告警记录
                    alarmInfo = _eventToAlarm(event, event.getType());
                    if (alarmInfo == null) {
                        continue;
                    }
                    // 增加踪迹列表
                    alarmInfo.addTrackList(event.getTrackList());
                }
                // 增加到需要合并的列表中
                uniteAlarms.add(_eventToAlarm(event, 2));

                // 3) 判断该事件是否匹配剩余的、没有被合并过(checkedTags[j]==0)的异常，如果匹配则把异常内容也合并进来
                for (int j = i + 1; j < events.length; j++) {
                    // Only later events that have not been merged yet, are not clear or refresh
                    // grades (-1, -2, -3), and share moId, source and code with the current event
                    // are considered.
                    EventInfo loopEvent = events[j];
                    // 比较moId，source,code三个条件是否相同
                    // 处理清除告警不应和其它事件做合并处理
                    if (loopEvent == null || checkedTags[j] > 0 || loopEvent.getGrade() == -2
                            || loopEvent.getGrade() == -1 || loopEvent.getGrade() == -3
                            || !loopEvent.getMoId().equals(moId) || !loopEvent.getSource().equals(source)
                            || !loopEvent.getCode().equals(code)) {
                        continue;
                    }

                    // The value -1 means no merge. The codes match those used by _getExistAlarm,
                    // so the trace records the same reasons.
                    int operation = -1;
                    String ruleId = null;
                    // 优先根据caseId合并，其次根据内容合并
                    if (null != caseId && !("").equals(caseId) && caseId.equals(loopEvent.getCaseId())) {
                        operation = 10;
                        ruleId = "caseId";
                    } else if (content.equals(loopEvent.getContent())) {
                        operation = 11;
                        ruleId = "content";
                    } else {
                        // 最后判断合并关键字规则是否匹配
                        UniteKeywordsInfo keywordsInfo = this.validate(content, loopEvent, RULE_CATCHE_LIST);
                        // A keyword rule is checked against the later event's own mo id, type and
                        // content, using the cached rule list.
                        if (keywordsInfo != null) {
                            operation = 12;
                            ruleId = keywordsInfo.getId();
                        }
                    }

                    // 执行合并拷贝操作
                    if (operation != -1) {
                        // 执行合并操作
                        _uniteAlarm(alarmInfo, loopEvent, operation, ruleId);
                        // 增加到需要合并的列表中
                        AlarmInfo loopAlarm = _eventToAlarm(loopEvent, 2);
                        // A copy that cannot be built, because its object is missing, is left out
                        // of the list, but the event is still counted as merged.
                        if (loopAlarm != null) {
                            uniteAlarms.add(loopAlarm);
                        }
                        // Marking the event stops the outer loop from processing it again as a
                        // separate record.
                        checkedTags[j] = 1;
                    }
                }
                // The map is keyed by the record object, so if two outer events both match the
                // same stored row, they give two separate entries.
                alarmInfoMap.put(alarmInfo, uniteAlarms);

            }
            return alarmInfoMap;
        } catch (Exception e) {
            // Any exception in the batch discards all results and returns null. A malformed
            // regular expression in a rule matches nothing and does not end up here.
            logger.error("告警合并失败：" + e.getMessage(), e);
            
            return null;
        }
    }

    /**
     * 合并拷贝告警.
     * 
     * @param alarmInfo
     *            待合并告警
     * @param eventInfo
     *            合并事件
     * @param operation
     *            合并类型，包括：10-CaseId；11-内容；12-关键字规则
     * @param ruleId
     *            关键字规则ID
     */
    private void _uniteAlarm(AlarmInfo alarmInfo, EventInfo eventInfo, // 合并的基本条件
                             int operation, String ruleId) {
        // 记录告警的原等级
        int oldGrade = alarmInfo.getCurrentGrade();
        // The count grows by one for each merged event, whether or not the event is newer.
        alarmInfo.setCount(alarmInfo.getCount() + 1);
        // 更新时间
        if (eventInfo.getTime() < alarmInfo.getFirstOccurTime()) {
            // The first occurrence time only moves earlier. For example, a stored 10:05 with an
            // event at 10:00 becomes 10:00.
            alarmInfo.setFirstOccurTime(eventInfo.getTime());
        }
        // 更新时间，并以最新事件更新等级、告警内容、创建人等信息
        if (eventInfo.getTime() > alarmInfo.getLastOccurTime()) {
            // Only an event strictly newer than the last occurrence replaces the grade, content,
            // creator, extra info and process duration. An event with the same time only adds to
            // the count and the tracks.
            alarmInfo.setLastOccurTime(eventInfo.getTime());
            alarmInfo.setCurrentGrade(eventInfo.getGrade());
            alarmInfo.setOriginalGrade(eventInfo.getGrade());
            // 告警内容
            String content = eventInfo.getContent();
            // Content is cut to 2000 characters. For example, a 2500-character message keeps its
            // first 2000 characters.
            if (content.length() > 2000) {
                alarmInfo.setContent(content.substring(0, 2000));
            } else {
                alarmInfo.setContent(content);
            }
            alarmInfo.setCreatorId(eventInfo.getCreatorId());
            alarmInfo.setCreatorType(eventInfo.getCreatorType());

            // 额外参数
            alarmInfo.setAdditionalInfo(eventInfo.getAdditionalInfo());
            
            //处理时长
            alarmInfo.setProcessDuration(new ProcessDuration(eventInfo.getProcessTime(), null));
        }
        // 增加一个拷贝告警来源
        if ((alarmInfo.getMainType() & 8) != 8) {
            // The flags are ORed into the existing value, so a main type of 0 becomes 9 and 16
            // becomes 25, and bits that are already set stay unchanged.
            alarmInfo.setMainType(alarmInfo.getMainType() | 8);
        }
        // 增加告警本身来源
        if ((alarmInfo.getMainType() & 1) != 1) {
            alarmInfo.setMainType(alarmInfo.getMainType() | 1);
        }

        // 增加流转踪迹列表
        alarmInfo.addTrackList(eventInfo.getTrackList());
        // 增加合并步骤踪迹
        _addAlarmUniteTrace(alarmInfo, oldGrade, operation, ruleId, eventInfo.getAlarmId());
    }

    /**
     * 根据事件生成新的告警.
     * 
     * @param eventInfo
     *            事件
     * @param alarmType
     *            告警类型，2表示复制告警
     * @return alarmInfo 关键告警信息
     */
    private AlarmInfo _eventToAlarm(EventInfo eventInfo, int alarmType) {
        // The new record is built field by field from the event. Copies (alarmType 2) keep the
        // event's alarm id, while other records are left without an id here.
        AlarmInfo alarmInfo = new AlarmInfo();
        // 复制告警，需要复制ID
        if (alarmType == 2) {
            alarmInfo.setId(eventInfo.getAlarmId());
        }
        alarmInfo.setType(eventInfo.getType());
        // 忽略告警的其它信息
        if (eventInfo.getType() == 1) {
            alarmInfo.setIgnoreType(eventInfo.getIgnoreType());
            alarmInfo.setIgnoreRule(eventInfo.getIgnoreRule());
        }
        alarmInfo.setCode(eventInfo.getCode());
        alarmInfo.setSource(eventInfo.getSource());
        alarmInfo.setMoId(eventInfo.getMoId());

        // A missing object returns null after the type, code, source and mo id have already been
        // set on the discarded record.
        MoInfo moInfo = this.configManager.findMoById(eventInfo.getMoId());
        if (moInfo == null) {
            return null;
        }
        alarmInfo.setPath(moInfo.getDotPath());
        // 告警内容
        String content = eventInfo.getContent();
        // The same 2000-character cut as in _uniteAlarm applies here.
        if (content.length() > 2000) {
            alarmInfo.setContent(content.substring(0, 2000));
        } else {
            alarmInfo.setContent(content);
        }

        // 首次创建时间
        alarmInfo.setFirstOccurTime(eventInfo.getTime());
        // 创建时间，最后更新时间
        alarmInfo.setLastOccurTime(eventInfo.getTime());
        // 告警计数，默认为1
        alarmInfo.setCount(1);
        // 告警等级为事件等级
        alarmInfo.setOriginalGrade(eventInfo.getGrade());
        alarmInfo.setCurrentGrade(eventInfo.getGrade());
        // 告警针对业务对象Id
        alarmInfo.setCaseId(eventInfo.getCaseId());
        // 告警创建人Id
        alarmInfo.setCreatorId(eventInfo.getCreatorId());
        // 告警创建人类型
        alarmInfo.setCreatorType(eventInfo.getCreatorType());
        // 额外参数
        alarmInfo.setAdditionalInfo(eventInfo.getAdditionalInfo());
        // 告警来源分类
        if (alarmType == 2) {
            // Main type 16 marks a copy record. Otherwise the value depends on the creator type:
            // 33 for creator type 3, and 0 for any other.
            alarmInfo.setMainType(16);
        } else if (eventInfo.getCreatorType() == 3) {
            // 创建人类型为3的告警
            alarmInfo.setMainType(33);
        } else {
            // 其它生成的告警分类默认为0
            alarmInfo.setMainType(0);
        }
        
        //处理时长
        alarmInfo.setProcessDuration(new ProcessDuration(eventInfo.getProcessTime(), null));
        return alarmInfo;
    }

    /**
     * 告警合并踪迹，仅支持踪迹内容存储，不包括流转类型（待处理、处理）、处理的结果等信息.
     * 
     * @param detailId
     *            告警内容ID
     * @param alarmInfo
     *            告警信息
     * @param oldGrade
     *            原先等级
     * @param opration
     *            合并操作
     * @param ruleId
     *            规则ID
     */
    private void _addAlarmUniteTrace(AlarmInfo alarmInfo, int oldGrade, int opration, String ruleId,
            String detailId) {
        // The trace links the merged record's id with the merged event's alarm id and records the
        // grade before and after the merge, taken after _uniteAlarm has applied the event.
        AlarmTrackInfo trackInfo = new AlarmTrackInfo();
        trackInfo.setAlarmId(alarmInfo.getId());
        trackInfo.setDetailId(detailId);
        // 记录等级调整，表示合并引起的
        trackInfo.setAttribute(0);
        // The old and new grades are the same when the event was not newer than the record.
        trackInfo.setOldValue(String.valueOf(oldGrade));
        trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
        trackInfo.setRecordTime(new Date());
        trackInfo.setRuleId(ruleId);
        trackInfo.setOperation(opration);

        // Any operation code other than 10, 11 or 12 leaves the remark unset.
        if (opration == 10) {
            trackInfo.setRemark(new StringBuilder(String.valueOf(modeName)).append("CASEID【").append(
                    alarmInfo.getCaseId()).append("】相同合并。").toString());
        } else if (opration == 11) {
            trackInfo.setRemark(new StringBuilder(String.valueOf(modeName)).append("内容匹配合并。").toString());
        } else if (opration == 12) {
            trackInfo.setRemark(new StringBuilder(String.valueOf(modeName)).append("关键字规则合并。").toString());
        }
        alarmInfo.addTrack(trackInfo);
    }

    /**
     * 分析从数据库中检索到的记录，形成AlarmInfo对象.
     */
    public class AlarmRowMapper implements RowMapper {
        // 0：待恢复告警，1：忽略告警
        private int type = 0;

        /**
         * The type chooses the extra columns read: 0 reads the acknowledgement and work columns, 1
         * reads the ignore columns, and any other value reads neither.
         */
        public AlarmRowMapper(int type) {
            this.type = type;
        }

        /**
         * 从数据库中得到的记录映射到Alarm对象.
         * 
         * @param rs
         *            rs
         * @param rowNum
         *            rowNum
         * @return 告警对象
         * @throws SQLException
         *             SQLException
         */
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            String alarmId = rs.getString("ALARM_ID");
            String moId = rs.getString("MO_ID");
            String source = rs.getString("SOURCE");
            String code = rs.getString("ALARM_CODE");
            String content = rs.getString("ALARM_CONTENT");
            int currentGrade = rs.getInt("ALARM_CURRENTGRADE");
            int orginalGrade = rs.getInt("ALARM_ORIGINALGRADE");
            Timestamp firstOccurTime = rs.getTimestamp("ALARM_FIRSTOCCURTIME");
            Timestamp lastOccurTime = rs.getTimestamp("ALARM_LASTOCCURTIME");
            int count = rs.getInt("ALARM_COUNT");
            int state = rs.getInt("ALARM_STATE");
            String dischargeUser = rs.getString("ALARM_DISCHARGEUSER");
            Timestamp dischargeTime = rs.getTimestamp("ALARM_DISCHARGETIME");
            String workId = rs.getString("WORK_ID");
            String ownerId = rs.getString("OWNER_ID");
            int main = rs.getInt("MAIN");
            String method = rs.getString("METHOD");
            String caseId = rs.getString("CASE_ID");
            String creatorId = rs.getString("CREATOR_ID");
            int creatorType = rs.getInt("CREATOR_TYPE");
            String additionalInfo = rs.getString("ADDITIONAL_INFO");

            AlarmInfo alarmInfo = new AlarmInfo();
            // The mode comes from the enclosing manager, so records read in forecast mode are
            // marked as forecasts.
            alarmInfo.setMode(mode);
            alarmInfo.setId(alarmId);
            alarmInfo.setMoId(moId);

            // The path falls back to the raw mo id when configManager no longer knows the object.
            MoInfo info = AlarmUniteManagerImpl.this.configManager.findMoById(moId);
            if (info != null) {
                alarmInfo.setPath(info.getDotPath());
            } else {
                alarmInfo.setPath(moId);
            }

            alarmInfo.setSource(source);
            alarmInfo.setCode(code);
            alarmInfo.setContent(content);
            alarmInfo.setCurrentGrade(currentGrade);
            alarmInfo.setOriginalGrade(orginalGrade);
            // A null timestamp is stored as 0 rather than null, and the discharge time below
            // follows the same rule.
            alarmInfo.setFirstOccurTime(firstOccurTime == null ? 0 : firstOccurTime.getTime());
            alarmInfo.setLastOccurTime(lastOccurTime == null ? 0 : lastOccurTime.getTime());
            alarmInfo.setCount(count);
            alarmInfo.setState(state);
            alarmInfo.setDischargeUser(dischargeUser);
            alarmInfo.setDischargeTime(dischargeTime == null ? 0 : dischargeTime.getTime());
            alarmInfo.setWorkId(workId);
            alarmInfo.setOwnerId(ownerId);
            alarmInfo.setMainType(main);
            alarmInfo.setMethod(method);
            alarmInfo.setCaseId(caseId);
            alarmInfo.setCreatorId(creatorId);
            alarmInfo.setCreatorType(creatorType);
            alarmInfo.setAdditionalInfo(additionalInfo);
            
            // The record type comes from the mapper, not from a column, because the active and
            // ignore tables are read by the same code.
            alarmInfo.setType(this.type);
            

            if (type == 0) {
                Timestamp ts = rs.getTimestamp("ACK_TIME");
                alarmInfo.setAckTime(ts == null ? 0 : ts.getTime());
                alarmInfo.setAckPerson(rs.getString("ACK_PERSON"));
                alarmInfo.setAckStatus(rs.getInt("ACK_STATUS"));
                alarmInfo.setAckComment(rs.getString("ACK_COMMENT"));
                alarmInfo.setCategory(rs.getInt("CATEGORY"));
                alarmInfo.setWorkStatus(rs.getString("WORK_STATUS"));
            } else if (type == 1) {
                alarmInfo.setIgnoreType(rs.getInt("IGNORE_TYPE"));
                alarmInfo.setIgnoreRule(rs.getString("IGNORE_RULE"));
            }

            // Both receive-time columns are read for every type, so each queried table must have
            // them.
            Timestamp ts = rs.getTimestamp("ALARM_RECEIVETIME");
            alarmInfo.setReceiveTime(ts == null ? 0 : ts.getTime());
            ts = rs.getTimestamp("ALARM_FIRST_RECEIVETIME");
            alarmInfo.setFirstReceiveTime(ts == null ? 0 : ts.getTime());
            
            //处理时长
            alarmInfo.setProcessDuration(new ProcessDuration(rs.getString("PROCESS_TIME"), rs.getString("PROCESS_DETAIL")));
            
            return alarmInfo;

        }

    }

    /**
     * 分析从数据库中检索到的记录，形成UniteKeywordsInfo对象.
     */
    public class KeywordRowMapper implements RowMapper {
        /**
         * 关键字对象RowMapper.
         * 
         * @param rs
         *            rs
         * @param rowNum
         *            rowNum
         * @return 关键字对象
         * @throws SQLException
         *             SQLException
         */
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            UniteKeywordsInfo info = new UniteKeywordsInfo();
            info.setModifyTime(rs.getTimestamp("MODIFY_TIME"));
            info.setKeyword(rs.getString("ALARM_KEYWORD"));
            info.setForChild(rs.getInt("FOR_CHILD"));
            info.setUserId(rs.getString("USER_ID"));
            info.setMoId(rs.getString("MO_ID"));
            // Any REG_EXPR value other than 1, including NULL read as 0, gives a plain substring
            // keyword.
            info.setRegExpr(rs.getInt("REG_EXPR") == 1);
            info.setType(rs.getString("TYPE"));
            info.setId(rs.getString("ID"));
            return info;
        }

    }

    /**
     * BatchPreparedStatementSetter实现类.
     */
    public class BatchSetter implements BatchPreparedStatementSetter {

        /**
         * Only one of these two arrays is set, depending on the constructor called, and the
         * keyword array takes precedence.
         */
        private String[] keywords;
        private UniteKeywordsInfo[] info;

        public BatchSetter(String[] keywords) {
            this.keywords = keywords;
        }

        public BatchSetter(UniteKeywordsInfo[] info) {
            this.info = info;
        }

        /**
         * In keyword mode, one value is bound per row at position 1.
         */
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            if (keywords != null) {
                String keyword = keywords[i];
                ps.setString(1, keyword);
            } else {
                // Binds seven values, in the order of the first seven columns of
                // INSERT_KEYWORD_SQL. The regex flag is not bound.
                ps.setString(1, info[i].getId());
                ps.setString(2, info[i].getKeyword());
                ps.setString(3, info[i].getMoId());
                ps.setString(4, info[i].getType());
                ps.setInt(5, info[i].getForChild());
                ps.setString(6, info[i].getUserId());
                ps.setTimestamp(7, info[i].getModifyTime());
            }

        }

        /**
         * The batch size is the length of whichever array was given to the constructor.
         */
        public int getBatchSize() {
            if (keywords != null) {
                return keywords.length;
            } else {
                return info.length;
            }

        }

    }

    /**
     * 获取全部不合理（无效）的规则.
     */
    public List<UniteKeywordsInfo> getInvalidRules() {
        // Rules are read from the database, not from the cache, and an empty table gives an empty
        // list.
        List<UniteKeywordsInfo> allRules = this.getAllKeywords();
        List<UniteKeywordsInfo> ruleList = new ArrayList<UniteKeywordsInfo>();
        if (allRules != null && allRules.size() > 0) {
            for (int i = 0; i < allRules.size(); i++) {
                if (this._isInvalidRule(allRules.get(i))) {
                    ruleList.add(allRules.get(i));
                }
            }
            return ruleList;
        } else {
            return ruleList;
        }
    }

    /**
     * 判定合并规则是否合理.<br>
     * 不合理的情况：合并规则中对象ID或设备类型在系统中检索不到
     * 
     * @param rule
     *            合并规则
     * @return false表有效对象，true表无效对象
     */
    private boolean _isInvalidRule(UniteKeywordsInfo rule) {
        String moId = rule.getMoId();
        // A missing mo id, an empty one, or "-1" (all objects) is not checked against
        // configManager.
        if (moId != null && moId.length() > 0 && !moId.equals("-1")) {
            MoInfo mo = this.configManager.findMoById(moId);
            if (mo == null) {
                return true;
            }
        }

        String type = rule.getType();
        // A single unknown type marks the rule invalid. For example, "A;B" where only A exists
        // returns true.
        if (type != null && type.length() > 0) {
            String[] moTypes = type.split(";");
            for (int i = 0; i < moTypes.length; i++) {
                MetadataInfo meta = this.configManager.findMetadataByType(moTypes[i]);
                if (meta == null) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 当前告警合并的关键字缓存数据列表.
     */
    private volatile List<UniteKeywordsInfo> RULE_CATCHE_LIST = new ArrayList<UniteKeywordsInfo>();

    /**
     * Returns the module value set by setMode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * This must run before any keyword SQL, logging or merging, because the logger, modeName and
     * the three SQL strings stay null until it is called. Calling it again rebuilds them for the
     * new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // Any mode other than MODE_ALARM is treated as forecast, for the name, the logger category
        // and the table names.
        this.modeName = (this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警");
        this.logger = LogFactory
                .getLog(this.mode == AlarmInfo.MODE_ALARM ? AlarmUniteManagerImpl.class
                        : ForecastUniteManagerImpl.class);

        // The eight placeholders must follow the value and type order used in addKeyword.
        INSERT_KEYWORD_SQL = new StringBuilder("insert into ")
                .append(_getUniteKeywordTable())
                .append(" ( ID, ALARM_KEYWORD, MO_ID, TYPE, FOR_CHILD, USER_ID, MODIFY_TIME,REG_EXPR )")
                .append(" values( ?, ?, ?, ?, ?, ?, ?, ? ) ").toString();

        DELTE_KEYWORD_SQL = new StringBuilder("DELETE FROM ").append(_getUniteKeywordTable())
                .toString();

        SELECT_KEYWORDS_SQL = new StringBuilder("SELECT * FROM ").append(_getUniteKeywordTable())
                .append(" T ORDER BY T.ALARM_KEYWORD").toString();

    }

    /**
     * 比较异常数据库基本SQL生成.
     * 
     * @param type
     *            0表待恢复告警，1表忽略告警
     * @return
     */
    private String _getBaseQuerySQL(int type) {
        // Any type other than 0 reads the ignore table, but only type 1 adds the two ignore
        // placeholders. _getExistAlarm adds the matching ignore values only for type 1 as well.
        StringBuilder sql = new StringBuilder("SELECT * from ")
                .append(type == 0 ? _getActiveAlarmTable()
                        : _getIgnoreAlarmTable()).append(
                        " WHERE MO_ID = ?  AND SOURCE = ? AND ALARM_CODE =? ");
        // 如果是忽略告警时，还应该包括忽略类型、忽略规则
        if (type == 1) {
            sql.append(" AND IGNORE_TYPE = ? AND IGNORE_RULE = ? ");
        }
        return sql.toString();
    }

    /**
     * caseId合并的查询SQL.
     * 
     * @param type
     * @return
     */
    private String _getQuerySQLWithCaseId(int type) {
        StringBuilder sql = new StringBuilder(_getBaseQuerySQL(type));
        // ROWNUM < 2 limits the result to at most one row.
        sql.append(" AND CASE_ID = ? AND ROWNUM < 2 ");
        return sql.toString();
    }

    /**
     * 内容合并的查询SQL.
     */
    private String _getQuerySQLWithContent(int type) {
        StringBuilder sql = new StringBuilder(_getBaseQuerySQL(type));
        // Content matching is exact string equality done in SQL.
        sql.append(" AND ALARM_CONTENT = ? AND ROWNUM < 2 ");
        return sql.toString();
    }

    /**
     * 关键字合并的查询SQL.
     */
    private String _getQuerySQLWithKeywords(int type, UniteKeywordsInfo info) {
        // The three SQL forms use different parameters: the LIKE and REGEXP_LIKE forms need the
        // keyword bound after the fixed parameters, while the plain base form needs no keyword
        // value.
        if (info.isRegExpr()) {
            if (useOralceRegexp == true) {
                StringBuilder sql = new StringBuilder(_getBaseQuerySQL(type));
                sql.append(" AND REGEXP_LIKE(ALARM_CONTENT,?) AND ROWNUM < 2 ");
                return sql.toString();
            } else {
                // Without the Oracle function, there is no content filter and no row limit, so
                // _getExistAlarm filters the returned rows with Java regex.
                return _getBaseQuerySQL(type);
            }
        } else {
            StringBuilder sql = new StringBuilder(_getBaseQuerySQL(type));
            // The keyword is wrapped in '%' inside SQL, so the stored record only has to contain
            // it.
            sql.append(" AND ALARM_CONTENT like '%'||?||'%' AND ROWNUM < 2 ");
            return sql.toString();
        }
    }

    private String _getUniteKeywordTable() {
        // The table is chosen again on each call from the current mode.
        return mode == AlarmInfo.MODE_ALARM ? "tf_tt_alarm_unite_keywords"
                : "tf_tt_forecast_unite_keywords";
    }

    /**
     * 当前待恢复告警表.
     * 
     * @return 当前告警表名称
     */
    private String _getActiveAlarmTable() {
        // Holds records that are waiting to be recovered. Type 0 queries read this table.
        return mode == AlarmInfo.MODE_ALARM ? "TF_TT_ALARM" : "TF_TT_FORECAST";
    }

    /**
     * 已忽略异常对象.
     * 
     * @return 已忽略告警表名称
     */
    private String _getIgnoreAlarmTable() {
        // Holds ignored records. Queries with any type other than 0 read this table.
        return mode == AlarmInfo.MODE_ALARM ? "TF_TT_ALARM_IGNORE" : "TF_TT_FORECAST_IGNORE";
    }

    /**
     * 获取告警接口.
     * 
     * @return 告警管理接口
     */
    public AlarmManager getAlarmManager() {
        // Returns the alarm manager used to discharge all alarms on an object.
        return alarmManager;
    }

    /**
     * 设置告警接口.
     * 
     * @param alarmManager
     *            告警管理接口
     */
    public void setAlarmManager(AlarmManager alarmManager) {
        // Must be set before an event with grade GRADE_CLEAR_BY_MO arrives. Otherwise the
        // discharge fails and is only logged.
        this.alarmManager = alarmManager;
    }

    public static void main(String[] args) {
        String str = "22.1.21.4";
        System.out.println(str.split("[.]").length % 2);
    }

    /**
     * Oracle是否使用Regexp_like函数.
     * 
     * @return 是否使用Oracle的函数
     */
    public boolean isUseOralceRegexp() {
        // Tells whether regex rules are matched in SQL with REGEXP_LIKE or in Java.
        return useOralceRegexp;
    }

    /**
     * 设置Oracle函数切换.
     * 
     * @param useOralceRegexp
     *            是否使用Oracle的Regexp_like函数
     */
    public void setUseOralceRegexp(boolean useOralceRegexp) {
        // Changing this flag changes the SQL that _getQuerySQLWithKeywords builds for every regex
        // rule.
        this.useOralceRegexp = useOralceRegexp;
    }

    /**
     * 业务告警合并时，当业务告警等级调整时是否建议合并在一起.<br>
     * 默认为true，即合并
     * 
     * @return true表合并，false表不合并
     */
    public boolean isUniteWhenFwdGradeChange() {
        // Returns the flag that getUnitedAlarms reads when it decides whether a found record is
        // merged.
        return uniteWhenFwdGradeChange;
    }

    /**
     * 设置业务告警等级调整时是否合并.
     * 
     * @param uniteWhenFwdGradeChange
     *            true表合并，false表不合并
     */
    public void setUniteWhenFwdGradeChange(boolean uniteWhenFwdGradeChange) {
        // When set to false, a stored record with a work id is merged only when the event's grade
        // equals that record's current grade.
        this.uniteWhenFwdGradeChange = uniteWhenFwdGradeChange;
    }
}
