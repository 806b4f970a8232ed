-- 062_jskh: city KPI scores (schema of source) and the complaint report tables (icdrpt, of tssource)
CREATE TABLE IF NOT EXISTS KPI_AREA_CODE (id VARCHAR2(16), name VARCHAR2(64));
CREATE TABLE IF NOT EXISTS KPI_CATEGORY_JS_LOCALE (oid VARCHAR2(16), name VARCHAR2(128), max_point FLOAT, parent_oid VARCHAR2(16), entry_method NUMBER(1), unit VARCHAR2(16));
CREATE TABLE IF NOT EXISTS KPI_SCORE_JS_LOCALE (oid VARCHAR2(64), cid VARCHAR2(16), areacode VARCHAR2(16), adjusted_score FLOAT, original_score FLOAT, value VARCHAR2(32), kpi_date VARCHAR2(8), rank NUMBER(10), statistics_flag NUMBER(1), created_time DATE);
CREATE TABLE IF NOT EXISTS KPI_RANK_JS_LOCALE (areacode VARCHAR2(16), create_date VARCHAR2(8), rank NUMBER(10));
CREATE TABLE IF NOT EXISTS KPI_COLDATA_JS_LOCALE (cid VARCHAR2(16), areacode VARCHAR2(16), create_date VARCHAR2(8), value VARCHAR2(32));
CREATE TABLE IF NOT EXISTS KPI_LOG_JS_LOCALE (oid VARCHAR2(64), ref_oid VARCHAR2(64), original_score VARCHAR2(32), adjusted_score VARCHAR2(32), hch_modified_time TIMESTAMP, hch_operator VARCHAR2(32), hch_subject VARCHAR2(512));
-- complaint-rate settings and quarter figures Q: typeid, orgaid, quarter, value
CREATE TABLE IF NOT EXISTS kpi_ts_js_locale (typeid VARCHAR2(32), orgaid VARCHAR2(16), quarter VARCHAR2(8), value VARCHAR2(32));
CREATE TABLE IF NOT EXISTS kpi_ts_detail_js_locale (tsdate VARCHAR2(10), tstype VARCHAR2(8), orgaid VARCHAR2(16), organame VARCHAR2(64), rightnum VARCHAR2(16), errornum VARCHAR2(16), rate VARCHAR2(32), avgrate VARCHAR2(32), uqavgrate VARCHAR2(32), d VARCHAR2(32), kf FLOAT, df FLOAT);
CREATE TABLE IF NOT EXISTS t_ucp_cityinfo (areacode VARCHAR2(16), orgaid VARCHAR2(16));
CREATE SCHEMA IF NOT EXISTS icdrpt;
CREATE TABLE IF NOT EXISTS icdrpt.t_ucp_cityinfo (orgaid VARCHAR2(16), organame VARCHAR2(64));
CREATE TABLE IF NOT EXISTS icdrpt.t_pbh_daylog_auditsrtypeee (acceptcity VARCHAR2(16), acceptrignum NUMBER(10), acceptmisnum NUMBER(10), staffid VARCHAR2(16), acceptdate DATE);
CREATE TABLE IF NOT EXISTS icdrpt.t_pbh_daylog_auditsrtypeers (servicecity VARCHAR2(16), toauditrignum NUMBER(10), toauditmisnum NUMBER(10), staffid VARCHAR2(16), acceptdate DATE);
CREATE SCHEMA IF NOT EXISTS PKG_EVALUATE_INDICATOR;
CREATE ALIAS IF NOT EXISTS PKG_EVALUATE_INDICATOR.P_DAILY_RANK FOR "com.ralsarex.toptea.stubs.oracle.PkgEvaluateIndicator.pDailyRank";
CREATE ALIAS IF NOT EXISTS PKG_EVALUATE_INDICATOR.P_MONTHLY_EVALUTE FOR "com.ralsarex.toptea.stubs.oracle.PkgEvaluateIndicator.pMonthlyEvalute";
-- the daily run's coefficients and least complaint count, until set otherwise
INSERT INTO kpi_ts_js_locale SELECT 'acceptcoefficient', 'default', NULL, '1' FROM dual WHERE NOT EXISTS (SELECT 1 FROM kpi_ts_js_locale WHERE typeid = 'acceptcoefficient');
INSERT INTO kpi_ts_js_locale SELECT 'toauditcoefficient', 'default', NULL, '1' FROM dual WHERE NOT EXISTS (SELECT 1 FROM kpi_ts_js_locale WHERE typeid = 'toauditcoefficient');
INSERT INTO kpi_ts_js_locale SELECT 'lownum', NULL, NULL, '0' FROM dual WHERE NOT EXISTS (SELECT 1 FROM kpi_ts_js_locale WHERE typeid = 'lownum');
