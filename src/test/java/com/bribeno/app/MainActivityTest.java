/*
 * Checks that starting the activity registers both the Print and Speech plugins with the bridge.
 */
package com.bribeno.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startBuildsTheBridgeWithBothPlugins() {
        assertNotNull(activity.getBridge().getPlugin("Print"));
        assertNotNull(activity.getBridge().getPlugin("Speech"));
    }
}
