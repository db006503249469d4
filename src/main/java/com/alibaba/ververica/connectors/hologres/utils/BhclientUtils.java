/*
 * Prepares the native binlog client: generate writes the bundled logging config into a temp
 * directory, with its log directory pointed at the current log file's folder.
 * generateBlackholeClientConfig puts that path into one protobuf config, together with the thread
 * pool size, the batch size and a session name taken from the endpoint. The remaining helpers
 * convert between raw byte arrays and BinaryRow views, and treat the high bit of a row's header
 * byte as an empty marker that bytesToBinaryRow turns into null.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.hologres.client.BlackholeClientConfigPB;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.blackholeclientjni.com.alibaba.blink.dataformat.BinaryRow;
import shaded.blackholeclientjni.com.alibaba.blink.memory.MemorySegment;
import shaded.blackholeclientjni.com.alibaba.blink.memory.MemorySegmentFactory;

/** Utilities for bhclient. */
public class BhclientUtils {

    private static final Logger LOG = LoggerFactory.getLogger(BhclientUtils.class);

    /**
     * Prefers the jna.tmpdir system property and falls back to the working directory when it is
     * unset or empty. The result has no trailing slash, so callers append "/" themselves.
     */
    public static String getTempPath() {
        String tempPath = System.getProperty("jna.tmpdir");
        if (tempPath == null || tempPath.isEmpty()) {
            tempPath = System.getProperty("user.dir");
        }
        return tempPath;
    }

    /**
     * Returns a directory ending in "/": with log.file=/opt/flink/log/tm.log it gives
     * /opt/flink/log/, and with log.file=tm.log (no slash) it gives ./. With no log.file property
     * it gives ./logs/, the same text the resource template contains.
     */
    public static String getLogFileParent() {
        String dir;
        String logFile = System.getProperty("log.file");
        if (logFile != null) {
            int lastSlashPos = logFile.lastIndexOf('/');
            String logDir = lastSlashPos >= 0 ? logFile.substring(0, lastSlashPos + 1) : "./";
            dir = logDir.endsWith("/") ? logDir : logDir + "/";
        } else {
            dir = "./logs/";
        }
        return dir;
    }

    /**
     * Synchronized so two threads in this JVM cannot write the same file at once. A file that
     * already exists is left untouched, so its log directory stays whatever the first writer put
     * there. Resource text is read and written with the platform default charset.
     */
    private static synchronized boolean extractResources(
            String fileName, String outputPath, String logFileParent) throws IOException {
        InputStream is =
                BhclientUtils.class.getResourceAsStream("/" + fileName);
        if (is == null) {
            throw new IOException("Resource file " + fileName + " not found");
        }
        String content = IOUtils.toString(is);
        if (content == null) {
            throw new IOException("failed to convert resource file " + fileName + " to String");
        }
        // replace ./logs/ with the directory of the current log file
        content = content.replace("./logs/", logFileParent);
        try {
            String pathName = outputPath + "/" + fileName;
            File unpackedFile = new File(pathName);
            if (unpackedFile.exists()) {
                LOG.warn("path: {} already existed", pathName);
                return true;
            }
            FileUtils.writeStringToFile(unpackedFile, content);
            // Grants execute permission to all users, not just the owner.
            unpackedFile.setExecutable(true, false);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return true;
    }

    /**
     * Returns a path built from the same tempPath and fileName that extractResources wrote to, so
     * the two must stay in step.
     */
    public static String generate() throws IOException {
        String tempPath = getTempPath();
        String logFileParent = getLogFileParent();
        String fileName = "bhclient_alog.conf";
        if (!extractResources(fileName, tempPath, logFileParent)) {
            throw new IOException("failed to extract resource file: " + fileName);
        }

        return tempPath + "/" + fileName;
    }

    /**
     * Every call runs generate again, so the config file must be writable or already present in
     * the temp directory; an IOException from extraction reaches the caller.
     */
    public static BlackholeClientConfigPB.BlackholeClientConfig generateBlackholeClientConfig(
            HologresConnectionParam param) throws IOException {
        LOG.info("Bhclient Kmonitor session name: " + getSessionName(param.getEndpoint()));

        BlackholeClientConfigPB.WorkPoolConfig workPoolConfig =
                BlackholeClientConfigPB.WorkPoolConfig.newBuilder()
                        .setPoolThreadsCnt(param.getBhclientThreadPool())
                        .build();

        BlackholeClientConfigPB.SysConfig sysConfig =
                BlackholeClientConfigPB.SysConfig.newBuilder().setAlogConfPath(generate()).build();

        BlackholeClientConfigPB.BatchConfig batchConfig =
                BlackholeClientConfigPB.BatchConfig.newBuilder()
                        .setMaxWriteRecord(param.getBhclientWriterBatch())
                        .build();

        BlackholeClientConfigPB.KmonitorConfig kmonitorConfig =
                BlackholeClientConfigPB.KmonitorConfig.newBuilder()
                        .setSessionName(getSessionName(param.getEndpoint()))
                        .build();

        return BlackholeClientConfigPB.BlackholeClientConfig.newBuilder()
                .setWorkpoolConfig(workPoolConfig)
                .setSysConfig(sysConfig)
                .setBatchConfig(batchConfig)
                .setKmonConfig(kmonitorConfig)
                .build();
    }

    public static String getBhclientEndpoint(HologresConnectionParam param) {
        return String.format(
                "%s/%s/%s/%s",
                param.getEndpoint(),
                param.getUsername(),
                param.getPassword(),
                param.getDatabase());
    }

    /**
     * Takes the endpoint text before the first "-cn-" and turns dashes into underscores, e.g.
     * "my-inst-cn-hangzhou.host" gives "my_inst". All endpoints without that marker share the name
     * "bhclient".
     */
    private static String getSessionName(String endpoint) {
        int index = endpoint.indexOf("-cn-");
        if (index < 0) {
            return "bhclient";
        }
        return endpoint.substring(0, index).replace('-', '_');
    }

    /**
     * Needs at least one byte, because dataBytes[0] is read first. When its high bit is set the
     * row counts as empty and null is returned; otherwise the row points at the whole array
     * without copying it.
     */
    public static BinaryRow bytesToBinaryRow(byte[] dataBytes, int fieldLength) {
        if (isEmpty(dataBytes[0])) {
            return null;
        }

        BinaryRow binaryRow = new BinaryRow(fieldLength);
        binaryRow.pointTo(MemorySegmentFactory.wrap(dataBytes), 0, dataBytes.length);
        return binaryRow;
    }

    /**
     * Copies a row that may span several memory segments into one contiguous array of
     * getSizeInBytes bytes.
     */
    public static byte[] rowDataToBytes(BinaryRow binaryRow) {
        int sizeInBytes = binaryRow.getSizeInBytes();
        int offset = binaryRow.getBaseOffset();
        byte[] dst = new byte[sizeInBytes];
        int dstOffset = 0;

        for (MemorySegment ms : binaryRow.getAllSegments()) {
            // Only the first segment is read from the row's base offset; later segments start at
            // 0. E.g. with size 20, offset 24 and 32-byte segments, 8 bytes come from the first
            // segment and 12 from the second, after which copySize stays 0.
            int remain = ms.size() - offset;
            int copySize = Math.min(remain, sizeInBytes);
            ms.get(offset, dst, dstOffset, copySize);
            sizeInBytes -= copySize;
            offset = 0;
            dstOffset += copySize;
        }

        return dst;
    }

    /**
     * Same high-bit test as the byte overload, applied to the header of an existing row.
     */
    public static boolean isEmpty(BinaryRow binaryRow) {
        return (binaryRow.getHeader() & (1 << 7)) != 0;
    }

    public static boolean isEmpty(byte b) {
        return (b & (1 << 7)) != 0;
    }
}
