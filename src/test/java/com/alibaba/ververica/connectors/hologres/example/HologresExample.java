/*
 * Reads the SQL script named by the first argument, fills the ${HOLO_...} placeholders from
 * environment variables and splits it into statements. A statement that starts with a "--
 * hologres" line runs over JDBC on the server. A SET 'key' = 'value' statement sets a Flink
 * option, and any other statement runs in a streaming TableEnvironment. Query results go to
 * printUntilIdle, which stops after three seconds without a row.
 */
package com.alibaba.ververica.connectors.hologres.example;

import com.alibaba.ververica.connectors.hologres.HologresTestUtils;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.ResultKind;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableResult;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;

/**
 * The start example: runs the statements of a SQL file in a local Flink and prints what queries
 * return. A statement after a "-- hologres" line runs on the Hologres server instead.
 */
public class HologresExample {
    /**
     * Case-insensitive and matched against the whole statement: SET 'a.b' = 'x' gives key a.b and
     * value x; the value may be empty but cannot contain a quote.
     */
    private static final Pattern OPTION =
            Pattern.compile("(?i)SET\\s+'([^']+)'\\s*=\\s*'([^']*)'");

    /**
     * Prints the rows of a query until none came for three seconds; a binlog query never ends by
     * itself. A failure that ends the query is thrown.
     */
    private static void printUntilIdle(CloseableIterator<Row> rows) throws Exception {
        // Written by the printer thread and read by the waiting loop, hence atomic; it starts at
        // now, so a query with no rows ends after three seconds.
        AtomicLong lastRow = new AtomicLong(System.currentTimeMillis());
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        // The printer thread drains the iterator because forEachRemaining blocks for as long as an
        // unbounded query runs.
        Thread printer =
                new Thread(
                        () -> {
                            try {
                                rows.forEachRemaining(row -> {
                                    System.out.println(row);
                                    lastRow.set(System.currentTimeMillis());
                                });
                            } catch (RuntimeException e) {
                                // Only a RuntimeException is kept for the caller; the waiting loop
                                // ends once the thread has died.
                                failure.set(e);
                            }
                        });
        // Daemon, so a printer still blocked in the iterator cannot keep the JVM alive.
        printer.setDaemon(true);
        printer.start();
        // Polls every 100 ms until the printer ends or 3000 ms pass without a row; with rows at 0
        // s and 1 s, the loop stops near 4 s.
        while (printer.isAlive() && System.currentTimeMillis() - lastRow.get() < 3000) {
            Thread.sleep(100);
        }
        // The failure is read only if the printer has ended; when it is still alive at idle time,
        // anything it throws after close is ignored.
        RuntimeException failed = printer.isAlive() ? null : failure.get();
        // Closing the iterator ends the query even while the printer is still blocked in it.
        rows.close();
        if (failed != null) {
            throw failed;
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] must name the script file, which is read as UTF-8.
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (String name : new String[] {"ENDPOINT", "DATABASE", "USERNAME", "PASSWORD"}) {
            // All four HOLO_ variables must be set: String.replace throws NullPointerException
            // when getenv returns null.
            script = script.replace("${HOLO_" + name + "}", System.getenv("HOLO_" + name));
        }
        TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // Splits at a semicolon followed by optional whitespace and a newline; a semicolon inside
        // a line does not split, and a final statement without a semicolon is kept.
        for (String statement : script.split(";\\s*\n")) {
            statement = statement.trim();
            // "-- hologres" is 11 characters, so substring(11) leaves the server statement, which
            // may start on the next line.
            if (statement.startsWith("-- hologres")) {
                System.out.println("hologres> " + statement.substring(11).trim());
                // A fresh connection and statement per server statement, both closed once it has
                // run.
                try (Connection connection =
                                JDBCUtils.createConnection(HologresTestUtils.jdbcOptions("t"));
                        Statement jdbc = connection.createStatement()) {
                    // execute returns true only when the statement produced a result set, so only
                    // then is anything printed.
                    if (jdbc.execute(statement.substring(11))) {
                        HologresTestUtils.print(jdbc.getResultSet());
                    }
                }
            } else if (!statement.isEmpty()) {
                System.out.println("flink> " + statement);
                // SET of a job option, as Flink's SQL client takes it
                String sql = statement.replaceAll("(?m)^--.*$", "").trim();
                // Comment lines are stripped only for matching the SET form and for the INSERT
                // check; executeSql still gets the original text.
                Matcher option = OPTION.matcher(sql);
                if (option.matches()) {
                    tEnv.getConfig().set(option.group(1), option.group(2));
                    continue;
                }
                TableResult result = tEnv.executeSql(statement);
                // An INSERT also returns content, so it is awaited instead of printed, and the
                // script only goes on once the job has finished.
                boolean insert = sql.toUpperCase().startsWith("INSERT");
                // Queries with content are printed until idle; DDL and other statements without
                // content are awaited.
                if (result.getResultKind() == ResultKind.SUCCESS_WITH_CONTENT && !insert) {
                    printUntilIdle(result.collect());
                } else {
                    result.await();
                }
            }
        }
    }
}
