-- Runs each part's tables on the database stand-in (each script is idempotent)
-- Column names the parts use that H2 would take for keywords
SET NON_KEYWORDS VALUE, MONTH;
RUNSCRIPT FROM 'classpath:sql/auc.sql';
RUNSCRIPT FROM 'classpath:sql/code.sql';
RUNSCRIPT FROM 'classpath:sql/jmcc.sql';
RUNSCRIPT FROM 'classpath:sql/logmgr.sql';
RUNSCRIPT FROM 'classpath:sql/jskh.sql';
RUNSCRIPT FROM 'classpath:sql/worktogether.sql';
