/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package com.alibaba.hologres.client;

/** A blackhole client: creates binlog readers of the server's tables. */
public class BlackholeClient {
    private final HoloConfig config;

    BlackholeClient(HoloConfig config) {
        this.config = config;
    }

    public BlackholeClientConfigPB.TableDesc toTableDesc(
            String database, String schema, String table) {
        return new BlackholeClientConfigPB.TableDesc(schema, table);
    }

    public String[] fieldsToColumnDescs(String[] fields) {
        return fields;
    }

    public BlackholeTableBinlogReader createBlackholeTableBinlogReader(
            BlackholeClientConfigPB.TableBinlogReaderCreateOptions options)
            throws BlackholeClientException {
        return new BlackholeTableBinlogReader(new HoloClient(config), options);
    }

    public void close() {}
}
