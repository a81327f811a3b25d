package com.calvonex.livye;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvonex.livye.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does (not a test; run by the README's start command): a TV-sized
 * screen, or a phone with -Dlaunch.screen=phone, for -Dlaunch.seconds (default 20) of real time.
 * Prints each screen and the status lines it shows, and saves the last screen under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        boolean phone = "phone".equals(System.getProperty("launch.screen"));
        RuntimeEnvironment.setQualifiers(phone ? "normal-port" : "xlarge-land");
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "launch-" + (phone ? "phone" : "tv"));
        Host.launch(SplashActivity.class);
        String[] shown = {""};
        Host.runUntil(1000L * Integer.getInteger("launch.seconds", 20), () -> {
            StringBuilder now = new StringBuilder(Host.activity().getClass().getSimpleName());
            texts(Host.activity().getWindow().getDecorView(), now);
            if (!now.toString().equals(shown[0])) System.out.println("screen: " + (shown[0] = now.toString()));
            return false;
        });
        Host.screenshot(phone ? "launch-phone" : "launch-tv");
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
