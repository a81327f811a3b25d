package com.calvonex.livye.handler;

import android.content.Context;
import android.os.Build;

import com.calvonex.livye.BuildConfig;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.preference.LivyePreference;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Posts each uncaught exception to REPORT_API, then passes it to the handler that was installed
 * before this one, which normally ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * The context is not kept, so the handler does not hold on to the activity that installed it.
     */
    public CrashHandler(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // SplashActivity installs a new handler on every launch; skipping an earlier CrashHandler
        // keeps each crash to one report.
        previousHandler = previous instanceof CrashHandler ? ((CrashHandler) previous).previousHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Thread report = new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("unique_id", LivyePreference.getDeviceId())
                        .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("os_version", Build.VERSION.RELEASE)
                        .put("app_version", BuildConfig.VERSION_NAME)
                        .put("thread", thread.getName())
                        .put("stack_trace", stackTrace.toString());
                LivyeClient.HttpPOST(BuildConfig.REPORT_API, body.toString());
            } catch (Exception ignored) {
                // Also reached when the crash comes before LivyePreference is set up; nothing is
                // sent then.
            }
        });
        report.start();
        try {
            // Network work is not allowed on the main thread, so the report runs on its own thread
            // and gets a few seconds before the process goes down.
            report.join(3000);
        } catch (InterruptedException ignored) {
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
