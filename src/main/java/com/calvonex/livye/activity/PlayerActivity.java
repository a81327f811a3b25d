/*
 * Runs the TV player screen: it hands playback to LivePlayerView, starting it with the LCN_NUMBER
 * extra, and acts as a LivyeListener for the socket and sales services held in Config. It
 * registers with those services in onStart and unregisters in onDestroy. Callbacks for NOC
 * messages and ads are posted to the main looper before they touch views. A channel response
 * stores the package expiry time and closes the screen when the sales package has expired. Keys
 * are forwarded to the player view, back first closes its list, and pausing stops playback and
 * finishes the activity.
 */
package com.calvonex.livye.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.app.BackgroundManager;

import com.calvonex.livye.R;
import com.calvonex.livye.components.LivePlayerView;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.preference.LivyePreference;
import com.calvonex.livye.utils.LivyeListener;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements LivyeListener {

    LivePlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // BackgroundManager is attached to this window before any content view is set.
        BackgroundManager.getInstance(this).attach(getWindow());


        this.getWindow().addFlags(LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_player);

        playerView = findViewById(com.mcbs.simba.R.id.playerView);

        Bundle extras = getIntent().getExtras();

        // Without extras, startPlayer is not called and the player view is left idle.
        if(extras != null) {
            playerView.startPlayer(extras.getString("LCN_NUMBER"));
        }
    }

    @Override
    public void onNocMessage(String message) {
        // The view is updated on the main thread. The message stays visible for 10 seconds, and
        // each message schedules its own hide.
        new Handler(Looper.getMainLooper()).post(() -> {
            final TextView textView = findViewById(com.mcbs.simba.R.id.nocMessage);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                textView.setVisibility(View.GONE);
            }, TimeUnit.SECONDS.toMillis(10));
        });
    }

    private void addServiceListeners() {
        // Each service is optional; a null service is skipped in both add and remove.
        if (Config.socketService != null)
            Config.socketService.addListener(this);

        if (Config.salesService != null)
            Config.salesService.addListener(this);
    }

    private void removeServiceListeners() {
        if (Config.socketService != null)
            Config.socketService.removeListener(this);

        if (Config.salesService != null)
            Config.salesService.removeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events reach the player view, and super.onKeyDown still handles every key
        // afterwards.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
            playerView.onCustomKeyDown(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing true to stopPlayer and then finishing means the player does not survive a pause.
        playerView.stopPlayer(true);
        finish();
    }

    @Override
    protected void onStart() {
        addServiceListeners();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        removeServiceListeners();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the channel list first; only a second back with the list hidden leaves the
        // activity.
        if (playerView.isListShowing())
            playerView.hideListView();
        else
            super.onBackPressed();
    }

    @Override
    public void onAdvertisement(String imagePath, String contentTitle, long contentId) {
        // Ad data is handed to the player view on the main thread.
        new Handler(Looper.getMainLooper()).post(() ->  playerView.startAds(imagePath, contentTitle, contentId));
    }

    @Override
    public void onFeedFailed(String message) {
        playerView.feedFailed(message);
    }

    @Override
    public void onChannelResponse(String channelJsonString) {
        System.out.println("ANT TV On Player Channel Response");

        try {
            JSONObject channelData = new JSONObject(channelJsonString);

            // A missing "data" object or "package_expiretime" key throws JSONException, and the
            // response is then ignored.
            String expireTime = channelData.getJSONObject("data").getString("package_expiretime");
            LivyePreference.createSalesExpiredSession(expireTime);
            // The expiry time is saved to preferences before Config.checkSalesExpired updates
            // Config.SALES_EXPIRED, which is read next.
            Config.checkSalesExpired(expireTime);

            if (Config.SALES_EXPIRED) {
                onSalesExpired();
                finish();
            }
        }catch (JSONException je) {
            je.printStackTrace();
        }
    }
    
}
