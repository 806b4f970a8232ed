-- 044_call: the hosts and commands of the timed file clean-up
CREATE TABLE IF NOT EXISTS TD_TT_CLEAN_FILE (ID VARCHAR2(64) PRIMARY KEY, COMMOND VARCHAR2(4000), USERNAME VARCHAR2(100),
  NAME VARCHAR2(200), IP VARCHAR2(100), EXCETIME VARCHAR2(20), PROTOCOL VARCHAR2(20), PORT VARCHAR2(10), TIME DATE);
-- the object whose alarms "(禁止派单，参考告警手册)" start the clean-up (the id AutoRemoveFile names), of a type of its own;
-- its DN lets the collection agents raise them (042_collect)
MERGE INTO TD_TT_METADATA t USING DUAL ON (t.TYPE = 'clean_host') WHEN NOT MATCHED THEN
  INSERT (TYPE, CAPTION, ID) VALUES ('clean_host', '定时清理主机', (SELECT NVL(MAX(ID), 0) + 1 FROM TD_TT_METADATA));
MERGE INTO TF_TT_MO t USING DUAL ON (t.ID = 'b17730f46e334e35a735a6ad7b3a44dc') WHEN NOT MATCHED THEN
  INSERT (ID, TYPE, PATH, DN, CAPTION, STATE, SORT_INDEX, ENTRY_TIME) VALUES ('b17730f46e334e35a735a6ad7b3a44dc', 'clean_host',
  (SELECT ID FROM TD_TT_METADATA WHERE TYPE = 'clean_host') || '.1', 'clean-host', '定时清理主机', '1', 1, SYSDATE);
