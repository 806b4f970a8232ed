-- 048_action: the HP OpenView Service Desk (OVSD) data that the work-order search and the reminder read.
-- The OVSD database is the same H2 stand-in: its tables in schema uovsd, and the work-order views
-- vf_tt_ovsd_* of the toptea database as plain tables, filled by OVSD (empty here)
CREATE SCHEMA IF NOT EXISTS uovsd;
CREATE TABLE IF NOT EXISTS uovsd.itsm_persons (per_name VARCHAR2(128), per_primarytelnr VARCHAR2(64));
CREATE TABLE IF NOT EXISTS uovsd.itsm_workgroups (wog_name VARCHAR2(128));
CREATE TABLE IF NOT EXISTS uovsd.rep_codes (rcd_oid NUMBER(18), rcd_subtype NUMBER(18));
CREATE TABLE IF NOT EXISTS uovsd.rep_codes_text (rct_rcd_oid NUMBER(18), rct_lng_oid NUMBER(18), rct_name VARCHAR2(255));
CREATE TABLE IF NOT EXISTS vf_tt_ovsd_event (ID NUMBER(18), 事件标题 VARCHAR2(255), 当前状态 VARCHAR2(64), 请求者 VARCHAR2(128), 事件性质 VARCHAR2(64), 登记时间 DATE, 分配对象 VARCHAR2(128), 分配组 VARCHAR2(128), 是否超时 VARCHAR2(8), 工单修改时间 DATE);
CREATE TABLE IF NOT EXISTS vf_tt_ovsd_prblm (ID NUMBER(18), 问题标题 VARCHAR2(255), 当前状态 VARCHAR2(64), 请求者 VARCHAR2(128), 登记时间 DATE, 分配对象 VARCHAR2(128), 分配组 VARCHAR2(128), 工单修改时间 DATE);
CREATE TABLE IF NOT EXISTS vf_tt_ovsd_chnge (ID NUMBER(18), 变更标题 VARCHAR2(255), 当前状态 VARCHAR2(64), 请求者 VARCHAR2(128), 登记时间 DATE, 分配对象 VARCHAR2(128), 分配组 VARCHAR2(128), 工单修改时间 DATE);
CREATE TABLE IF NOT EXISTS vf_tt_ovsd_works (ID NUMBER(18), 标题 VARCHAR2(255), 当前状态 VARCHAR2(64), 请求者 VARCHAR2(128), 登记时间 DATE, 分配对象 VARCHAR2(128), 分配组 VARCHAR2(128), 工单修改时间 DATE);
