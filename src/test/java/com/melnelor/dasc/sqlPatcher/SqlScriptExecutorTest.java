/*
 * Tests SqlScriptExecutor.dataInit against an H2 file database in MySQL mode, which each test
 * creates fresh in its temporary folder with the script log table and a table t. Scripts are
 * written into the same folder and then run either in this JVM or, where the exit status matters,
 * in a child JVM through this class's own main. The tests check that only scripts whose names
 * follow the platform pattern run, that they run in order and only once, and that a failure undoes
 * both the changes and the log rows.
 */
package com.melnelor.dasc.sqlPatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SqlScriptExecutorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String url;
    private Connection db;

    @Before
    public void createDatabase() throws SQLException {
        // A file database, so that a run in a process of its own sees it too.
        url = "jdbc:h2:" + new File(folder.getRoot(), "patch").getAbsolutePath() + ";MODE=MySQL";
        db = DriverManager.getConnection(url);
        // Loads the definition of dcc_sql_script_exe_log from the test classpath; the executor
        // records each script it runs in that table.
        db.createStatement().execute("runscript from 'classpath:/dcc_sql_script_exe_log.sql'");
        db.createStatement().execute("create table t (n int, name varchar(40))");
    }

    @After
    public void dropDatabase() throws SQLException {
        // Shutting H2 down closes the file database, which is why the rollback test must reopen db
        // after its child process exits.
        db.createStatement().execute("shutdown");
    }

    private File script(String name, String sql) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String run(File path) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            // The user and password are empty and the platform is mysql, so only files ending in
            // _mysql.sql qualify.
            new SqlScriptExecutor(url, "", "", "mysql", path.getPath()).dataInit();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next()) {
            rows.add(rs.getString(1));
        }
        return rows;
    }

    @Test
    public void directoryRunsPendingScriptsOfItsPlatformInOrderOnce() throws Exception {
        // Each script inserts the current row count under its own name, so n records the run
        // order: a gets 0, b 1, c 2, d 3. The comment line and the statement split over lines
        // exercise script parsing.
        String insert = "-- adds %s\ninsert into t\n  select count(*), '%s' from t;\n";
        script("patch_2026_01_02_mysql.sql", String.format(insert, "d", "d"));
        // The files are written out of order. 2026_01_01_10 must run after 2026_01_01_2, so plain
        // string order, which would put "10" before "2", would fail this test.
        script("patch_2026_01_01_10_mysql.sql", String.format(insert, "c", "c"));
        script("patch_2026_01_01_2_mysql.sql", String.format(insert, "b", "b"));
        script("patch_2026_01_01_mysql.sql", String.format(insert, "a", "a"));
        // These two files do not match the mysql naming pattern and must be skipped.
        script("patch_2026_01_01_oracle.sql", String.format(insert, "o", "o"));
        script("readme.sql", String.format(insert, "r", "r"));

        run(folder.getRoot());
        assertEquals(Arrays.asList("a", "b", "c", "d"), rows("select name from t order by n"));

        // On the second run every script is already logged, so nothing runs and the table keeps
        // its four rows.
        assertTrue(run(folder.getRoot()).contains("没有未执行的补丁脚本！"));
        assertEquals(4, rows("select name from t").size());
    }

    /** Runs a directory as the tool does, in a process of its own, so that its exit status shows. */
    public static void main(String[] args) {
        // args[0] is the database url and args[1] is the script path.
        new SqlScriptExecutor(args[0], "", "", "mysql", args[1]).dataInit();
    }

    @Test
    public void failingScriptRollsBackTheWholeBatchAndItsRecordsAndExitsWith1() throws Exception {
        script("patch_2026_01_01_mysql.sql", "insert into t values (1, 'a');");
        // This script fails because the table does not exist, so the insert from the earlier
        // script must be undone as well.
        script("patch_2026_01_02_mysql.sql", "insert into missing values (1);");

        // The connection is closed before the child JVM opens the same file database and is
        // reopened afterwards.
        db.close();
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), getClass().getName(), url, folder.getRoot().getPath())
                .redirectErrorStream(true).start();
        String output = new Scanner(process.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("回滚成功"));
        db = DriverManager.getConnection(url);
        assertEquals(0, rows("select name from t").size());
        // The log rows of the batch are rolled back too, so the same scripts stay pending for the
        // next run.
        assertEquals(0, rows("select filename from dcc_sql_script_exe_log").size());
    }

    @Test
    public void namedFileRunsOnceAndOnlyUnderTheNamingRule() throws Exception {
        File file = script("patch_2026_01_01_mysql.sql", "insert into t values (1, 'a');");
        run(file);
        assertEquals(Arrays.asList("a"), rows("select name from t"));
        // A second run of the same file is refused because the log already holds it.
        assertTrue(run(file).contains("该脚本已经执行过了！"));

        String sql = "insert into t values (2, 'x');";
        assertTrue(run(script("patch_2026_01_01_oracle.sql", sql)).contains("该脚本命名格式不符合规范！"));
        // A month and day without leading zeros break the naming rule even with the right suffix.
        assertTrue(run(script("patch_2026_1_1_mysql.sql", sql)).contains("该脚本命名格式不符合规范！"));
        // Neither rejected script inserted anything, so only the first row remains.
        assertEquals(1, rows("select name from t").size());
    }
}
