/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package com.alibaba.hologres.client;

import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.hologres.client.model.TableName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shaded.blackholeclientjni.com.alibaba.blink.dataformat.BinaryRow;

/**
 * Reads the binlog of a table's shards. Each row holds the projected columns: the table's columns,
 * then the LSN, the event type and the time in microseconds.
 */
public class BlackholeTableBinlogReader {
    private static final long IDLE_WAIT_MS = 100;

    private final HoloClient client;
    private final BlackholeClientConfigPB.TableBinlogReaderCreateOptions options;
    private final String[] columns;
    /** Shard to the LSN and the time in microseconds that its next read starts from. */
    private final Map<Integer, long[]> positions = new LinkedHashMap<>();

    BlackholeTableBinlogReader(
            HoloClient client, BlackholeClientConfigPB.TableBinlogReaderCreateOptions options) {
        this.client = client;
        this.options = options;
        this.columns = Arrays.copyOf(options.projections, options.projections.length - 3);
        options.shardIds.forEach(shard -> positions.put(shard, new long[2]));
    }

    /** Reads the shard from the LSN on. */
    public void seek(int shardId, long lsn) {
        positions.put(shardId, new long[] {lsn, 0});
    }

    /** Reads the shard from the time in microseconds on. */
    public void seek(int shardId, int cursorType, long timeUs) {
        positions.put(shardId, new long[] {0, Math.max(timeUs, 0)});
    }

    /** The rows of the next shard that has new ones; no rows when none has. */
    public GetNextResult getNext() throws BlackholeClientException {
        try {
            String table =
                    new TableName(options.tableDesc.schema, options.tableDesc.table).getFullName();
            for (Map.Entry<Integer, long[]> position : positions.entrySet()) {
                long[] from = position.getValue();
                List<Object[]> entries =
                        client.readBinlog(
                                table,
                                null,
                                columns,
                                position.getKey(),
                                from[0],
                                from[1],
                                options.preReadBatchSize);
                if (!entries.isEmpty()) {
                    GetNextResult result = new GetNextResult(position.getKey());
                    for (Object[] entry : entries) {
                        Object[] values = Arrays.copyOfRange(entry, 4, entry.length + 3);
                        System.arraycopy(entry, 0, values, columns.length, 3);
                        result.rows.rows.add(BinaryRow.of(values));
                        from[0] = ((Number) entry[0]).longValue() + 1;
                    }
                    return result;
                }
            }
            Thread.sleep(IDLE_WAIT_MS);
            return new GetNextResult(-1);
        } catch (HoloClientException | InterruptedException e) {
            throw new BlackholeClientException("Failed to read the binlog", e);
        }
    }

    public void setWaitReqsBeforeClose(boolean wait) {}

    public void close() {
        client.close();
    }

    /** The rows read from one shard. */
    public static class GetNextResult {
        public final int shardId;
        public final Rows rows = new Rows();

        GetNextResult(int shardId) {
            this.shardId = shardId;
        }
    }

    /** A list of binary rows. */
    public static class Rows {
        private final List<BinaryRow> rows = new ArrayList<>();

        public int size() {
            return rows.size();
        }

        public BinaryRow GetRow(int i) {
            return rows.get(i);
        }
    }
}
