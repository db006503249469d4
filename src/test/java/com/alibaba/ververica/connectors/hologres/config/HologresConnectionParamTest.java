/*
 * Checks that getAllHologresTableConfigs returns exactly one option, the legacy filter push-down
 * switch.
 */
package com.alibaba.ververica.connectors.hologres.config;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Tests for reading the connector's settings. */
public class HologresConnectionParamTest {

    @Test
    public void testTableConfigs() {
        assertEquals(
                Collections.singleton(
                        HologresTableConfigs.HOLOGRES_SOURCE_LEGACY_FILTER_PUSH_DOWN_ENABLED),
                HologresTableConfigs.getAllHologresTableConfigs());
    }
}
