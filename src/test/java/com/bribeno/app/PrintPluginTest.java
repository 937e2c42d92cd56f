/*
 * Tests the print plugin through the bridge in two settings. In the first, a shadowed PrintManager
 * records job names and returns a job. In the second, the default shadow is used, and the test
 * expects the plugin to reject, which it does only when print returns null.
 */
package com.bribeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintPluginTest extends BridgeTest {

    /** Stands in for the phone's print service: takes each job and keeps its name. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static, so the test can read the names the shadow saw; it outlives a single test, hence
         * the clear before use.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // Any non-null job makes the plugin resolve; this one is built through reflection from
            // null info and a null manager.
            return ReflectionHelpers.callConstructor(PrintJob.class,
                    ClassParameter.from(PrintJobInfo.class, null), ClassParameter.from(PrintManager.class, null));
        }
    }

    @Test
    @Config(shadows = PrintService.class)
    public void printsUnderTheGivenNameElseTheAppName() throws Exception {
        PrintService.jobs.clear();
        assertTrue(call("Print", "print", "{\"name\":\"Receipt\"}").getBoolean("success"));
        assertTrue(call("Print", "print", "{}").getBoolean("success"));
        // The first job keeps the given name; the second, sent with empty options, falls back to
        // the app_name string.
        assertEquals(Arrays.asList("Receipt", "Bribeno"), PrintService.jobs);
    }

    @Test
    public void withoutAPrintServiceRejectsUnavailable() throws Exception {
        assertEquals("unavailable", error(call("Print", "print", "{}")));
    }
}
