package com.calvonex.livye;

import android.provider.Settings;
import android.widget.EditText;

import com.calvonex.livye.client.LivyeClient;

import com.calvonex.livye.activity.LoginActivity;
import com.calvonex.livye.activity.MainActivity;
import com.calvonex.livye.activity.MobileMainActivity;
import com.calvonex.livye.activity.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What tests read from and send to the backend stand-in (stubs/), and the sign-in that every
 * screen behind the splash needs.
 */
public final class Backend {
    public static final String PHONE = "9876543210";
    public static final String CODE = "AB12CD34";
    private static final File RUN = new File("stubs/run");

    /** The last OTP the stand-in "sent" to this number. */
    public static String otp(String phone) throws IOException {
        String otp = null;
        for (String line : Files.readAllLines(new File(RUN, "outbox.log").toPath())) {
            if (line.startsWith(phone + " ")) otp = line.substring(phone.length() + 1);
        }
        return otp;
    }

    /** The bodies the stand-in recorded for one endpoint (e.g. "channel_access_log"). */
    public static List<JSONObject> records(String kind) throws IOException, JSONException {
        List<JSONObject> bodies = new ArrayList<>();
        for (String line : Files.readAllLines(new File(RUN, "records.log").toPath())) {
            JSONObject record = new JSONObject(line);
            if (record.getString("kind").equals(kind)) bodies.add(record.getJSONObject("body"));
        }
        return bodies;
    }

    /** The last body recorded for one endpoint from this device (its unique_id), or null, also
     * while the stand-in is still writing it. */
    public static JSONObject record(String kind, String deviceId) {
        JSONObject last = null;
        try {
            for (JSONObject body : records(kind)) {
                if (deviceId.equals(body.optString("unique_id"))) last = body;
            }
        } catch (IOException | JSONException e) {
            return null;
        }
        return last;
    }

    /** The access log the stand-in got from this device, as "STATUS channel_id". */
    public static List<String> accessLog(String device) {
        List<String> lines = new ArrayList<>();
        try {
            for (JSONObject log : records("channel_access_log")) {
                if (device.equals(log.optString("stb_id"))) lines.add(log.getString("status") + " " + log.getString("channel_id"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    /** Calls one of the stand-in's operator endpoints; returns the answer's body. */
    public static String operator(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/operator" + path).openConnection();
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Has LivyeClient's answers from the endpoint whose path ends in this one come with this body
     * instead, as a server's 200; returns the client to put back.
     */
    public static OkHttpClient answer(String endpoint, String body) {
        OkHttpClient client = LivyeClient.client;
        LivyeClient.client = client.newBuilder().addNetworkInterceptor(chain -> {
            okhttp3.Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith(endpoint)) return response;
            response.close();
            return response.newBuilder().body(ResponseBody.create(null, body)).build();
        }).build();
        return client;
    }

    public static void loginMethod(String method) throws IOException {
        operator("/login_method", "{\"app_id\": \"com.mcbs.simba\", \"method\": \"" + method + "\"}");
    }

    public static void deviceId(String id) {
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Signs this device in through the app's own screens, with the phone number and the OTP from
     * the outbox, or (given an activation code) with the code, then lets the splash run its chain
     * to the end: the stand-in's packages have all expired, so it stops at its subscription
     * status, with the categories, channels and preferences stored.
     */
    public static void signIn(String deviceId, String activationCode) throws Exception {
        deviceId(deviceId);
        loginMethod(activationCode == null ? "otp" : "code");
        try {
            Host.launch(SplashActivity.class);
            if (!Host.runUntil(15000, () -> Host.activity() instanceof LoginActivity)) {
                throw new AssertionError("the splash did not open the login screen");
            }
            LoginActivity login = Host.activity();
            if (activationCode == null) {
                ((EditText) login.findViewById(R.id.mobile_number)).setText(PHONE);
                login.findViewById(R.id.sign_in).performClick();
                Host.runUntil(10000, () -> Host.visible(R.id.otp_view));
                ((EditText) login.findViewById(R.id.otp)).setText(otp(PHONE));
                login.findViewById(R.id.submit_button).performClick();
            } else {
                ((EditText) login.findViewById(R.id.activation_code)).setText(activationCode);
                login.findViewById(R.id.sign_in).performClick();
            }
            if (!splashAtExpiryGate()) {
                throw new AssertionError("the splash did not reach its expiry gate");
            }
        } finally {
            loginMethod("otp");
        }
    }

    /**
     * Runs the app until the splash that a sign-in returns to has run its chain to the end: the
     * stand-in's packages have all expired, so it stops at its subscription status.
     */
    public static boolean splashAtExpiryGate() {
        return Host.runUntil(20000, () -> Host.activity() instanceof SplashActivity && Host.visible(R.id.subscription_status));
    }

    public static void openMainScreen(String deviceId, String activationCode) throws Exception {
        openMainScreen(deviceId, activationCode, 4070908800000L);
    }

    /**
     * Signs in (see signIn), then, as the one test-side exception to the stand-in's unpaid
     * billing, hands the splash the stand-in's /content answer with a package that expires at
     * the given time (by default in 2099), so that its own gate opens the main screen for this
     * screen size.
     */
    public static void openMainScreen(String deviceId, String activationCode, long packageExpires) throws Exception {
        signIn(deviceId, activationCode);
        JSONObject content = new JSONObject(LivyeClient.HttpGET("/content"));
        content.getJSONObject("data").put("package_expiretime",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(packageExpires)));
        ((SplashActivity) Host.activity()).ChannelGETSuccess(content);
        if (!Host.runUntil(10000, () -> Host.activity() instanceof MainActivity || Host.activity() instanceof MobileMainActivity)) {
            throw new AssertionError("the splash did not open the main screen");
        }
    }
}
