-- 006_cm: the black-number monitor points: a top or second-level object of the tree (dotted path), whether new
-- objects under it raise an incident (isused 1), down to how many levels below it (childlen), and the user who
-- gets the incident (responsible)
CREATE TABLE IF NOT EXISTS TF_TT_MO_RESPONSIBLE (PATH VARCHAR2(1000), ISUSED VARCHAR2(1), CHILDLEN VARCHAR2(10),
  RESPONSIBLE VARCHAR2(64));
-- the function of the product's schema giving the captions of a dotted path, /a/b (stand-in in stubs/)
CREATE ALIAS IF NOT EXISTS FN_GET_MOPATH FOR "com.ralsarex.toptea.stubs.oracle.CmProcedures.getMoPath";
