package com.calvonex.livye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calvonex.livye.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of running the app under Robolectric, as a device would: the main looper runs in
 * step with the real clock (the network is real), and each activity the app starts is created.
 * Robolectric creates the services the app binds (robolectric.bindRealServices in the pom).
 */
public final class Host {
    /** Every intent the app started, in order, system screens included. */
    public static final List<Intent> intents = new ArrayList<>();
    public static ActivityController<? extends Activity> current;
    private static Application application;

    public static Application app() {
        Application now = RuntimeEnvironment.getApplication();
        if (now != application) {
            // Frames come with the clock, as on a device, instead of moving it on themselves.
            ShadowChoreographer.setPaused(true);
            // A new process: the language filter is a static that no screen resets.
            Config.lastLanguage = "all";
            application = now;
            intents.clear();
            current = null;
        }
        return now;
    }

    /** Starts an activity of the app, as the launcher or the system would. */
    public static <T extends Activity> T launch(Intent intent) {
        return (T) start(intent).get();
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        return launch(new Intent(app(), activity));
    }

    public static <T extends Activity> T activity() {
        return current == null ? null : (T) current.get();
    }

    /**
     * Closes the screen as leaving the app would, so that no player or request of this test runs
     * on into the next one.
     */
    public static void close() {
        if (current == null) return;
        current.pause();
        advance(1000);
        current.stop().destroy();
        advance(2000);
        current = null;
    }

    /** Runs the app until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(long timeoutMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(now - last, 1), TimeUnit.MILLISECONDS);
            last = now;
            startRequested();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void run(long millis) {
        runUntil(millis, () -> false);
    }

    /** Moves the app's clock on at once, as a long wait would. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        startRequested();
    }

    public static boolean visible(int id) {
        View view = activity().findViewById(id);
        return view != null && view.isShown();
    }

    public static String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /** Saves what the screen shows as a PNG (with native graphics). */
    public static void screenshot(String name) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void startRequested() {
        Application app = app();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(intent);
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                start(intent);
            }
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) {
        if (current != null) {
            current.pause().stop();
            if (current.get().isFinishing()) current.destroy();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("host: started " + intent.getComponent().getShortClassName());
        return current;
    }
}
