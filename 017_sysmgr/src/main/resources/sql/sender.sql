-- 017_sysmgr: the SMS send log is auc's TL_TT_SMSLOG, with the month of the send
ALTER TABLE TL_TT_SMSLOG ADD COLUMN IF NOT EXISTS MONTH NUMBER(2);
