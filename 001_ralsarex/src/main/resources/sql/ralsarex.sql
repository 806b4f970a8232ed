-- 001_ralsarex: the HP OpenView Service Desk (OVSD) tables the link reads, in the OVSD stand-in schema uovsd of the
-- database stand-in (048_action's sql/ovsd.sql and 049_upload's upload.sql add theirs), and what the service desk
-- stand-in (stubs.ovsd) keeps: templates and incidents. Empty but for the entities, codes, template, statuses and
-- workgroups the code names by fixed text. Account passwords are kept as Base64 of their UTF-8 bytes.
CREATE SCHEMA IF NOT EXISTS uovsd;
CREATE TABLE IF NOT EXISTS uovsd.rep_accounts (acc_oid NUMBER(18), acc_loginname VARCHAR2(64), acc_password VARCHAR2(255),
  acc_showname VARCHAR2(128), acc_disabled NUMBER(1) DEFAULT 0, acc_concurrentuser NUMBER(1) DEFAULT 0, acc_nameduser NUMBER(1) DEFAULT 0);
CREATE TABLE IF NOT EXISTS uovsd.itsm_persons (per_oid NUMBER(18), per_name VARCHAR2(128), per_acc_oid NUMBER(18),
  per_org_oid NUMBER(18), per_primarytelnr VARCHAR2(64), per_sta_oid NUMBER(18));
CREATE TABLE IF NOT EXISTS uovsd.itsm_members (mem_per_oid NUMBER(18), mem_wog_oid NUMBER(18));
CREATE TABLE IF NOT EXISTS uovsd.itsm_workgroups (wog_oid NUMBER(18), wog_parent NUMBER(18), wog_name VARCHAR2(128),
  wog_sta_oid NUMBER(18), wog_searchcode VARCHAR2(64));
CREATE TABLE IF NOT EXISTS uovsd.itsm_organizations (org_oid NUMBER(18), org_name1 VARCHAR2(255));
CREATE TABLE IF NOT EXISTS uovsd.itsm_per_custom_fields (pec_per_oid NUMBER(18), pec_cod1_oid NUMBER(18));
CREATE TABLE IF NOT EXISTS uovsd.rep_codes (rcd_oid NUMBER(18), rcd_rcd_oid NUMBER(18), rcd_codedisabled NUMBER(1) DEFAULT 0,
  rcd_subtype NUMBER(18));
CREATE TABLE IF NOT EXISTS uovsd.rep_codes_text (rct_rcd_oid NUMBER(18), rct_lng_oid NUMBER(18), rct_name VARCHAR2(255));
CREATE TABLE IF NOT EXISTS uovsd.ifc_entities (ent_oid NUMBER(18), ent_name VARCHAR2(255));
CREATE TABLE IF NOT EXISTS uovsd.itsm_codes (cod_oid NUMBER(18), cod_cod_oid NUMBER(18), cod_subtype NUMBER(18));
CREATE TABLE IF NOT EXISTS uovsd.itsm_codes_locale (cdl_cod_oid NUMBER(18), cdl_lng_oid NUMBER(18), cdl_name VARCHAR2(255));
CREATE TABLE IF NOT EXISTS uovsd.itsm_templates (tem_oid NUMBER(18), tem_name VARCHAR2(255));
CREATE TABLE IF NOT EXISTS uovsd.itsm_incidents (inc_id NUMBER(18), inc_tem_oid NUMBER(18), inc_description VARCHAR2(255),
  inc_information VARCHAR2(4000), inc_text VARCHAR2(65536), inc_date1 NUMBER, inc_cod1_oid NUMBER(18), inc_imp_oid NUMBER(18),
  inc_pri_oid NUMBER(18), inc_cat_oid NUMBER(18), inc_cla_oid NUMBER(18), inc_ci VARCHAR2(100), inc_sta_oid NUMBER(18),
  inc_assign_workgroup NUMBER(18), inc_assign_person_to NUMBER(18));
CREATE SEQUENCE IF NOT EXISTS uovsd.itsm_incidents_seq START WITH 10001;
-- 743309330 is the entity of the event statuses that 048_action's search lists
MERGE INTO uovsd.ifc_entities (ent_oid, ent_name) KEY (ent_oid) VALUES (1001, 'Incident Category'),
  (1002, 'Incident Classification'), (1003, 'Incident Code1'), (1004, 'Impact'), (1005, 'Priority'),
  (1006, 'Workgroup Status'), (743309330, 'Incident Status');
MERGE INTO uovsd.rep_codes (rcd_oid, rcd_subtype) KEY (rcd_oid) VALUES (1101, 1003), (1102, 1004), (1103, 1005), (1104, 1005),
  (1105, 1006), (1106, 743309330), (1107, 743309330), (1108, 743309330), (1109, 743309330), (1110, 743309330);
MERGE INTO uovsd.rep_codes_text (rct_rcd_oid, rct_lng_oid, rct_name) KEY (rct_rcd_oid, rct_lng_oid) VALUES (1101, 2052, '告警'),
  (1102, 2052, '一般'), (1103, 2052, '低'), (1104, 2052, '中'), (1105, 2052, '活动的'), (1106, 2052, '分配到帮助台'),
  (1107, 2052, '分配到一线'), (1108, 2052, '分配到二线'), (1109, 2052, '分配到三线'), (1110, 2052, '关闭');
MERGE INTO uovsd.itsm_templates (tem_oid, tem_name) KEY (tem_oid) VALUES (1201, '监控平台事件');
MERGE INTO uovsd.itsm_workgroups (wog_oid, wog_name, wog_sta_oid, wog_searchcode) KEY (wog_oid) VALUES (1301, '帮助台', 1105, 'BZT'),
  (1302, '一线', 1105, 'YX'), (1303, '二线', 1105, 'EX'), (1304, '三线', 1105, 'SX');
