-- 047_log4j: the object type of the program's modules, on which warnings and errors of its log become alarms
MERGE INTO TD_TT_METADATA t USING DUAL ON (t.TYPE = 'module') WHEN NOT MATCHED THEN
  INSERT (TYPE, CAPTION, ID) VALUES ('module', '模块', (SELECT NVL(MAX(ID), 0) + 1 FROM TD_TT_METADATA));
