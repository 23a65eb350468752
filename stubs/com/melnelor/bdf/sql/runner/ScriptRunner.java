// Stand-in for ScriptRunner of the base library, which no registry serves: only what this tool
// calls. It runs each statement on the given connection and never commits or rolls back itself.
package com.melnelor.bdf.sql.runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ScriptRunner {
    private final Connection connection;
    private boolean autoCommit;
    private boolean stopOnError;
    private boolean sendFullScript;
    private String delimiter = ";";
    private boolean fullLineDelimiter;
    private PrintWriter logWriter;

    public ScriptRunner(Connection connection) {
        this.connection = connection;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public void setSendFullScript(boolean sendFullScript) {
        this.sendFullScript = sendFullScript;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setFullLineDelimiter(boolean fullLineDelimiter) {
        this.fullLineDelimiter = fullLineDelimiter;
    }

    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    /**
     * Splits the script on the delimiter that ends a line (or stands on a line of its own when
     * fullLineDelimiter is set), passes over "--" comment lines and runs each statement in turn.
     */
    public void runScript(Reader reader) throws IOException, SQLException {
        if (connection.getAutoCommit() != autoCommit) {
            connection.setAutoCommit(autoCommit);
        }
        BufferedReader in = new BufferedReader(reader);
        StringBuilder command = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (!sendFullScript && trimmed.startsWith("--")) {
                continue;
            }
            boolean ends = !sendFullScript && (fullLineDelimiter ? trimmed.equals(delimiter) : trimmed.endsWith(delimiter));
            if (ends) {
                command.append(line, 0, line.lastIndexOf(delimiter));
                execute(command.toString());
                command.setLength(0);
            } else {
                command.append(line).append('\n');
            }
        }
        execute(command.toString());
    }

    private void execute(String sql) throws SQLException {
        if (sql.trim().isEmpty()) {
            return;
        }
        if (logWriter != null) {
            logWriter.println(sql);
            logWriter.flush();
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            if (stopOnError) {
                throw e;
            }
            e.printStackTrace();
        }
    }
}
