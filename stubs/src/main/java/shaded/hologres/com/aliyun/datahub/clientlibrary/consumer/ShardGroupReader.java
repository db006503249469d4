/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.clientlibrary.consumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import shaded.hologres.com.aliyun.datahub.client.DatahubClient;
import shaded.hologres.com.aliyun.datahub.client.model.RecordEntry;
import shaded.hologres.com.aliyun.datahub.client.model.RecordSchema;
import shaded.hologres.com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.models.Offset;

/** Reads the records of a group of shards of a topic, one at a time. */
public class ShardGroupReader {
    private final String project;
    private final String topic;
    private final ConsumerConfig config;
    private final Map<String, Offset> offsets = new HashMap<>();
    private final Queue<RecordEntry> buffer = new ArrayDeque<>();
    private RecordSchema schema;

    public ShardGroupReader(String project, String topic, ConsumerConfig config) {
        this.project = project;
        this.topic = topic;
        this.config = config;
    }

    /** Reads the given shards from their offsets on. */
    public void createShardReader(Map<String, Offset> shardOffsets) {
        offsets.putAll(shardOffsets);
    }

    /** The next record of any shard, or null when no shard has a new one. */
    public RecordEntry read() {
        // Fetches synchronously, only once the buffer is empty, where the SDK reads shards in
        // background threads.
        if (buffer.isEmpty()) {
            DatahubClient client = config.getClientProvider().getClient();
            if (schema == null) {
                schema = client.getTopic(project, topic).getRecordSchema();
            }
            for (Map.Entry<String, Offset> shard : offsets.entrySet()) {
                Offset from = shard.getValue();
                for (RecordEntry entry :
                        client.getRecords(
                                project,
                                topic,
                                schema,
                                shard.getKey(),
                                from.getSequence(),
                                from.getTimestamp(),
                                config.getFetchSize())) {
                    buffer.add(entry);
                    shard.setValue(new Offset(entry.getSequence() + 1, from.getTimestamp()));
                }
            }
        }
        return buffer.poll();
    }

    public void close() {
        config.getClientProvider().getClient().close();
    }
}
