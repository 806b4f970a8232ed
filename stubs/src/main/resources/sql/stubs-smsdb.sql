-- Stand-in for the SMS database that 017_sysmgr's SmsToDBSender calls: the procedure queues each message
CREATE SCHEMA IF NOT EXISTS smsdb;
CREATE TABLE IF NOT EXISTS smsdb.sms_outbox (mobile VARCHAR2(21), content VARCHAR2(2000), service_code NUMBER(5),
  grade NUMBER(5), queued TIMESTAMP);
CREATE ALIAS IF NOT EXISTS smsdb.p_send_sms FOR 'stubs.smsdb.SmsProcedure.send';
