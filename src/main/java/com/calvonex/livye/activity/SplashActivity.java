/*
 * Runs the start-up checks and, when all pass, opens the main screen. onCreate stores device facts
 * (the Android id, plus a device type and MAC address when none is stored), then StartApp starts a
 * chain of steps: a server check, a time zone check, an update check, a login-type request, the
 * category request and then the channel request. Each step's success handler starts the next step,
 * and each failure shows a status text with the try button. The flags SERVER_STATUS, ON_BACK_PRESS
 * and OPENING_SETTINGS are shared by the handlers and the buttons, and decide where a retry
 * resumes and whether later answers still move on. Parsed results go into Config and
 * LivyePreference for the screens that follow.
 */
package com.calvonex.livye.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.calvonex.livye.R;
import com.calvonex.livye.client.ApiClient;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.handler.CrashHandler;
import com.calvonex.livye.preference.LivyePreference;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {
    private int SERVER_CHECK_COUNT = 0;
    private boolean SERVER_STATUS = false;
    private boolean ON_BACK_PRESS = false;
    private boolean LOAD_SUCCESS = false;
    private boolean OPENING_SETTINGS = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Button tryBtn;
    private Button updateBtn;
    private Button logoutBtn;
    private Button settingsBtn;
    private LinearLayout splashContentView;
    private VideoView splashVideoView;
    private String lang;

    private ProgressBar loader;
    private AppCompatTextView netStatus;
    private AppCompatTextView chanStatus;
    private AppCompatTextView serverStatus;
    private AppCompatTextView updateStatus;
    private AppCompatTextView timeZoneStatus;
    private AppCompatTextView subscriptionStatus;
    private AppCompatTextView updateCheckStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, so an uncaught exception on any thread from here on,
        // including one during layout inflation, goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(SplashActivity.this));
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.splash_main);
        initViews();
        new Config();
        new LivyePreference(this);
        LivyePreference.createUniqueIdSession(
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
        );
        // The device type is worked out only once and then kept: a television gives TV, otherwise
        // a large screen gives STB and anything else gives Mobile.
        if (LivyePreference.getDeviceType() == null || Objects.equals(LivyePreference.getDeviceType(), "")) {
            String screenType = Config.isLargeScreen(this) ? "STB" : "Mobile";
            LivyePreference.createDeviceTypeSession(Config.isTelevision(this) ? "TV" : screenType);
        }
        // A MAC is looked up only while none is stored, so an empty result is tried again on the
        // next launch.
        if (LivyePreference.getDeviceMac() == null || Objects.equals(LivyePreference.getDeviceMac(), "")) {
            createMacSession();
        }

        // Passed to the category request that follows a successful login-type step.
        lang = LivyePreference.getUserLanguages();

        StartApp();
    }

    private void stopSplashVideo() {
        if (splashVideoView != null && splashVideoView.getVisibility() == View.VISIBLE) {
            splashVideoView.setVisibility(View.GONE);
            splashVideoView.stopPlayback();
            splashContentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Every full run starts from the loading view and the server check.
     */
    public void StartApp() {
        resetElements();
        CheckServer();
    }

    private void CheckServer() {
        // Drops the 5 second timer left by an earlier check, so it cannot mark this new check as
        // failed.
        handler.removeCallbacksAndMessages(null);

        // A one-element array, so the callback and the timer lambda can both write and read the
        // flag from inside lambdas.
        final boolean[] success = {false};
        final Call<String> check = ApiClient.startCheckServer();
        Thread thread = new Thread(() -> check.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println("RESPONSE CODE " + response.code());
                // isSuccessful is true for HTTP codes 200 to 299. For example, 200 goes on to
                // ReachSuccess, while 503 goes to ReachFailed.
                if (response.isSuccessful()) {
                    System.out.println("RESPONSE CODE 0" + response);
                    success[0] = true;
                    SplashActivity.this.ReachSuccess();
                } else {
                    System.out.println("RESPONSE CODE 1" + response);
                    success[0] = false;
                    SplashActivity.this.ReachFailed();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                System.out.println("RESPONSE CODE fffffffffffffffff " + t);
                t.printStackTrace();
                SplashActivity.this.ReachFailed();
                success[0] = false;
            }
        }));
        thread.start();
        // stop the check if it has not finished within 5 seconds; a cancelled call answers no more
        handler.postDelayed(() -> {
            // onFailure and a failed response both leave success false, so the timer still fires
            // afterwards and calls ReachFailed again. That call only repeats the same failed-state
            // view changes.
            if (!success[0]) {
                thread.interrupt();
                check.cancel();
                ReachFailed();
            }
        }, 5000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Config.ACTIVE is true only between onResume and onPause of this activity.
        Config.ACTIVE = true;
        // Cleared on every return, so that a later pause finishes the activity again.
        OPENING_SETTINGS = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.ACTIVE = false;
        // Any pause finishes this activity, except opening the date settings screen from
        // settingsBtn, which the user comes back from to try again.
        if (!OPENING_SETTINGS) finish();
    }

    /**
     * If Wi-Fi is off, this turns it on, waits 5 seconds, stores the MAC and turns Wi-Fi off
     * again. If there is no WifiManager, nothing is stored.
     */
    public void createMacSession() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                // The delayed store runs after StartApp has already begun, so the MAC may be saved
                // while the checks are running.
                new Handler().postDelayed(() -> {
                    LivyePreference.createMacSession(getMAC());
                    wifiManager.setWifiEnabled(false);
                }, 5000);

            } else {
                LivyePreference.createMacSession(getMAC());
            }
        }

    }

    /**
     * Reads the hardware address of the interface named wlan0 as colon-separated upper-case hex,
     * or returns an empty string when there is no such interface, it has no address, or the lookup
     * throws.
     */
    private String getMAC() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // For a byte, %02X prints the unsigned value, so the byte -1 gives FF, and the
                    // bytes 0x0A and 0x1B give "0A:1B:" before the trim.
                    macAddress.append(String.format("%02X:", b));
                }

                // Removes the trailing colon. An empty byte array skips this and returns an empty
                // string.
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }

        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Puts the screen back into the loading state before each attempt: the loader is shown, and
     * all of the status texts and buttons are hidden.
     */
    public void resetElements() {
        loader.setVisibility(View.VISIBLE);
        netStatus.setVisibility(View.GONE);
        updateCheckStatus.setVisibility(View.GONE);
        timeZoneStatus.setVisibility(View.GONE);
        subscriptionStatus.setVisibility(View.GONE);
        serverStatus.setVisibility(View.GONE);
        chanStatus.setVisibility(View.GONE);
        updateStatus.setVisibility(View.GONE);
        tryBtn.setVisibility(View.GONE);
        logoutBtn.setVisibility(View.GONE);
        updateBtn.setVisibility(View.GONE);
        settingsBtn.setVisibility(View.GONE);
    }

    /**
     * Must run before resetElements or any handler, because the view fields are null until it has
     * run.
     */
    public void initViews() {
        loader = findViewById(R.id.progress);
        tryBtn = findViewById(R.id.trybtn);
        updateBtn = findViewById(R.id.updatebtn);
        logoutBtn = findViewById(R.id.logout);
        settingsBtn = findViewById(R.id.settings);
        netStatus = findViewById(R.id.netstatus);
        chanStatus = findViewById(R.id.chanstatus);
        serverStatus = findViewById(R.id.serverstatus);
        updateStatus = findViewById(R.id.updatestatus);
        timeZoneStatus = findViewById(R.id.time_zone_status);
        subscriptionStatus = findViewById(R.id.subscription_status);
        updateCheckStatus = findViewById(R.id.update_check_status);

        // Opens the store page for this app's package, using a market URI.
        updateBtn.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))));
        // A retry resumes at the first step that has not passed yet. A failed time zone, update or
        // login-type step starts over from the server check; after a later step, it goes straight
        // to login check and categories, without the update or login-type requests.
        tryBtn.setOnClickListener(view -> {
            resetElements();
            if (!SERVER_STATUS) {
                CheckServer();
            } else {
                // The time zone passes only if the default zone's display name, in the default
                // locale, is exactly "East Africa Time".
                if (!TimeZone.getDefault().getDisplayName().equals("East Africa Time")) {
                    timeZoneStatus.setVisibility(View.GONE);
                    setTimeZone();
                } else if (!ON_BACK_PRESS) {
                    if (LivyePreference.checkLogin()) finish();
                    else new SendCategoryGETRequest().execute();
                }
            }
        });
        // Only logs the user out through LivyePreference; the screen and its buttons stay as they
        // are.
        logoutBtn.setOnClickListener(view -> {
            LivyePreference.logoutUser();
        });

        settingsBtn.setOnClickListener(view -> {
            // Set before the settings screen opens, so that the onPause it causes does not finish
            // this activity.
            OPENING_SETTINGS = true;
            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
            tryBtn.requestFocus();
            // INVISIBLE hides the text but keeps its space in the layout, unlike GONE.
            timeZoneStatus.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Once set, ReachSuccess and LoadSuccess no longer move on when late answers arrive.
        ON_BACK_PRESS = true;
    }

    /**
     * Returns the installed versionName, or null if the package lookup fails. With null,
     * org.json's put removes the version key, so the update request is sent without it.
     */
    private String getCurrentVersion() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return pInfo != null ? pInfo.versionName : null;
    }

    private void UpdateCheckFailed() {
        // The login type is not known yet, so try again starts over from the server check.
        SERVER_STATUS = false;
        updateCheckStatus.setVisibility(View.VISIBLE);
        tryAgain();
    }

    /**
     * With no update pending, the next step asks the server for the login method.
     */
    private void NoUpdateAvailable() {
        new CheckLoginType().execute("Login_Type");
        System.out.println("llllllllllllllllllllllllllll 111111");
    }

    /**
     * Marks the server as reached, so a retry skips the server check. Then it either checks for
     * updates or stops at the time zone prompt.
     */
    final void ReachSuccess() {
        if (!ON_BACK_PRESS) {
            SERVER_STATUS = true;
            if (TimeZone.getDefault().getDisplayName().equals("East Africa Time")) {
                new GetUpdateStatus().execute();
            } else {
                setTimeZone();
            }
        }
    }

    final void ReachFailed() {
        System.out.println("Output reachedfaild");
        serverStatus.setVisibility(View.VISIBLE);
        tryAgain();
    }

    /**
     * Clears SERVER_STATUS, so that the retry after changing the time zone starts again from the
     * server check. Focus goes to the settings button so a remote control can reach it at once.
     */
    private void setTimeZone() {
        SERVER_STATUS = false;
        loader.setVisibility(View.GONE);
        timeZoneStatus.setVisibility(View.VISIBLE);
        settingsBtn.setVisibility(View.VISIBLE);
        tryBtn.setVisibility(View.VISIBLE);
        settingsBtn.requestFocus();
    }

    public void CategoryGETSuccess(JSONObject AllCategory) {
        try {
            // "data" is read as its JSON text with brackets, spaces and quotes stripped, then
            // split on commas. For example, ["News", "Kids TV"] becomes News and KidsTV, and an
            // empty array gives one empty name.
            Config.setAllCategory(AllCategory.getString("data").replace("[", "").replace("]", "").replace(" ", "").replace("\"", "").split(","));
            // The channel and STB model requests run side by side. Only the channel answer moves
            // the flow on; the model answer only sets Config.STB_MODEL_CHECKED.
            new SendChannelGETRequest().execute();
            new SendGETSTBMOdelRequest().execute();
        } catch (JSONException e) {
            CategoryGETFailed();
        }
    }

    public void ChannelGETSuccess(JSONObject res) {
        try {
            System.out.println("get channel success call");
            Config.loadChannels(res.getJSONObject("data").getJSONArray("channels_payload"));
            Config.setMoreContents(res.getJSONObject("data").getJSONObject("more_contents"));
            String expireTime = res.getJSONObject("data").getString("package_expiretime");
            // The expiry time is stored before the check, and SALES_EXPIRED is read only after
            // checkSalesExpired has run on that same value.
            LivyePreference.createSalesExpiredSession(expireTime);
            Config.checkSalesExpired(expireTime);
            if (Config.SALES_EXPIRED) {
                SalesExpired();
            } else {
                LoadSuccess();
            }

        } catch (JSONException e) {
            System.out.println("get channel success fail");
            ChannelGETFailed();
        }
    }

    private void SalesExpired() {
        subscriptionStatus.setVisibility(View.VISIBLE);
        logoutBtn.setVisibility(View.VISIBLE);
        tryAgain();
    }

    /**
     * Appends a Recent section and then one empty section for each category, in category order, to
     * Config.channelTemplate. For example, the categories News and Sports add three entries:
     * Recent, News and Sports. Large screens then open MainActivity, and other screens open
     * MobileMainActivity.
     */
    private void LoadSuccess() {
        if (!ON_BACK_PRESS) {
            try {
                Config.channelTemplate.put(
                        new JSONObject()
                                .put("title", "Recent")
                                .put("cards", new JSONArray())
                );
                for (String category : Config.getAllCategory()) {
                    Config.channelTemplate.put(
                            new JSONObject()
                                    .put("title", category)
                                    .put("cards", new JSONArray())
                    );
                }
                LOAD_SUCCESS = true;
                startActivity(Config.isLargeScreen(this) ? new Intent(this, MainActivity.class) : new Intent(this, MobileMainActivity.class));
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void CategoryGETFailed() {
        chanStatus.setVisibility(View.VISIBLE);
        tryAgain();
    }

    public void ChannelGETFailed() {
        chanStatus.setVisibility(View.VISIBLE);
        tryAgain();
    }

    /**
     * Ends a failed step: it hides the loader and shows the try button with focus, so one remote
     * press retries.
     */
    public void tryAgain() {
        loader.setVisibility(View.GONE);
        tryBtn.setVisibility(View.VISIBLE);
        tryBtn.requestFocus();
    }

    public void LoginTypeSuccess(String res) {
        System.out.println("login type" + res);
        // The method is stored before checkLogin is called, which decides between finishing here
        // and loading categories.
        LivyePreference.createLoginType(res);
        if (LivyePreference.checkLogin()) {
            finish();
        } else {
            System.out.println("llllllllllllllllllllllllllll 222222");
            new SendCategoryGETRequest().execute(lang);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends the package name as {"package_name": ...} to /authentication_method. A non-success
     * status re-runs the server check with the loader still showing.
     */
    class CheckLoginType extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            JSONObject jso = new JSONObject();
            try {
                jso.put("package_name", getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return LivyeClient.HttpPOST("/authentication_method", String.valueOf(jso));
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject JSO;
            try {
                JSO = new JSONObject(result);
                String status = JSO.getString("status");
                if (status.equals("success")) {
                    System.out.println("opoppopopopo" + JSO);
                    JSONObject dataObj = JSO.getJSONObject("data");
                    LoginTypeSuccess(dataObj.getString("method"));
                } else {
                    CheckServer();
                }
            } catch (JSONException e) {
                // An answer without a method: try again starts over from the server check.
                SERVER_STATUS = false;
                ReachFailed();
            }
        }
    }

    /**
     * Any non-success status or unparseable body ends in CategoryGETFailed, which shows the
     * channel status text.
     */
    class SendCategoryGETRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return LivyeClient.HttpGET("/category");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject JSO = new JSONObject(result);
                String status = JSO.getString("status");
                if (status.equals("success")) {
                    CategoryGETSuccess(JSO);
                } else {
                    CategoryGETFailed();
                }
            } catch (JSONException e) {
                CategoryGETFailed();
            }
        }
    }

    class SendChannelGETRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return LivyeClient.HttpGET("/content");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject JSO = new JSONObject(result);
                String status = JSO.getString("status");
                if (status.equals("success")) {
                    ChannelGETSuccess(JSO);
                } else {
                    ChannelGETFailed();
                }
            } catch (JSONException e) {
                ChannelGETFailed();
            }
        }
    }

    /**
     * AsyncTask runs onPreExecute on the main thread before doInBackground, so currentVersion is
     * set before the request body is built. If an update is available, only the update button is
     * shown and the chain stops there.
     */
    private class GetUpdateStatus extends AsyncTask<String, String, String> {
        private String currentVersion;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject JSO = new JSONObject(result);
                String status = JSO.getString("status");
                if (status.equals("success")) {
                    System.out.println("get channel success update");

                    JSONObject data = JSO.getJSONObject("data");
                    if (data.getBoolean("update_status")) {
                        loader.setVisibility(View.GONE);
                        updateBtn.setVisibility(View.VISIBLE);
                        updateBtn.requestFocus();
                    } else {
                        NoUpdateAvailable();
                    }
                } else {
                    UpdateCheckFailed();
                }
            } catch (JSONException e) {
                UpdateCheckFailed();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            currentVersion = getCurrentVersion();
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jso = new JSONObject();
            try {
                // The body carries a fixed app id together with the installed version.
                jso.put("app_id", "com.mcbs.simba")
                        .put("version", currentVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return LivyeClient.HttpPOST("/app_update", String.valueOf(jso));
        }
    }

    /**
     * Static, so it holds no reference to the activity and only writes to Config. Any failure is
     * ignored, and STB_MODEL_CHECKED keeps its old value.
     */
    static class SendGETSTBMOdelRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return LivyeClient.HttpGET("/stbmodel");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject JSO = new JSONObject(result);
                String status = JSO.getString("status");
                if (status.equals("success")) {
                    String[] models = JSO.getString("data").replace("[", "").replace("]", "").replace(" ", "").replace("\"", "").split(",");
                    // True only when this device's Build.ID is in the list. For example, ["ABC1",
                    // "XYZ2"] with the Build.ID ABC1 gives true.
                    Config.STB_MODEL_CHECKED = Arrays.asList(models).contains(Build.ID);
                }
            } catch (JSONException ignored) {
            }
        }
    }
}
