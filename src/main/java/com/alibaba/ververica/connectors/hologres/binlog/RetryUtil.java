/*
 * Retries a HoloHub topic lookup with a fixed pause between attempts. The retry count and the
 * pause are the default values of the binlog options, not any configured value.
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import shaded.hologres.com.aliyun.datahub.client.DatahubClient;
import shaded.hologres.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.hologres.com.aliyun.datahub.client.model.GetTopicResult;

/** Retries of HoloHub requests. */
public class RetryUtil {

    /**
     * Fetches the topic, retrying as the binlog retry options' defaults say; the last failure is
     * thrown.
     */
    public static GetTopicResult getTopicWithRetry(
            DatahubClient client, String project, String topic) {
        // retry counts the failures so far: with a maximum of 3, the topic is fetched at most four
        // times, and the fourth failure is thrown.
        for (int retry = 0; ; retry++) {
            try {
                return client.getTopic(project, topic);
            } catch (DatahubClientException e) {
                if (retry >= HologresBinlogConfigs.BINLOG_MAX_RETRY_TIMES.defaultValue()) {
                    throw e;
                }
                try {
                    Thread.sleep(HologresBinlogConfigs.BINLOG_RETRY_INTERVAL_MS.defaultValue());
                } catch (InterruptedException interrupted) {
                    // An interrupt during the pause restores the thread's interrupt flag and ends
                    // the retries by throwing the last client failure.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
