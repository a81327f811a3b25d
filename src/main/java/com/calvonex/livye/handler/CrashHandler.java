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
 * Posts each uncaught exception to REPORT_API, then hands it to the handler installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    // The context is not kept, so the activity that installs this is not leaked.
    public CrashHandler(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // SplashActivity installs one on every launch; skipping an earlier one reports a crash once.
        previousHandler = previous instanceof CrashHandler ? ((CrashHandler) previous).previousHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        // Network calls are not allowed on the main thread, so the report gets its own thread.
        Thread report = new Thread(() -> {
            try {
                LivyeClient.HttpPOST(BuildConfig.REPORT_API, new JSONObject()
                        .put("unique_id", LivyePreference.getDeviceId())
                        .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("os_version", Build.VERSION.RELEASE)
                        .put("app_version", BuildConfig.VERSION_NAME)
                        .put("thread", thread.getName())
                        .put("stack_trace", stackTrace.toString()).toString());
            } catch (Throwable ignored) {
                // Throwable, so a failure here never comes back to this handler. Nothing is sent
                // when the crash came before LivyePreference was set up.
            }
        });
        report.start();
        try {
            report.join(3000);
        } catch (InterruptedException ignored) {
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
