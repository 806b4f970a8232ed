-- Stand-in: the objects that stand for the hosts of the stand-in agent, gateway and sub-agent (stubs.agent.hostId = stub-agent,
-- stubs.gateway.hostId = stub-gateway, stubs.subagent.hostId = stub-subagent): a collection template resolves an item's hostId
-- to the object of that id, of the type host, and the agent watchdog keeps an agent or gateway only while its host's object is there
MERGE INTO TD_TT_METADATA t USING DUAL ON (t.TYPE = 'host') WHEN NOT MATCHED THEN
  INSERT (TYPE, CAPTION, ID) VALUES ('host', '主机', (SELECT NVL(MAX(ID), 0) + 1 FROM TD_TT_METADATA));
MERGE INTO TF_TT_MO t USING DUAL ON (t.ID = 'stub-agent') WHEN NOT MATCHED THEN
  INSERT (ID, TYPE, PATH, DN, CAPTION, PERIOD, MAXTIME, STATE, SORT_INDEX, ENTRY_TIME)
  VALUES ('stub-agent', 'host', (SELECT ID FROM TD_TT_METADATA WHERE TYPE = 'host') || '.1', 'stub-agent', 'stub-agent', 0, 0, '1', 1,
  SYSDATE);
MERGE INTO TF_TT_MO t USING DUAL ON (t.ID = 'stub-gateway') WHEN NOT MATCHED THEN
  INSERT (ID, TYPE, PATH, DN, CAPTION, PERIOD, MAXTIME, STATE, SORT_INDEX, ENTRY_TIME)
  VALUES ('stub-gateway', 'host', (SELECT ID FROM TD_TT_METADATA WHERE TYPE = 'host') || '.2', 'stub-gateway', 'stub-gateway', 0, 0, '1', 2,
  SYSDATE);
MERGE INTO TF_TT_MO t USING DUAL ON (t.ID = 'stub-subagent') WHEN NOT MATCHED THEN
  INSERT (ID, TYPE, PATH, DN, CAPTION, PERIOD, MAXTIME, STATE, SORT_INDEX, ENTRY_TIME)
  VALUES ('stub-subagent', 'host', (SELECT ID FROM TD_TT_METADATA WHERE TYPE = 'host') || '.3', 'stub-subagent', 'stub-subagent', 0, 0, '1', 3,
  SYSDATE);
