/*
 * Tests the command-line entry point SqlExecutor.main. Incomplete, unknown or valueless arguments
 * must print the help text, and a dm url with a matching script in the folder must get as far as a
 * database connection, which fails here with exit status 1.
 */
package com.melnelor.dasc.sqlPatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SqlExecutorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captures what SqlExecutor.main prints by swapping System.out for a buffer; the finally
     * restores the real stream even when main throws, so later tests still print normally.
     */
    private String main(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            SqlExecutor.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void helpForNoArgumentsMissingValueOrUnknownFlag() {
        assertTrue(main().contains("使用帮助"));
        assertTrue(main("-u").contains("使用帮助"));
        // A flag followed by another flag counts as a missing value.
        assertTrue(main("-u", "-n").contains("使用帮助"));
        assertTrue(main("-x", "value").contains("使用帮助"));
        // Name and password without -u are still incomplete, so help is expected.
        assertTrue(main("-n", "user", "-p", "pass").contains("使用帮助"));
    }

    /** A dm url reaches the dameng platform: its script is found and DmDriver tries to connect. */
    @Test
    public void damengUrlRunsDamengScripts() throws Exception {
        // An empty file is enough, because only its dameng-style name matters for it to be picked
        // up.
        new File(folder.getRoot(), "patch_2026_01_01_dameng.sql").createNewFile();
        // This runs in a child JVM with the test classpath so that the tool's exit status can be
        // read; nothing should accept a connection on port 1 of the loopback address.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SqlExecutor.class.getName(),
                "-u", "jdbc:dm://127.0.0.1:1", "-n", "user", "-p", "pass", "-h", folder.getRoot().getPath())
                .redirectErrorStream(true).start();
        // The "\\A" delimiter reads all of the merged stdout and stderr as one token. Reading it
        // before waitFor keeps the child from blocking on a full pipe.
        String output = new Scanner(process.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("数据库连接失败！"));
    }
}
