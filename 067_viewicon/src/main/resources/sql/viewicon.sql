-- 067_viewicon: icons bound to objects (type 1), object types (0), operations (5) and others; id "#" is a type's default
CREATE TABLE IF NOT EXISTS TF_TT_VIEWICON (
	TYPE NUMBER(3) NOT NULL,
	ID VARCHAR2(1000) NOT NULL,
	ICON_URL VARCHAR2(1000),
	PRIMARY KEY (TYPE, ID)
);
