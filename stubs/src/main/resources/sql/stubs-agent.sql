-- Stand-in: the object that stands for the host of the stand-in agent (stubs.agent.hostId = stub-agent): a collection
-- template resolves an item's hostId to the object of that id, of the type host
MERGE INTO TD_TT_METADATA t USING DUAL ON (t.TYPE = 'host') WHEN NOT MATCHED THEN
  INSERT (TYPE, CAPTION, ID) VALUES ('host', '主机', (SELECT NVL(MAX(ID), 0) + 1 FROM TD_TT_METADATA));
MERGE INTO TF_TT_MO t USING DUAL ON (t.ID = 'stub-agent') WHEN NOT MATCHED THEN
  INSERT (ID, TYPE, PATH, DN, CAPTION, PERIOD, MAXTIME, STATE, SORT_INDEX, ENTRY_TIME)
  VALUES ('stub-agent', 'host', (SELECT ID FROM TD_TT_METADATA WHERE TYPE = 'host') || '.1', 'stub-agent', 'stub-agent', 0, 0, '1', 1,
  SYSDATE);
