/*
 * Finds patch scripts for one platform, either the single file at path or the matching files in a
 * directory, orders them by the date in their names and then by serial, and runs them through a
 * ScriptRunner on one connection with auto-commit off. dataInit must run first, because it sets
 * the driver that getConnection loads. One lazily opened connection serves both the log lookups
 * made while filtering and the script run. A failure while running scripts rolls back and exits
 * with status 1.
 */
package com.melnelor.dasc.sqlPatcher;

import com.alibaba.fastjson.JSON;
import com.melnelor.bdf.sql.runner.ScriptRunner;
import com.melnelor.bdf.util.base.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs patch scripts from one file or a directory and skips any name already counted in
 * dcc_sql_script_exe_log, where each run records the names it ran in the same transaction.
 * Regex groups 1-3 hold the date, group 4 the optional "_N" serial and group 5 the platform,
 * which must equal platform exactly.
 */
public class SqlScriptExecutor {

    /**
     *     补丁脚本文件名规范：
     *     1.文件名必须以patch开头;
     *     2.文件名时间必须按照规范时间格式编写yyyy_MM_dd
     *     3.文件名序号可选，必须按照数字编写，按照补丁的提交次序由小到大编写
     *     4.文件名称必须以下划线加平台名结束，如_mysql,_oracle,_dameng
     *     5.文件后缀.sql
     */
    Pattern sqlScriptPattern = Pattern.compile("^patch_(\\d{4})_(\\d{2})_(\\d{2})(_\\d+)?_(\\w+).sql$");

    private String url;
    private String name;
    private String pass;
    private String platform = "unknown";
    /**
     * Set by determineDriver for mysql, oracle or dameng only; for any other platform it stays
     * null.
     */
    private String driver;
    private String path;

    private static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
    private static final String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
    private static final String DRIVER_DAMENG = "dm.jdbc.driver.DmDriver";

    /**
     * Parses the "yyyy-MM-dd" text built from groups 1-3. It is lenient by default, so a month of
     * 13 rolls into the next year instead of failing.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private Connection conn;

    public SqlScriptExecutor(String url, String name, String pass, String platform, String path) {
        this.url = url;
        this.name = name;
        this.pass = pass;
        this.platform = platform;
        this.path = path;
    }

    private void determineDriver(String platform){
        if("mysql".equals(platform)){
            driver = DRIVER_MYSQL;
        }else if("oracle".equals(platform)){
            driver = DRIVER_ORACLE;
        }else if("dameng".equals(platform)){
            driver = DRIVER_DAMENG;
        }
    }

    /**
     * A regular file is checked against the pattern, platform and log, and then run alone.
     * Anything else is listed as a directory, and the filter already drops names that are in the
     * log.
     */
    public void dataInit(){
        determineDriver(platform);

        File sqlFolder = new File(path);
        if(sqlFolder.isFile()){
            //指定一个文件
            try{
                Matcher matcher = sqlScriptPattern.matcher(sqlFolder.getName());
                // The ^ and $ anchors make find() cover the whole name, and group 5 must equal
                // platform exactly, so a mysql run skips _oracle scripts.
                boolean match = matcher.find() && platform.equals(matcher.group(5));
                if(match){
                    if(!existByName(sqlFolder.getName())){
                        executeSqlFile(sqlFolder);
                    }else {
                        System.out.println("该脚本已经执行过了！");
                    }
                }else{
                    System.out.println("该脚本命名格式不符合规范！");
                }
            }catch (Exception e){
                System.out.println("数据库连接失败！");
                System.exit(1);
            }
        }else{
            // listFiles returns null when path is not a readable directory, hence the null check
            // before sorting. The filter queries the log for each matching name during the
            // listing.
            File[] scriptFiles = sqlFolder.listFiles(getFileNameFilter());
            if(scriptFiles != null){
                Arrays.sort(scriptFiles, defaultComparator);
            }
            if(!ArrayUtil.isEmpty(scriptFiles)){
                String fileNames = listFileNames(scriptFiles);
                System.out.println("检查到有未执行的补丁脚本" + fileNames);
                executeSqlFile(scriptFiles);
            }else{
                System.out.println("没有未执行的补丁脚本！");
            }
        }
    }
    /**
     * Runs one script and inserts its log row in the same transaction, so a failure undoes both.
     * System.exit does not return, so the finally close only runs after a commit.
     */
    private void executeSqlFile(File file) {
        Connection conn = getConnection();
        try {
            conn.setAutoCommit(false);
            ScriptRunner runner = getScriptRunner(conn);
            System.out.println("开始执行脚本:"+file.getName());
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                runner.runScript(reader);
            }
            saveLog(conn, file.getName());
            System.out.println("脚本执行成功:"+file.getName());
            conn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("执行sql文件出错，开始回滚");
            try {
                conn.rollback();
                System.out.println("回滚成功");
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            System.exit(1);
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All scripts share one transaction and one final commit. A failure in any file rolls back the
     * earlier files and their log rows too, so the next run picks up the whole set again.
     */
    private void executeSqlFile(File[] scriptFiles) {
        Connection conn = getConnection();
        try {
            conn.setAutoCommit(false);
            ScriptRunner runner = getScriptRunner(conn);
            for(File file : scriptFiles){
                System.out.println("开始执行脚本:"+file.getName());
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    runner.runScript(reader);
                }
                saveLog(conn, file.getName());
                System.out.println("脚本执行成功:"+file.getName());
            }
            conn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("执行sql文件出错，开始回滚");
            try {
                conn.rollback();
                System.out.println("回滚成功");
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            System.exit(1);
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private ScriptRunner getScriptRunner(Connection conn){
        ScriptRunner runner = new ScriptRunner(conn);
        runner.setAutoCommit(false);
        runner.setStopOnError(true);
        runner.setSendFullScript(false);
        runner.setDelimiter(";");
        runner.setFullLineDelimiter(false);
        runner.setLogWriter(null);
        return runner;
    }

    /**
     * Skips null, missing or non-regular entries and returns the names as a JSON array string for
     * the console message.
     */
    private String listFileNames(File[] files){
        List<String> fileNames = new ArrayList<>();
        if(!ArrayUtil.isEmpty(files)) {
            for(File file : files){
                if(file== null || !file.exists() || !file.isFile()){
                    continue;
                }
                fileNames.add(file.getName());
            }
        }
        return JSON.toJSONString(fileNames);
    }

    /**
     * Keeps a name only if it fits the pattern, its group 5 equals platform, and existByName finds
     * no log row. Any exception exits with status 1 in the middle of the listing.
     */
    public FilenameFilter getFileNameFilter(){
        return (dir, name) -> {
            boolean right = false;
            try{
                Matcher matcher = sqlScriptPattern.matcher(name);
                right = matcher.find() && platform.equals(matcher.group(5));
                if(right){
                    right = !existByName(name);
                }
            }catch (Exception e){
                System.out.println("数据库连接失败！");
                System.exit(1);
            }
            return right;
        };
    }

    /**
     * Names that fail the pattern, or whose date parses to 0, sort after valid ones. On equal
     * dates the serials are subtracted: _2 against _10 gives 2 - 10 = -8, so _2 runs first.
     */
    Comparator<File> defaultComparator = (o1, o2) -> {
        Matcher match = sqlScriptPattern.matcher(o1.getName());
        if(!match.find()){
            return 1;
        }
        long time1 = getScriptDateTime(o1.getName(), match);
        if(time1==0){
            return 1;
        }
        Matcher match2 = sqlScriptPattern.matcher(o2.getName());
        if(!match2.find()){
            return -1;
        }
        long time2 = getScriptDateTime(o2.getName(), match2);
        if(time2==0){
            return -1;
        }

        if(time1==time2){
            return getSerialNumber(match)-getSerialNumber(match2);
        }else if(time1>time2){
            return 1;
        }else{
            return -1;
        }
    };

    /**
     * Group 4 keeps its leading underscore, which substring(1) drops, so "_12" gives 12. A name
     * without a serial gets -1 and sorts before _0 on the same date.
     */
    int getSerialNumber(Matcher match){
        if(match.group(4)==null){
            return -1;
        }
        return Integer.parseInt(match.group(4).substring(1));
    }
    /**
     * Returns epoch milliseconds for midnight of that date in the default time zone, or 0 when
     * parsing fails; the comparator treats 0 as invalid.
     */
    long getScriptDateTime(String fileName, Matcher match){
        String dateString = String.format("%s-%s-%s", match.group(1), match.group(2), match.group(3));
        try {
            return sdf.parse(dateString).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Uses the caller's connection, so the insert joins the script's transaction and is committed
     * or rolled back with it.
     */
    private void saveLog(Connection conn, String name) throws SQLException {
        try (PreparedStatement ptmt = conn.prepareStatement("insert into dcc_sql_script_exe_log (filename) values (?)")) {
            ptmt.setString(1, name);
            ptmt.executeUpdate();
        }
    }

    /**
     * count(0) always returns one row, so rs.next() needs no check. Closing the statement also
     * closes the ResultSet, while the cached connection stays open.
     */
    public boolean existByName(String name) throws Exception{
        String sql = "select count(0) from dcc_sql_script_exe_log where filename =?";
        try (PreparedStatement ptmt = getConnection().prepareStatement(sql)) {
            ptmt.setString(1, name);
            ResultSet rs = ptmt.executeQuery();
            rs.next();

            return rs.getInt(1) > 0;
        }
    }

    /**
     * Creates the connection once and returns the cached one afterwards. A failed driver load or
     * connect only prints the stack trace, so the result can be null and the caller then fails on
     * first use.
     */
    public Connection getConnection() {
        if(conn==null){
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                conn = DriverManager.getConnection(url, name, pass);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return conn;
    }
}
