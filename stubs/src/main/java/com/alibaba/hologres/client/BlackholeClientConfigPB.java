/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package com.alibaba.hologres.client;

import java.util.ArrayList;
import java.util.List;

/** The blackhole client's settings; each one is its own builder. */
public class BlackholeClientConfigPB {

    /** Threads of the client; the stand-in reads in the caller's thread. */
    public static class WorkPoolConfig {
        public static WorkPoolConfig newBuilder() {
            return new WorkPoolConfig();
        }

        public WorkPoolConfig setPoolThreadsCnt(int threads) {
            return this;
        }

        public WorkPoolConfig build() {
            return this;
        }
    }

    /** Where the client's logging configuration is; the stand-in logs nothing. */
    public static class SysConfig {
        public static SysConfig newBuilder() {
            return new SysConfig();
        }

        public SysConfig setAlogConfPath(String alogConfPath) {
            return this;
        }

        public SysConfig build() {
            return this;
        }
    }

    /** Write batching; the stand-in does not write. */
    public static class BatchConfig {
        public static BatchConfig newBuilder() {
            return new BatchConfig();
        }

        public BatchConfig setMaxWriteRecord(int records) {
            return this;
        }

        public BatchConfig build() {
            return this;
        }
    }

    /** Monitoring; the stand-in reports nothing. */
    public static class KmonitorConfig {
        public static KmonitorConfig newBuilder() {
            return new KmonitorConfig();
        }

        public KmonitorConfig setSessionName(String sessionName) {
            return this;
        }

        public KmonitorConfig build() {
            return this;
        }
    }

    /** The client's settings. */
    public static class BlackholeClientConfig {
        public static BlackholeClientConfig newBuilder() {
            return new BlackholeClientConfig();
        }

        public BlackholeClientConfig setWorkpoolConfig(WorkPoolConfig config) {
            return this;
        }

        public BlackholeClientConfig setSysConfig(SysConfig sysConfig) {
            return this;
        }

        public BlackholeClientConfig setBatchConfig(BatchConfig config) {
            return this;
        }

        public BlackholeClientConfig setKmonConfig(KmonitorConfig config) {
            return this;
        }

        public BlackholeClientConfig build() {
            return this;
        }
    }

    /** A table: schema and name. */
    public static class TableDesc {
        public final String schema;
        public final String table;

        TableDesc(String schema, String table) {
            this.schema = schema;
            this.table = table;
        }
    }

    /** What a binlog reader reads: the table, its projected columns and the shards. */
    public static class TableBinlogReaderCreateOptions {
        TableDesc tableDesc;
        String[] projections;
        final List<Integer> shardIds = new ArrayList<>();
        int preReadBatchSize = 1024;

        public static Builder newBuilder() {
            return new Builder();
        }

        /** Builds the options. */
        public static class Builder {
            private final TableBinlogReaderCreateOptions options =
                    new TableBinlogReaderCreateOptions();

            public Builder setTableDesc(TableDesc tableDesc) {
                options.tableDesc = tableDesc;
                return this;
            }

            public Builder setProjections(String[] projections) {
                options.projections = projections;
                return this;
            }

            public Builder setPreReadQueueSize(int size) {
                return this;
            }

            public Builder setPreReadBatchSize(int size) {
                options.preReadBatchSize = size;
                return this;
            }

            public Builder setRetry(boolean retry) {
                return this;
            }

            public Builder setRpcTimeoutMs(int timeoutMs) {
                return this;
            }

            public Builder addShardIds(int shardId) {
                options.shardIds.add(shardId);
                return this;
            }

            public TableBinlogReaderCreateOptions build() {
                return options;
            }
        }
    }
}
