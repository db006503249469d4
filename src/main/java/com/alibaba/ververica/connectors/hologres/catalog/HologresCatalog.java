package com.alibaba.ververica.connectors.hologres.catalog;

import com.alibaba.hologres.client.HoloClient;
import com.alibaba.hologres.client.HoloConfig;
import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.hologres.client.model.TableName;
import com.alibaba.hologres.client.model.TableSchema;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.HologresCatalogOptions;
import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.factory.HologresDynamicTableFactory;
import com.alibaba.ververica.connectors.hologres.utils.HoloExceptionUtils;
import com.alibaba.ververica.connectors.hologres.utils.PostgresTypeUtil;
import com.alibaba.ververica.connectors.hologres.utils.SchemaUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.flink.table.catalog.AbstractCatalog;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogDatabase;
import org.apache.flink.table.catalog.CatalogDatabaseImpl;
import org.apache.flink.table.catalog.CatalogFunction;
import org.apache.flink.table.catalog.CatalogPartition;
import org.apache.flink.table.catalog.CatalogPartitionSpec;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.FunctionNotExistException;
import org.apache.flink.table.catalog.exceptions.TableAlreadyExistException;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.table.catalog.stats.CatalogColumnStatistics;
import org.apache.flink.table.catalog.stats.CatalogTableStatistics;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * A catalog of a Hologres database: its schemas are the catalog's databases and their tables the
 * catalog's tables, read and written by the 'hologres' connector.
 */
public class HologresCatalog extends AbstractCatalog {
    /**
     * Options with this prefix become Hologres table properties, with the prefix stripped. They
     * are never passed on as connector options.
     */
    private static final String TABLE_PROPERTY_PREFIX = "table_property.";

    private final String database;
    private final String username;
    private final String password;
    private final String endpoint;
    private final boolean ignoreNonPersistedOptions;
    private final Map<String, String> options;

    public HologresCatalog(
            String name,
            String database,
            String username,
            String password,
            String endpoint,
            boolean ignoreNonPersistedOptions,
            Map<String, String> options) {
        // "public" is the default schema, and so the catalog's default database.
        super(name, "public");
        this.database = database;
        this.username = username;
        this.password = password;
        this.endpoint = endpoint;
        this.ignoreNonPersistedOptions = ignoreNonPersistedOptions;
        this.options = options;
    }

    /** Runs the work on a new client of the database; failures become CatalogExceptions. */
    private <T> T sql(HoloClient.SqlFunction<T> work) {
        // Every call opens a new client and closes it once the work is done.
        try (HoloClient client = new HoloClient(config())) {
            // get blocks until the work ends. Its failure arrives wrapped, so every Exception is
            // caught.
            return client.sql(work).get();
        } catch (Exception e) {
            // A missing database is reported by its name instead of as a generic failure.
            if (HoloExceptionUtils.isDatabaseNotFoundException(e, database)) {
                throw new CatalogException(
                        String.format("Hologres database %s does not exist.", database), e);
            }
            throw new CatalogException("Failed to run the Hologres catalog's statement", e);
        }
    }

    private List<String> query(String sql, String... params) {
        return sql(
                conn -> {
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        for (int i = 0; i < params.length; i++) {
                            // JDBC parameters are numbered from 1.
                            ps.setString(i + 1, params[i]);
                        }
                        List<String> values = new ArrayList<>();
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                // Only the first column of each row is kept.
                                values.add(rs.getString(1));
                            }
                        }
                        return values;
                    }
                });
    }

    /** The identifiers, quoted and joined by commas. */
    private static String quote(String... identifiers) {
        // Embedded quotes are doubled: a"b becomes "a""b".
        return Stream.of(identifiers)
                .map(name -> "\"" + name.replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(", "));
    }

    private static String fullName(ObjectPath path) {
        return new TableName(path.getDatabaseName(), path.getObjectName()).getFullName();
    }

    @Override
    public void open() {
        // Opening runs a trivial query, so bad connection settings or a missing database fail here
        // as a CatalogException.
        query("SELECT 1");
    }

    @Override
    public void close() {}

    @Override
    public List<String> listDatabases() {
        // The Java "\\_" reaches SQL as \_, which makes the underscore literal. Only schemas
        // starting with "pg_" are dropped, and "pgx" stays.
        return query(
                "SELECT schema_name FROM information_schema.schemata WHERE schema_name NOT LIKE 'pg\\_%'"
                        + " AND schema_name NOT IN ('information_schema', 'hologres')");
    }

    @Override
    public CatalogDatabase getDatabase(String databaseName) throws DatabaseNotExistException {
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
        // Schemas carry no properties or comment.
        return new CatalogDatabaseImpl(Collections.emptyMap(), null);
    }

    @Override
    public boolean databaseExists(String databaseName) {
        // Every check lists all schemas again.
        return listDatabases().contains(databaseName);
    }

    @Override
    public List<String> listTables(String databaseName) throws DatabaseNotExistException {
        // This throws DatabaseNotExistException for an unknown schema before anything is listed.
        getDatabase(databaseName);
        return query(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_type = 'BASE TABLE'",
                databaseName);
    }

    @Override
    public List<String> listViews(String databaseName) throws DatabaseNotExistException {
        getDatabase(databaseName);
        return Collections.emptyList();
    }

    @Override
    public CatalogBaseTable getTable(ObjectPath tablePath) throws TableNotExistException {
        if (!tableExists(tablePath)) {
            throw new TableNotExistException(getName(), tablePath);
        }
        // The plain "schema.table" form goes to the client and into the table option. DDL and
        // existence checks use fullName instead.
        String table = tablePath.getDatabaseName() + "." + tablePath.getObjectName();
        TableSchema tableSchema;
        try (HoloClient client = new HoloClient(config())) {
            tableSchema = client.getTableSchema(table, true);
        } catch (HoloClientException e) {
            throw new CatalogException("Failed to read the schema of Hologres table " + table, e);
        }
        Map<String, String> tableOptions = new HashMap<>();
        options.forEach(
                (key, value) -> {
                    // Every other catalog option is copied into each table's options. The
                    // connection settings below overwrite any option with the same key.
                    if (!key.startsWith(TABLE_PROPERTY_PREFIX)
                            && !key.equals(
                                    HologresCatalogOptions.IGNORE_NON_PERSISTED_OPTIONS.key())) {
                        tableOptions.put(key, value);
                    }
                });
        tableOptions.put(FactoryUtil.CONNECTOR.key(), HologresDynamicTableFactory.IDENTIFIER);
        tableOptions.put(HologresConfigs.ENDPOINT.key(), endpoint);
        tableOptions.put(HologresConfigs.DATABASE.key(), database);
        tableOptions.put(HologresConfigs.USERNAME.key(), username);
        tableOptions.put(HologresConfigs.PASSWORD.key(), password);
        tableOptions.put(HologresConfigs.TABLE.key(), table);
        // A partition parent table gets its partition column as its one partition key.
        List<String> partitionKeys =
                tableSchema.isPartitionParentTable()
                        ? Collections.singletonList(tableSchema.getPartitionInfo())
                        : Collections.emptyList();
        return CatalogTable.of(
                SchemaUtils.convertToFlinkSchema(tableSchema), null, partitionKeys, tableOptions);
    }

    private HoloConfig config() {
        return HologresTableSchema.createConfig(
                new JDBCOptions(database, null, username, password, endpoint));
    }

    @Override
    public boolean tableExists(ObjectPath tablePath) {
        // to_regclass gives NULL instead of an error for an unknown name. The boolean comes back
        // as text, "t" for true.
        return "t".equals(query("SELECT to_regclass(?) IS NOT NULL", fullName(tablePath)).get(0));
    }

    @Override
    public void dropTable(ObjectPath tablePath, boolean ignoreIfNotExists)
            throws TableNotExistException {
        if (!tableExists(tablePath)) {
            if (ignoreIfNotExists) {
                return;
            }
            throw new TableNotExistException(getName(), tablePath);
        }
        sql(conn -> conn.createStatement().execute("DROP TABLE " + fullName(tablePath)));
    }

    /**
     * Creates the Hologres table with its primary key and sets its table properties, the catalog's
     * and the table's own "table_property." options, in one transaction.
     */
    @Override
    public void createTable(ObjectPath tablePath, CatalogBaseTable table, boolean ignoreIfExists)
            throws TableAlreadyExistException, DatabaseNotExistException {
        // This throws DatabaseNotExistException before the table is checked.
        getDatabase(tablePath.getDatabaseName());
        if (tableExists(tablePath)) {
            if (ignoreIfExists) {
                return;
            }
            throw new TableAlreadyExistException(getName(), tablePath);
        }
        Map<String, String> properties = new HashMap<>();
        // Catalog-wide properties come first, so the table's own property of the same name
        // overrides them.
        options.forEach(
                (key, value) -> {
                    if (key.startsWith(TABLE_PROPERTY_PREFIX)) {
                        properties.put(key.substring(TABLE_PROPERTY_PREFIX.length()), value);
                    }
                });
        for (Map.Entry<String, String> option : table.getOptions().entrySet()) {
            // The prefix is matched in any case, and the rest of the key keeps its case:
            // "TABLE_PROPERTY.orientation" gives "orientation".
            if (option.getKey().toLowerCase().startsWith(TABLE_PROPERTY_PREFIX)) {
                properties.put(
                        option.getKey().substring(TABLE_PROPERTY_PREFIX.length()),
                        option.getValue());
            } else if (!ignoreNonPersistedOptions) {
                throw new CatalogException(
                        String.format(
                                "Option '%s' is not persisted by the Hologres catalog; set '%s' to ignore it.",
                                option.getKey(),
                                HologresCatalogOptions.IGNORE_NON_PERSISTED_OPTIONS.key()));
            }
        }
        // This relies on being handed a resolved table. Any other table throws ClassCastException.
        ResolvedCatalogTable resolved = (ResolvedCatalogTable) table;
        List<String> columns = new ArrayList<>();
        for (Column column : resolved.getResolvedSchema().getColumns()) {
            // A type that is not nullable adds NOT NULL. Types come from PostgresTypeUtil.
            columns.add(
                    String.format(
                            "%s %s%s",
                            quote(column.getName()),
                            PostgresTypeUtil.toPostgresType(column.getDataType()),
                            column.getDataType().getLogicalType().isNullable() ? "" : " NOT NULL"));
        }
        // A primary key is added as a table constraint on its quoted columns.
        resolved.getResolvedSchema()
                .getPrimaryKey()
                .map(pk -> pk.getColumns().toArray(new String[0]))
                .ifPresent(pk -> columns.add("PRIMARY KEY (" + quote(pk) + ")"));
        List<String> partitionKeys = resolved.getPartitionKeys();
        // Two partition keys, such as (a, b), are rejected before any SQL runs.
        if (partitionKeys.size() > 1) {
            throw new CatalogException("Hologres tables are partitioned by one column at most.");
        }
        String ddl =
                String.format(
                        "CREATE TABLE %s (%s)%s",
                        fullName(tablePath),
                        String.join(", ", columns),
                        partitionKeys.isEmpty()
                                ? ""
                                : " PARTITION BY LIST (" + quote(partitionKeys.get(0)) + ")");
        sql(
                conn -> {
                    // With autocommit off, the table and its properties commit together, and a
                    // failure leaves no table behind.
                    conn.setAutoCommit(false);
                    try (Statement statement = conn.createStatement();
                            PreparedStatement property =
                                    conn.prepareStatement("CALL set_table_property(?, ?, ?)")) {
                        statement.execute(ddl);
                        for (Map.Entry<String, String> entry : properties.entrySet()) {
                            property.setString(1, fullName(tablePath));
                            property.setString(2, entry.getKey());
                            property.setString(3, entry.getValue());
                            property.execute();
                        }
                        conn.commit();
                    } catch (SQLException e) {
                        // Rolled back, then rethrown so that sql() turns it into a
                        // CatalogException.
                        conn.rollback();
                        throw e;
                    }
                    // The work has no result to return.
                    return null;
                });
    }

    // ------------------------------------------------------------------------
    // Functions, statistics and partitions: none; everything else is unsupported.
    // ------------------------------------------------------------------------

    @Override
    public List<String> listFunctions(String dbName) {
        return Collections.emptyList();
    }

    @Override
    public CatalogFunction getFunction(ObjectPath functionPath) throws FunctionNotExistException {
        throw new FunctionNotExistException(getName(), functionPath);
    }

    @Override
    public boolean functionExists(ObjectPath functionPath) {
        return false;
    }

    @Override
    public CatalogTableStatistics getTableStatistics(ObjectPath tablePath) {
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getTableColumnStatistics(ObjectPath tablePath) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    @Override
    public CatalogTableStatistics getPartitionStatistics(
            ObjectPath tablePath, CatalogPartitionSpec spec) {
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getPartitionColumnStatistics(
            ObjectPath tablePath, CatalogPartitionSpec spec) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath tablePath) {
        return Collections.emptyList();
    }

    @Override
    public List<CatalogPartitionSpec> listPartitions(
            ObjectPath tablePath, CatalogPartitionSpec spec) {
        return Collections.emptyList();
    }

    @Override
    public List<CatalogPartitionSpec> listPartitionsByFilter(
            ObjectPath tablePath, List<Expression> filters) {
        return Collections.emptyList();
    }

    @Override
    public CatalogPartition getPartition(ObjectPath tablePath, CatalogPartitionSpec spec) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean partitionExists(ObjectPath tablePath, CatalogPartitionSpec spec) {
        return false;
    }

    @Override
    public void createDatabase(String name, CatalogDatabase database, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropDatabase(String name, boolean ignoreIfNotExists, boolean cascade) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterDatabase(String name, CatalogDatabase newDatabase, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameTable(ObjectPath tablePath, String newTableName, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTable(
            ObjectPath tablePath, CatalogBaseTable newTable, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createPartition(
            ObjectPath tablePath,
            CatalogPartitionSpec spec,
            CatalogPartition partition,
            boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropPartition(
            ObjectPath tablePath, CatalogPartitionSpec spec, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartition(
            ObjectPath tablePath,
            CatalogPartitionSpec spec,
            CatalogPartition newPartition,
            boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createFunction(ObjectPath path, CatalogFunction function, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterFunction(
            ObjectPath path, CatalogFunction newFunction, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropFunction(ObjectPath path, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTableStatistics(
            ObjectPath path, CatalogTableStatistics statistics, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTableColumnStatistics(
            ObjectPath path, CatalogColumnStatistics statistics, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionStatistics(
            ObjectPath path,
            CatalogPartitionSpec spec,
            CatalogTableStatistics statistics,
            boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionColumnStatistics(
            ObjectPath path,
            CatalogPartitionSpec spec,
            CatalogColumnStatistics statistics,
            boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }
}
