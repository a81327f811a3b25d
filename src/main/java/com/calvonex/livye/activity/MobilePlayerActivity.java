/*
 * Plays Config.currentChannel full screen with ExoPlayer and can show a horizontal strip of other
 * channels with a lock toggle over the video. Playback starts through two Runnables on one
 * Handler: prepare runs after 300 ms and builds the player with LivyePlayer.InitPlayer, then posts
 * play, which runs 1 s later, attaches the player to the view and starts it. playChannel always
 * calls stopChannel first, which clears pending handler work and releases the current player, so a
 * player error restarts the whole sequence cleanly. Access is reported with STARTED and STOPPED
 * POSTs, with repeats of the same status skipped, and the activity finishes itself on pause.
 */
package com.calvonex.livye.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvonex.livye.R;
import com.calvonex.livye.adapter.AdapterChannels;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.media.LivyePlayer;
import com.calvonex.livye.preference.LivyePreference;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePlayerActivity extends AppCompatActivity implements Player.EventListener {

    View backOverlay;
    PlayerView playerView;
    RecyclerView recyclerView;
    /**
     * One Handler carries the prepare and play steps and the overlay toggles, so stopChannel can
     * cancel all of them at once.
     */
    final Handler handler = new Handler();
    private Runnable play;
    /**
     * Last status sent by logPost. Starting at "STOPPED" means the first STARTED is sent; after
     * that only a status different from the previous one triggers a request.
     */
    private String lastStatus = "STOPPED";
    /**
     * True while the channel list is locked away; the updateView toggle reads it to decide whether
     * to show the list.
     */
    boolean channelLockStatus = false;
    private ImageView channelOverlayStatus;
    private Drawable drawableLock;
    private Drawable drawableUnlock;
    private LinearLayout mbpsview;
    private TextView bandwidthSpeed;
    ExoPlayer exoPlayer;
    private Runnable updateView;
    private Runnable prepare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_mobile_player);
        initProperties();
        initListeners();
        // No-op placeholders until playChannel assigns the real steps a few lines later.
        play = () -> { };
        prepare = () -> { };
        createChannelsRow();
        playChannel();
    }

    private void initProperties(){
        backOverlay = findViewById(R.id.background_filter);
        recyclerView = findViewById(R.id.recycler_view);
        playerView = findViewById(com.mcbs.simba.R.id.playerView);
        mbpsview = findViewById(R.id.mbps_view);
        bandwidthSpeed = findViewById(R.id.bandwidth_speed);
        channelOverlayStatus = findViewById(R.id.channelOverlayStatus);
        drawableLock=getResources().getDrawable(R.drawable.ic_lock);
        drawableUnlock=getResources().getDrawable(R.drawable.ic_unlock);
    }

    private void initListeners(){
        playerView.setOnTouchListener((view, motionEvent) -> {
            updateView();
            // Returning false leaves the touch event to the PlayerView; the listener only toggles
            // the overlay.
            return false;
        });

        channelOverlayStatus.setOnClickListener(view -> {
            // The lock state is read from the drawable identity: any drawable other than the
            // drawableLock instance, including the one set by the layout, counts as unlocked, so
            // the first tap locks.
            channelLockStatus = channelOverlayStatus.getDrawable() != drawableLock;
            if (channelLockStatus) {
                channelOverlayStatus.setImageDrawable(drawableLock);
                backOverlay.setBackgroundColor(Color.TRANSPARENT);
                backOverlay.setVisibility( View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                channelOverlayStatus.setImageDrawable(drawableUnlock);
                //semi transparent black overlay on the top of the video
                backOverlay.setBackgroundColor(Color.parseColor("#4D000000"));
                backOverlay.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void playChannel (){
        stopChannel();
        play = () -> {
            // Runs 1 s after prepare, so exoPlayer has already been created; the activity
            // registers for error and state callbacks before playback starts.
            exoPlayer.addListener(this);
            playerView.setPlayer(exoPlayer);
            playerView.setUseController(false);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            exoPlayer.setPlayWhenReady(true);
            // The STARTED log is sent only when the previous logged status differs, so a restart
            // after a player error does not log again.
            logPost("STARTED",new Timestamp(new Date().getTime()), Config.currentChannel.getChannelName(), Config.currentChannel.getId());
        };
        prepare = () -> {
            exoPlayer = LivyePlayer.InitPlayer(bandwidthSpeed, mbpsview, MobilePlayerActivity.this, Config.currentChannel.getChannel_url(), String.valueOf(Config.currentChannel.getId()), Config.currentChannel.getChannelName(), LivyePreference.getCustomerPhoneNUmber(), Config.currentChannel.getContent_id());
            // The delays add up: 300 ms before the player is built, then 1000 ms before it plays,
            // about 1.3 s after playChannel.
            handler.postDelayed(play, 1000);
        };
        handler.postDelayed(prepare, 300);
    }

    private void stopChannel (){
        // Removes every pending callback on this handler, including queued updateView posts, not
        // just play and prepare.
        handler.removeCallbacksAndMessages(null);
        if(exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            // stop(true) also resets the player before it is released. The field keeps the
            // released instance until prepare assigns a new one.
            exoPlayer.stop(true);
            exoPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // STOPPED is logged before the player is released. Because the activity then finishes,
        // each visit logs at most one STARTED/STOPPED pair.
        logPost("STOPPED",new Timestamp(new Date().getTime()), Config.currentChannel.getChannelName(), Config.currentChannel.getId());
        stopChannel();
        finish();
    }

    private void createChannelsRow() {
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getApplicationContext()
                , LinearLayoutManager.HORIZONTAL
                , false);

        JSONArray channelArray = Config.currentChannel.getChannelArray();

        // The overlay and channel strip exist only when the current channel has more than one
        // entry; with one entry both views are hidden.
        if(Config.currentChannel != null && channelArray.length() > 1){
            // Each run flips the overlay and lock icon between shown and hidden, and shows the
            // list only while unlocked.
            updateView = () -> {
                if (backOverlay.getVisibility() != View.VISIBLE) {
                    channelOverlayStatus.setVisibility(View.VISIBLE);
                    backOverlay.setVisibility(View.VISIBLE);
                } else {
                    channelOverlayStatus.setVisibility(View.GONE);
                    backOverlay.setVisibility(View.GONE);
                }
                if (!channelLockStatus) {
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                }
            };

            // The adapter is attached only when Config.channelArrayList has items; otherwise the
            // strip stays empty.
            if( Config.channelArrayList != null && channelArray.length() != 0 && Config.channelArrayList.size() != 0) {
                AdapterChannels currentChannelAdapter = new AdapterChannels(this, Config.channelArrayList);
                recyclerView.setPadding(5, 0, 0, 0);
                recyclerView.setAdapter(currentChannelAdapter);
                recyclerView.setLayoutManager(horizontalLayoutManager);
            }
        } else{
            backOverlay.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void updateView(){
        handler.post(updateView);
    }

    /**
     * Static, so the running task keeps no reference to the activity. Parameters are positional:
     * status, timestamp, channel name, channel id.
     */
    static class SendLogPOSTRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            JSONObject jo = new JSONObject();

            try {
                // Device and customer details come from LivyePreference; the status, time and
                // channel values come from the task parameters.
                jo.put("device_type", LivyePreference.getDeviceType())
                        .put("mac_address", LivyePreference.getDeviceMac())
                        .put("stb_id", LivyePreference.getDeviceId())
                        .put("phone_number", LivyePreference.getCustomerPhoneNUmber())
                        .put("activation_code", LivyePreference.getActivationCode())
                        .put("status", params[0])
                        .put("timestamp", params[1])
                        .put("channel_name", params[2])
                        .put("channel_id", params[3]);
            } catch (JSONException e) {
                // If building the JSON fails, the fields added before the failure are still
                // posted.
                e.printStackTrace();
            }
            // The body is the JSONObject's string form. The server response is ignored, because
            // onPostExecute is empty.
            return LivyeClient.HttpPOST("/channel_access_log", String.valueOf(jo));
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    public void logPost (String status, Timestamp time, String channel_name, Integer channel_id){

        if(!lastStatus.equals(status)){
            // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, which is what is
            // sent as "timestamp".
            new SendLogPOSTRequest().execute(status, time.toString(), channel_name, String.valueOf(channel_id));
        }
        lastStatus = status;
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        System.out.println("player eror");
        mbpsview.setVisibility(View.INVISIBLE);
        // After an error the speed panel is hidden and playback is rebuilt from scratch with a new
        // player.
        playChannel();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // On buffering, the speed label is reset to "0" and shown; other states leave the panel as
        // it is.
        if(playbackState == Player.STATE_BUFFERING){
            bandwidthSpeed.setText("0");
            mbpsview.setVisibility(View.VISIBLE);
        }
    }
}
