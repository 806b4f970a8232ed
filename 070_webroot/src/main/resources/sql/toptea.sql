RUNSCRIPT FROM 'classpath:sql/code.sql';
