/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client;

import com.alibaba.hologres.client.HoloClient;
import com.alibaba.hologres.client.HoloConfig;
import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.hologres.client.model.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.hologres.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.hologres.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.hologres.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.hologres.com.aliyun.datahub.client.model.RecordEntry;
import shaded.hologres.com.aliyun.datahub.client.model.RecordSchema;
import shaded.hologres.com.aliyun.datahub.client.model.TupleRecordData;

/**
 * A client of HoloHub: a project is a database of the server at the endpoint, and the topic
 * "table_holobinlog" is the binlog of that table.
 */
public class DatahubClient {
    private static final String TOPIC_SUFFIX = "_holobinlog";
    private static final List<String> META =
            Arrays.asList("hg_binlog_lsn", "hg_binlog_event_type", "hg_binlog_timestamp_us");

    private final DatahubConfig config;
    private final Map<String, HoloClient> clients = new HashMap<>();

    DatahubClient(DatahubConfig config) {
        this.config = config;
    }

    /**
     * Unlike the SDK, which calls the endpoint over HTTP, this opens one JDBC HoloClient a project
     * and logs in with the account's id and key.
     */
    private synchronized HoloClient client(String project) {
        return clients.computeIfAbsent(
                project,
                p -> {
                    HoloConfig holoConfig = new HoloConfig();
                    holoConfig.setJdbcUrl(
                            "jdbc:postgresql://"
                                    + config.getEndpoint().replaceFirst("^https?://", "")
                                    + "/"
                                    + p);
                    holoConfig.setUsername(config.getAccount().getAccessId());
                    holoConfig.setPassword(config.getAccount().getAccessKey());
                    return new HoloClient(holoConfig);
                });
    }

    private static String table(String topic) {
        if (!topic.endsWith(TOPIC_SUFFIX)) {
            throw new DatahubClientException(
                    "NoSuchTopic", "Topic " + topic + " does not exist", null);
        }
        return topic.substring(0, topic.length() - TOPIC_SUFFIX.length());
    }

    /**
     * The topic's record schema: the binlog's LSN, event type and time, then the table's columns.
     */
    public GetTopicResult getTopic(String project, String topic) {
        try {
            List<String> fields = new ArrayList<>(META);
            for (Column column :
                    client(project).getTableSchema(table(topic), true).getColumnSchema()) {
                fields.add(column.getName());
            }
            return new GetTopicResult(new RecordSchema(fields));
        } catch (HoloClientException e) {
            throw new DatahubClientException("NoSuchTopic", e.getMessage(), e);
        }
    }

    /**
     * Reads up to limit records of a shard from the offset's sequence (when above 0) or time in ms
     * on.
     */
    public List<RecordEntry> getRecords(
            String project,
            String topic,
            RecordSchema schema,
            String shardId,
            long sequence,
            long timestampMs,
            int limit) {
        List<String> columns =
                schema.getFieldNames().subList(META.size(), schema.getFieldNames().size());
        try {
            List<RecordEntry> entries = new ArrayList<>();
            for (Object[] row :
                    client(project)
                            .readBinlog(
                                    table(topic),
                                    null,
                                    columns.toArray(new String[0]),
                                    Integer.parseInt(shardId),
                                    Math.max(sequence, 0),
                                    Math.max(timestampMs, 0) * 1000,
                                    limit)) {
                Object[] values = new Object[row.length - 1];
                System.arraycopy(row, 0, values, 0, 3);
                System.arraycopy(row, 4, values, 3, row.length - 4);
                long lsn = ((Number) row[0]).longValue();
                entries.add(
                        new RecordEntry(
                                shardId,
                                lsn,
                                ((Number) row[2]).longValue() / 1000,
                                new TupleRecordData(values)));
            }
            return entries;
        } catch (HoloClientException e) {
            throw new DatahubClientException("InternalServerError", e.getMessage(), e);
        }
    }

    public synchronized void close() {
        clients.values().forEach(HoloClient::close);
        clients.clear();
    }
}
