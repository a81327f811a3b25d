/*
 * Checks the app's crash handler, installed while SplashActivity launches over a recording default
 * handler. The handler reports the throwable to the backend under the device id, then passes the
 * same throwable on to the handler it replaced.
 */
package com.calvonex.livye.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler is set before launch, so the app's handler keeps it as the one to
        // hand errors on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            Backend.deviceId("crash-1");
            Host.launch(SplashActivity.class);
            IllegalStateException crash = new IllegalStateException("boom in the player");
            // This calls whatever handler is now the default, which is the one the launch
            // installed.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(List.of(crash), handedOn);
            JSONObject report = Backend.record("crash/report", "crash-1");
            assertTrue(report.getString("stack_trace").contains("boom in the player"));
        } finally {
            // The JVM-wide default is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
