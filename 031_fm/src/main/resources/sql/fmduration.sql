-- 031_fm: the alarm duration reminder rules (rows are inserted by position: keep the column order)
CREATE TABLE IF NOT EXISTS TD_TT_ALARM_DURATION_REMIND (ALARM_DURATION_TYPE NUMBER(1), ALARM_DURATION_MAX NUMBER(15),
  ALARM_COUNT_MAX NUMBER(10), STATUS NUMBER(1), REMIND_MO_DN VARCHAR2(400), REMIND_ALARM_GRADE NUMBER(2),
  REMIND_SEND_USER VARCHAR2(1000));
-- Oracle's INSTR with a backward start and an occurrence, which H2's own lacks (stubs/)
CREATE ALIAS IF NOT EXISTS INSTR FOR "stubs.h2.OracleFunctions.instr";
-- the product's function telling whether an object has responsible persons (stubs/)
CREATE ALIAS IF NOT EXISTS FN_MO_HAS_RESPONSIBLE FOR "com.ralsarex.toptea.stubs.oracle.FmProcedures.moHasResponsible";
