-- Runs each part's tables on the database stand-in (each script is idempotent)
-- Column names the parts use that H2 would take for keywords
SET NON_KEYWORDS VALUE, MONTH, DAY, HOUR, KEY;
-- Oracle's TO_DATE, which reads a run of blanks in the format as one (the URL allows the override),
-- and TO_NUMBER, which H2 lacks
CREATE ALIAS IF NOT EXISTS TO_DATE FOR "stubs.h2.OracleFunctions.toDate";
CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR "stubs.h2.OracleFunctions.toNumber";
RUNSCRIPT FROM 'classpath:sql/ralsarex.sql';
RUNSCRIPT FROM 'classpath:sql/auc.sql';
RUNSCRIPT FROM 'classpath:sql/blacknum.sql';
RUNSCRIPT FROM 'classpath:sql/code.sql';
RUNSCRIPT FROM 'classpath:sql/jmcc.sql';
RUNSCRIPT FROM 'classpath:sql/logmgr.sql';
RUNSCRIPT FROM 'classpath:sql/portal.sql';
RUNSCRIPT FROM 'classpath:sql/hostinfo.sql';
RUNSCRIPT FROM 'classpath:sql/apply.sql';
RUNSCRIPT FROM 'classpath:sql/iba.sql';
RUNSCRIPT FROM 'classpath:sql/sender.sql';
RUNSCRIPT FROM 'classpath:sql/actionmgmt.sql';
RUNSCRIPT FROM 'classpath:sql/ccm.sql';
RUNSCRIPT FROM 'classpath:sql/cm.sql';
RUNSCRIPT FROM 'classpath:sql/fmduration.sql';
RUNSCRIPT FROM 'classpath:sql/fm.sql';
RUNSCRIPT FROM 'classpath:sql/fmext.sql';
RUNSCRIPT FROM 'classpath:sql/checker.sql';
RUNSCRIPT FROM 'classpath:sql/responsible.sql';
RUNSCRIPT FROM 'classpath:sql/base.sql';
RUNSCRIPT FROM 'classpath:sql/boss.sql';
RUNSCRIPT FROM 'classpath:sql/kpi.sql';
RUNSCRIPT FROM 'classpath:sql/call.sql';
RUNSCRIPT FROM 'classpath:sql/js4a.sql';
RUNSCRIPT FROM 'classpath:sql/kqi.sql';
RUNSCRIPT FROM 'classpath:sql/log4j.sql';
RUNSCRIPT FROM 'classpath:sql/ovsd.sql';
RUNSCRIPT FROM 'classpath:sql/upload.sql';
RUNSCRIPT FROM 'classpath:sql/uploadv28.sql';
RUNSCRIPT FROM 'classpath:sql/website.sql';
RUNSCRIPT FROM 'classpath:sql/pm.sql';
RUNSCRIPT FROM 'classpath:sql/subscribe.sql';
RUNSCRIPT FROM 'classpath:sql/jskh.sql';
RUNSCRIPT FROM 'classpath:sql/topo.sql';
RUNSCRIPT FROM 'classpath:sql/transmit.sql';
RUNSCRIPT FROM 'classpath:sql/useraudit.sql';
RUNSCRIPT FROM 'classpath:sql/viewicon.sql';
RUNSCRIPT FROM 'classpath:sql/vm.sql';
RUNSCRIPT FROM 'classpath:sql/userview.sql';
RUNSCRIPT FROM 'classpath:sql/worktogether.sql';
RUNSCRIPT FROM 'classpath:sql/stubs-smsdb.sql';
RUNSCRIPT FROM 'classpath:sql/stubs-agent.sql';
