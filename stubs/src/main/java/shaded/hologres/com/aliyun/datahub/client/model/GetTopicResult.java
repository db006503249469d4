/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.model;

/** A topic: the binlog of a table. */
public class GetTopicResult {
    private final RecordSchema recordSchema;

    public GetTopicResult(RecordSchema recordSchema) {
        this.recordSchema = recordSchema;
    }

    public RecordSchema getRecordSchema() {
        return recordSchema;
    }
}
