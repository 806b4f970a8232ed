-- 039_base: the alarms held back in an alarm storm, and the storm's one settings row
CREATE TABLE IF NOT EXISTS TL_TT_ALARM_STORM (TIME DATE, AGENT_TIME DATE, GRADE NUMBER(2), SOURCE VARCHAR2(100),
  CASEID VARCHAR2(200), CONTENT VARCHAR2(4000), CODE VARCHAR2(100), MO_ID VARCHAR2(64));
CREATE TABLE IF NOT EXISTS TF_TT_STORM_CONFIG (ID NUMBER(2) PRIMARY KEY, NUM NUMBER(10), GRADE NUMBER(2), ISADD NUMBER(1));
MERGE INTO TF_TT_STORM_CONFIG (ID, NUM, GRADE, ISADD) KEY (ID) VALUES (1, 500, 3, 1);
-- the program's own object types, with the attributes the agent watchdog and the server state scan write, and
-- the root object (DN com.ralsarex.toptea) they hang agents, gateways and the server's state on
MERGE INTO TD_TT_METADATA t USING DUAL ON (t.TYPE = 'toptea') WHEN NOT MATCHED THEN
  INSERT (TYPE, CAPTION, ID) VALUES ('toptea', 'Toptea', (SELECT NVL(MAX(ID), 0) + 1 FROM TD_TT_METADATA));
MERGE INTO TD_TT_METADATA t USING DUAL ON (t.TYPE = 'toptea_agent') WHEN NOT MATCHED THEN
  INSERT (TYPE, CAPTION, ID) VALUES ('toptea_agent', '代理', (SELECT NVL(MAX(ID), 0) + 1 FROM TD_TT_METADATA));
MERGE INTO TD_TT_METADATA t USING DUAL ON (t.TYPE = 'toptea_gateway') WHEN NOT MATCHED THEN
  INSERT (TYPE, CAPTION, ID) VALUES ('toptea_gateway', '网关', (SELECT NVL(MAX(ID), 0) + 1 FROM TD_TT_METADATA));
MERGE INTO TD_TT_ATTRIBUTE_METADATA (TYPE, NAME, CAPTION, NULLABLE, ORDER_NO) KEY (TYPE, NAME) VALUES
  ('toptea', 'threadpool_size', 'threadpool_size', 1, 1), ('toptea', 'jdbcpool_size', 'jdbcpool_size', 1, 2),
  ('toptea', 'max_memory', 'max_memory', 1, 3), ('toptea', 'version', 'version', 1, 4),
  ('toptea_agent', 'host', 'host', 1, 1), ('toptea_gateway', 'host', 'host', 1, 1);
MERGE INTO TF_TT_MO t USING DUAL ON (t.DN = 'com.ralsarex.toptea') WHEN NOT MATCHED THEN
  INSERT (ID, TYPE, PATH, DN, CAPTION, STATE, SORT_INDEX, ENTRY_TIME) VALUES ('toptea', 'toptea',
  (SELECT ID FROM TD_TT_METADATA WHERE TYPE = 'toptea') || '.1', 'com.ralsarex.toptea', 'Toptea', '1', 1, SYSDATE);
