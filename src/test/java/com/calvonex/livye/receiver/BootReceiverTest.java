/*
 * Sends BOOT_COMPLETED and reads the next started activity. A large landscape screen without TV
 * features gets SplashActivity in a new task. With the leanback and television features set, or on
 * a normal portrait screen, nothing starts and the result is null.
 */
package com.calvonex.livye.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calvonex.livye.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private static Intent boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void bootOpensTheSplashOnALargeScreenThatIsNotATv() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = boot(app);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The receiver starts the activity from outside one, so the NEW_TASK flag must be set.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        packages.setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        assertNull(boot(app));

        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        packages.setSystemFeature(PackageManager.FEATURE_TELEVISION, false);
        // With the TV features cleared again, only the screen size differs from the first case.
        RuntimeEnvironment.setQualifiers("normal-port");
        assertNull(boot(app));
    }
}
