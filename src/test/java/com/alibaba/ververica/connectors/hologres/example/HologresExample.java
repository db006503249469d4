package com.alibaba.ververica.connectors.hologres.example;

import com.alibaba.ververica.connectors.hologres.HologresTestUtils;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.ResultKind;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableResult;

/**
 * The start example: runs the statements of a SQL file in a local Flink and prints what queries
 * return. A statement after a "-- hologres" line runs on the Hologres server instead.
 */
public class HologresExample {

    public static void main(String[] args) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (String name : new String[] {"ENDPOINT", "DATABASE", "USERNAME", "PASSWORD"}) {
            script = script.replace("${HOLO_" + name + "}", System.getenv("HOLO_" + name));
        }
        TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        for (String statement : script.split(";\\s*\n")) {
            statement = statement.trim();
            if (statement.startsWith("-- hologres")) {
                System.out.println("hologres> " + statement.substring(11).trim());
                try (Connection connection = JDBCUtils.createConnection(HologresTestUtils.jdbcOptions("t"));
                        Statement jdbc = connection.createStatement()) {
                    if (jdbc.execute(statement.substring(11))) {
                        HologresTestUtils.print(jdbc.getResultSet());
                    }
                }
            } else if (!statement.isEmpty()) {
                System.out.println("flink> " + statement);
                TableResult result = tEnv.executeSql(statement);
                boolean insert = statement.replaceAll("(?m)^--.*$", "").trim().toUpperCase().startsWith("INSERT");
                if (result.getResultKind() == ResultKind.SUCCESS_WITH_CONTENT && !insert) {
                    result.print();
                } else {
                    result.await();
                }
            }
        }
    }
}
