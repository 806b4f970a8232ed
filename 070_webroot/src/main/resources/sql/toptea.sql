-- Runs each part's tables on the database stand-in (each script is idempotent)
RUNSCRIPT FROM 'classpath:sql/logmgr.sql';
RUNSCRIPT FROM 'classpath:sql/hostinfo.sql';
