-- 068_vm: users' custom view tree nodes; PARENTID is another node's ID or a configuration node's dotted path,
-- PATH the dotted path of the configuration node the node shows (none: a folder)
CREATE TABLE IF NOT EXISTS TF_TT_CUSTOM_NODE (
	ID VARCHAR2(64) NOT NULL PRIMARY KEY,
	PARENTID VARCHAR2(1000),
	USERID VARCHAR2(100) NOT NULL,
	NAME VARCHAR2(200),
	PATH VARCHAR2(1000)
);
