package com.calvonex.livye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;



import com.calvonex.livye.services.SalesService;
import com.calvonex.livye.services.SocketService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of running the app under Robolectric, as a device would: the main looper runs in
 * step with the real clock (the network is real), each activity or service the app starts is
 * created, and the services it binds are created and handed over.
 */
public final class Host {
    /** Every intent the app started, in order, system screens included. */
    public static final List<Intent> intents = new ArrayList<>();
    public static ActivityController<? extends Activity> current;
    private static final Map<String, Service> services = new HashMap<>();
    private static Application application;

    public static Application app() {
        Application now = RuntimeEnvironment.getApplication();
        if (now != application) {
            application = now;
            intents.clear();
            services.clear();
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

    /** Runs the app until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(long timeoutMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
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

    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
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
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            create(intent).onStartCommand(intent, 0, 1);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(intent);
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                start(intent);
            }
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) {
        Application app = app();
        // A device creates a bound service when the app binds it; Robolectric can't do that at
        // bind time, so the host creates them before each screen starts and hands them over.
        for (Class<? extends Service> bound : List.of(SocketService.class, SalesService.class)) {
            Intent bind = new Intent(app, bound);
            Service service = create(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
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

    private static Service create(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
