/*
 * Reads Hologres connection options from a table's configuration and runs short JDBC queries
 * against the server with them. Each query method opens its own connection through
 * createConnection. It closes the connection, the statement and the result in try-with-resources,
 * so no connection outlives a call. getHoloVersion fails hard on a bad reply, while
 * getNumberFrontends falls back to 0; isPublicCloudEnv only resolves the endpoint's host and opens
 * no connection.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.hologres.client.model.HoloVersion;
import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.flink.configuration.ReadableConfig;

/** JDBC utilities for Hologres. */
public class JDBCUtils {

    /**
     * Matches a major.minor.patch triple of digits; a reply holding 2.1.27 yields groups 2, 1 and
     * 27.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    public static JDBCOptions getJDBCOptions(ReadableConfig tableProperties) {
        // Argument order follows the JDBCOptions constructor: database, table, user, password,
        // endpoint.
        return new JDBCOptions(
                tableProperties.get(HologresConfigs.DATABASE),
                tableProperties.get(HologresConfigs.TABLE),
                tableProperties.get(HologresConfigs.USERNAME),
                tableProperties.get(HologresConfigs.PASSWORD),
                tableProperties.get(HologresConfigs.ENDPOINT));
    }

    /**
     * The caller owns the returned connection and must close it.
     */
    public static Connection createConnection(JDBCOptions options) throws SQLException {
        return DriverManager.getConnection(
                options.getDbUrl(), options.getUsername(), options.getPassword());
    }

    /** Parses the version that the server's hg_version() reports. */
    public static HoloVersion getHoloVersion(JDBCOptions options) {
        try (Connection connection = createConnection(options);
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT hg_version()")) {
            rs.next();
            String version = rs.getString(1);
            Matcher matcher = VERSION.matcher(version);
            // find() rather than matches(), so text around the version is allowed and the first
            // triple wins; a reply with no triple throws.
            if (!matcher.find()) {
                throw new IllegalStateException("Could not parse Hologres version " + version);
            }
            return new HoloVersion(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)));
        } catch (SQLException e) {
            // Connection and query failures are rethrown unchecked with the cause kept.
            throw new RuntimeException("Failed to get the Hologres version", e);
        }
    }

    /** The HoloHub endpoint of the connection: the server's own endpoint. */
    public static String getHolohubEndpoint(JDBCOptions options) {
        return options.getEndpoint();
    }

    /**
     * An endpoint whose host is not a loopback, link-local or private address is in the public
     * cloud.
     */
    public static boolean isPublicCloudEnv(JDBCOptions options) {
        String endpoint = options.getEndpoint();
        // The host is everything before the last colon, so "host:80" gives "host"; without a colon
        // lastIndexOf gives -1, clamped to 0, so the host is empty and the whole endpoint is
        // resolved instead.
        String host = endpoint.substring(0, Math.max(endpoint.lastIndexOf(':'), 0));
        try {
            InetAddress address = InetAddress.getByName(host.isEmpty() ? endpoint : host);
            return !(address.isLoopbackAddress()
                    || address.isSiteLocalAddress()
                    || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress());
        } catch (UnknownHostException e) {
            // A host that cannot be resolved counts as public.
            return true;
        }
    }

    /**
     * The number of frontends that the server reports in hg.number_of_frontends, 0 when it does not
     * tell.
     */
    public static int getNumberFrontends(JDBCOptions options) {
        try (Connection connection = createConnection(options);
                Statement statement = connection.createStatement();
                ResultSet rs =
                        statement.executeQuery(
                                "SELECT current_setting('hg.number_of_frontends', true)")) {
            rs.next();
            String frontends = rs.getString(1);
            // NULL or empty gives 0, and a non-numeric value also ends as 0 through the
            // NumberFormatException catch.
            return frontends == null || frontends.isEmpty() ? 0 : Integer.parseInt(frontends);
        } catch (SQLException | NumberFormatException e) {
            return 0;
        }
    }
}
