create table dcc_sql_script_exe_log (
    filename varchar(255) not null
);
