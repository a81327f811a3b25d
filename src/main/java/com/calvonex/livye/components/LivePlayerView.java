/*
 * A LinearLayout that plays live channels on a TV-style screen with ExoPlayer. It also shows a
 * channel list grouped by language, takes digit entry for channel numbers, handles channel up and
 * down, shows timed ads and posts start and stop events to the access log. Every channel change
 * goes through startPlayer(String). It looks the channel up in Config.channelMapByLcn, stops and
 * logs the old player, and then builds the new one after delays on playerHandler. The player's
 * state callbacks then hide the placeholder images, or show the error layout if buffering lasts
 * too long. Several Handlers hold the pending timers, and each timer is cancelled before it is
 * posted again.
 */
package com.calvonex.livye.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvonex.livye.R;
import com.calvonex.livye.activity.MainActivity;
import com.calvonex.livye.adapter.ExpandableListAdapter;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.media.LivyePlayer;
import com.calvonex.livye.preference.LivyePreference;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LivePlayerView extends LinearLayout implements Player.EventListener {

    private ImageView msoImage;
    private TextView channelIdTextView, bandwidthSpeed;
    private PlayerView playerView;
    private View errorLayout, listLayout,bottomFrame,leftAdFrame;
    private ImageView channelImageView, backgroundImageView,leftAdImageView,bottomAdImageView;
    private String lcnNumber;
    private String channelID;
    private String channelName;
    private String channelImageUrl;
    private String customerEmail;
    private String hlsUrl;
    private String encryptedContentID;
    ExpandableListAdapter listAdapter;
    /**
     * Maps each language header to the channels whose "language" field matches it, ignoring case.
     */
    HashMap<String, List<JSONObject>> listDataChild;
    private LinearLayout mbpsView;
    private ExpandableListView channelListView;
    private MainActivity mainActivity = null;

    private ExoPlayer player;
    /**
     * The order of this list decides next and previous channel and the absolute positions used by
     * the list clicks.
     */
    List<JSONObject> allChannelList;
    List<String> listDataHeader;
    private int lastGroupPosition = -1;
    /**
     * Its only pending task is the delayed background hide. startPlayer(String) clears it so the
     * background stays up while a new channel loads.
     */
    private Handler bgHandler = new Handler(Looper.getMainLooper());
    private Listener playerListener;

    /**
     * Starts as an unstarted Thread so the first logPost can call interrupt on it without a null
     * check.
     */
    private Thread logThread = new Thread();
    /**
     * Starts as "STOPPED", so the first stop reported before anything has started is not posted.
     */
    private String lastStatus = "STOPPED";

    private static final String channelStopped = "STOPPED";
    private static final String channelStarted = "STARTED";


    /**
     * Both methods have empty defaults, so a listener overrides only what it needs.
     */
    public interface Listener {
        default void onChannelIdChange(String channelId) {
        }

        default void onChannelIdHide() {
        }

    }

    public LivePlayerView(Context context) {
        super(context);
        init();
    }

    public LivePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Holds one listener. A second call replaces the first.
     */
    public void addPlayerListener(Listener playerListener) {
        this.playerListener = playerListener;

    }

    /**
     * The layout must be inflated before the views are looked up, and the views must exist before
     * the list adapter is set.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.livye_player_layout, this);
        initViewProperties();
        prepareListView();
    }


    private void initViewProperties() {
        playerView = findViewById(R.id.livye_player_view);
        bandwidthSpeed = findViewById(R.id.bandwidth_speed);
        channelListView = findViewById(R.id.expandableListView);
        listLayout = findViewById(R.id.listLayout);
        channelIdTextView = findViewById(R.id.livye_channel_id_view);
        errorLayout = findViewById(R.id.livye_channel_error);
        mbpsView = findViewById(R.id.mbps_view);
        backgroundImageView = findViewById(R.id.livye_background_image);
        channelImageView = findViewById(R.id.channel_image);
        msoImage = findViewById(R.id.mso_image);
        bottomAdImageView= findViewById(R.id.bottom_ad_image);
        leftAdImageView = findViewById(R.id.left_ad_image);
        bottomFrame= findViewById(R.id.bottom_ad_frame);
        leftAdFrame = findViewById(R.id.left_ad_frame);
    }

    /**
     * Loads the logo with memory and disk caching off, so each call fetches it again. The image is
     * resized to 70 by 30, and the bundled logo is shown if the load fails.
     */
    public void prepareMsoLogo() {
        Glide.with(getContext()).load(String.valueOf(Config.MSO_LOGO)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).apply(new RequestOptions().override(70, 30)).error(R.drawable.livye_logo).into(msoImage);

    }

    /**
     * With no channels, no adapter or listeners are set and the list stays empty.
     */
    public void prepareListView() {
        allChannelList = Config.getSortedChannelsList();
        if (allChannelList == null || allChannelList.size() == 0)
            return;
        prepareListData();
        listAdapter = new ExpandableListAdapter(getContext(), listDataHeader, listDataChild);
        // setting list adapter
        channelListView.setAdapter(listAdapter);
        initListeners();
    }

    private void prepareListData() {
        String languges_string = LivyePreference.getUserLanguages();
        listDataChild = new HashMap<>();
        // Example: "All, Hindi, Tamil" becomes "ALL,HINDI,TAMIL", and the text after the first
        // "ALL," is "HINDI,TAMIL", giving headers HINDI and TAMIL.
        listDataHeader = Arrays.asList(languges_string.trim().toUpperCase().replace(" ", "").split("ALL,")[1].split(","));
        for (int i = 0; i < listDataHeader.size(); i++) {
            String language = listDataHeader.get(i);
            List<JSONObject> list = new ArrayList<>();
            for (int j = 0; j < allChannelList.size(); j++) {
                try {
                    JSONObject jsonObject = allChannelList.get(j);
                    // A channel with no "language" key throws JSONException and is left out of
                    // that group.
                    if (language.equalsIgnoreCase(jsonObject.getString("language"))) {
                        list.add(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            listDataChild.put(language, list);
        }
    }

    private void initListeners() {
        // The group lists hold the same objects as allChannelList, so indexOf turns a group and
        // child position into the absolute position that startChannel expects.
        channelListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {
            String language = listDataHeader.get(groupPosition);
            List<JSONObject> list = listDataChild.get(language);
            if (list != null) {
                int childPositionAbsolute = allChannelList.indexOf(list.get(childPosition));
                if (childPositionAbsolute >= 0) {
                    startChannel(childPositionAbsolute);
                }
            }
            return false;
        });

        // Each expanded group installs its own key listener and replaces the previous one, so left
        // collapses only the group expanded last. Every key press restarts the 10 s
        // auto-hide timer.
        channelListView.setOnGroupExpandListener(groupPosition -> channelListView.setOnKeyListener((view, keyCode, keyEvent) -> {
            listHandler.removeCallbacksAndMessages(null);
            listHandler.postDelayed(this::hideListView, 10000);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) channelListView.collapseGroup(groupPosition);
            return false;
        }));
    }


    public String getEncryptedContentID() {
        return encryptedContentID;
    }

    public String getChannelImageUrl() {
        return channelImageUrl;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getLcnNumber() {
        return lcnNumber;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    /**
     * Only ACTION_DOWN events are handled. Select and menu keys open the list, digits build a
     * channel number, and channel, media or left and right keys step through allChannelList.
     */
    public void onCustomKeyDown(int keyCode, KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
                    showListView();
                    break;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_NUMPAD_1:
                case KeyEvent.KEYCODE_NUMPAD_2:
                case KeyEvent.KEYCODE_NUMPAD_3:
                case KeyEvent.KEYCODE_NUMPAD_4:
                case KeyEvent.KEYCODE_NUMPAD_5:
                case KeyEvent.KEYCODE_NUMPAD_6:
                case KeyEvent.KEYCODE_NUMPAD_7:
                case KeyEvent.KEYCODE_NUMPAD_8:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    showChannelIdView();
                    // Four digits is the limit. A fifth press shows "Channel Not Found" instead,
                    // without restarting the 5 s timer.
                    if (channelIdTextView.getText().length() >= 4) {
                        channelIdTextView.setText("Channel Not Found");
                        if (isListenerAdded()) {
                            playerListener.onChannelIdChange(channelIdTextView.getText().toString());
                        }
                        return;
                    }
                    // Config.keyCodeMap turns the key code into the digit that is appended. An
                    // unmapped key adds nothing, but the lookup and timer below still run.
                    Integer keyMap = Config.keyCodeMap.get(keyCode);
                    if (keyMap != null) {
                        if (channelIdTextView.getText().toString().isEmpty()) {
                            channelIdTextView.setText(String.valueOf(keyMap));
                        } else {
                            channelIdTextView.append(keyMap.toString());
                        }
                        if (isListenerAdded()) {
                            playerListener.onChannelIdChange(channelIdTextView.getText().toString());
                        }
                    }
                    // The channel is looked up for the current text on each press. Each press
                    // cancels the previous timer, so only the lookup from the last press acts.
                    // Example: pressing 1, 0 and 5 tries "105" 5 s after the 5.
                    JSONObject channel = Config.channelMapByLcn.get(channelIdTextView.getText().toString());
                    channelIdHandler.removeCallbacksAndMessages(null);
                    // After 5 s a known channel starts, unless it is already playing. An unknown
                    // number shows "Channel Not Found", and a second timer clears the entry 3 s
                    // later.
                    channelIdHandler.postDelayed(() -> {
                        if (channel != null) {
                            hideChannelIDView();
                            try {
                                if (!channel.getString("lcn_number").equals(getLcnNumber()))
                                    startPlayer(channel.getString("lcn_number"));
                            } catch (JSONException e) {
                                channelIdTextView.setText("Channel Not Found");
                                if (isListenerAdded()) {
                                    playerListener.onChannelIdChange(channelIdTextView.getText().toString());
                                }
                            }
                        } else {
                            channelIdTextView.setText("Channel Not Found");
                            if (isListenerAdded()) {
                                playerListener.onChannelIdChange(channelIdTextView.getText().toString());
                            }
                        }
                        // For a found channel the view is already hidden, so this repeat hide only
                        // clears it again and notifies the listener once more.
                        channelIdHandler.postDelayed(this::hideChannelIDView, 3000);
                    }, 5000);

                    break;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    startNextChannel();
                    break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    startPreviousChannel();
                    break;
            }
        }
    }


    /**
     * Finds the current channel through its LCN and starts the one before it. Example: with 10
     * channels and the current one at 0, the index becomes -1 and position 9 starts. If the
     * current channel is not in the list, the index is -2 and nothing starts.
     */
    private void startPreviousChannel() {
        if (allChannelList == null || allChannelList.isEmpty()) return;
        int previousChannelPositionAbsolute = allChannelList.indexOf(Config.channelMapByLcn.get(getLcnNumber())) - 1;
        if (previousChannelPositionAbsolute >= 0) {
            startChannel(previousChannelPositionAbsolute);
        }
        switch (previousChannelPositionAbsolute) {
            case -1:
                startChannel(allChannelList.size() - 1);
                break;
        }
    }

    /**
     * Example: with 10 channels and the current one at 9, the index becomes 10 and position 0
     * starts. If the current channel is not in the list, indexOf gives -1, so position 0 starts.
     */
    private void startNextChannel() {
        if (allChannelList == null || allChannelList.isEmpty()) return;
        int nextChannelPositionAbsolute = allChannelList.indexOf(Config.channelMapByLcn.get(getLcnNumber())) + 1;
        if (nextChannelPositionAbsolute <= allChannelList.size() - 1) {
            startChannel(nextChannelPositionAbsolute);
        }
        if (nextChannelPositionAbsolute > allChannelList.size() - 1) {
            startChannel(0);
        }
    }

    /**
     * The position must be valid for allChannelList. A channel with no "lcn_number" is skipped
     * without starting anything.
     */
    private void startChannel(int absolutePosition) {
        JSONObject channel = allChannelList.get(absolutePosition);
        try {
            startPlayer(channel.getString("lcn_number"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showChannelIdView() {
        if (channelIdTextView.getVisibility() != View.VISIBLE) {
            channelIdTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All channel fields are set together so the getters and the later player build see one
     * channel. customerEmail is filled from getCustomerPhoneNUmber.
     */
    private void setPlayerContents(String lcnNumber, String channelID, String channelName, String hlsUrl, String channelImageUrl, String encrypted_content_id) {
        this.lcnNumber = lcnNumber;
        this.hlsUrl = hlsUrl;
        this.channelID = channelID;
        this.channelName = channelName;
        this.channelImageUrl = channelImageUrl;
        this.encryptedContentID = encrypted_content_id;
        this.customerEmail = LivyePreference.getCustomerPhoneNUmber();
    }

    /**
     * Clears any old error overlay and shows the new channel's image as a placeholder until
     * playback is ready.
     */
    private void loadChannelImage() {
        hideErrorLayout();
        Glide.with(getContext()).load(getChannelImageUrl()).into(channelImageView);
        showChannelImage();
    }

    /**
     * Clearing bgHandler keeps a background hide left over from the previous channel from firing
     * while the new one loads.
     */
    public void startPlayer(String lcn_number) {
        if (lcn_number == null) return;
        bgHandler.removeCallbacksAndMessages(null);
        JSONObject channel = Config.channelMapByLcn.get(lcn_number);
        if (channel != null) {
            try {
                // The old channel is stopped and logged before its fields are replaced, so the
                // STOPPED entry carries the old name and id. If any of the six keys below is
                // missing, the method ends here with the old player already stopped.
                stopPlayer(true);
                setPlayerContents(channel.getString("lcn_number"), channel.getString("channel_id"), channel.getString("channel_name"), channel.getJSONObject("channel_url").getString("master"), channel.getString("image_url"), channel.getString("encrypted_content_id"));
                if (mainActivity != null) {
                    // Recent channels are stored as integers, so the LCN string must parse as a
                    // number.
                    mainActivity.addToRecent(Integer.parseInt(getLcnNumber()));
                }
                loadChannelImage();
                startPlayer();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the player 300 ms after the call and attaches it to the view 500 ms after that. Both
     * steps run on playerHandler, so a later startPlayer or stopPlayer cancels whichever step is
     * still pending.
     */
    public void startPlayer() {
        playerHandler.removeCallbacksAndMessages(null);
        playerHandler.postDelayed(() -> {
            player = LivyePlayer.InitPlayer(bandwidthSpeed, mbpsView, getContext(), getHlsUrl(), getLcnNumber(), getChannelName(), getCustomerEmail(), getEncryptedContentID());
            playerHandler.postDelayed(() -> {
                playerView.setVisibility(View.VISIBLE);
                playerView.setPlayer(player);
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
                playerView.setUseController(false);
                // The listener is added only once the view has the player, so the state callbacks
                // below refer to the player being shown.
                player.addListener(this);
                player.setPlayWhenReady(true);
            }, 500);
        }, 300);


    }

    /**
     * logStop is false on error retries and on tab changes, so those stops leave no STOPPED entry.
     */
    public void stopPlayer(boolean logStop) {
        // A player still waiting to be built for this channel is not built.
        playerHandler.removeCallbacksAndMessages(null);
        if (logStop) {
            logPost(channelStopped, new Timestamp(new Date().getTime()), getChannelName(), getChannelID());
        }

        // Releases the current player when one exists. The reference is kept, so isPlaying still
        // reads it.
        if (player != null) {
            playerView.setVisibility(View.INVISIBLE);
            player.stop(true);
            player.setPlayWhenReady(false);
            player.release();
        }
        // The speed view is hidden 500 ms later on its own Handler, so the cancel above does not
        // cancel it.
        clearmbpsview.postDelayed(()->mbpsView.setVisibility(GONE),500);
    }

    public void resetViews() {
        showBackGroundImage();
        hideChannelImage();
    }

    public void hideBackGroundImage() {
        if (backgroundImageView.getVisibility() == View.VISIBLE) {
            backgroundImageView.setVisibility(View.GONE);
        }
    }

    private void hideChannelImage() {
        hideErrorLayout();
        if (channelImageView.getVisibility() == View.VISIBLE) {
            channelImageView.setVisibility(View.GONE);
        }
    }

    protected void hideErrorLayout() {
        if (errorLayout.getVisibility() == View.VISIBLE) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    public void hideListView() {
        if (listLayout.getVisibility() == View.VISIBLE) {
            listLayout.setVisibility(View.GONE);
        }
    }

    private void hideAdsView(){
        if(leftAdFrame.getVisibility()==View.VISIBLE)
            leftAdFrame.setVisibility(View.GONE);
        if(bottomFrame.getVisibility()==View.VISIBLE)
            bottomFrame.setVisibility(View.GONE);
    }

    private void hideChannelIDView() {
        channelIdTextView.setVisibility(View.GONE);
        channelIdTextView.setText(null);
        if (isListenerAdded()) {
            playerListener.onChannelIdChange(channelIdTextView.getText().toString());
            playerListener.onChannelIdHide();
        }
    }

    public void showBackGroundImage() {
        if (backgroundImageView.getVisibility() != View.VISIBLE) {
            backgroundImageView.setVisibility(View.VISIBLE);
        }
    }

    private void showChannelImage() {
        if (channelImageView.getVisibility() != View.VISIBLE) {
            channelImageView.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorLayout() {
        showChannelImage();
        if (errorLayout.getVisibility() != View.VISIBLE) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showListView() {
        if (listLayout.getVisibility() != View.VISIBLE) {
            listLayout.setVisibility(View.VISIBLE);
            listLayout.requestFocus();
        }
    }

    private void showAdsView(){
        if(leftAdFrame.getVisibility()!=View.VISIBLE)
            leftAdFrame.setVisibility(View.VISIBLE);
        if(bottomFrame.getVisibility()!=View.VISIBLE)
            bottomFrame.setVisibility(View.VISIBLE);


    }

    /**
     * Stops and logs only when the failed id matches the channel now set, so failures for other
     * channels are ignored.
     */
    public void feedFailed(String channelId) {
        if (channelId.equals(getChannelID())) {
            stopPlayer(true);
        }
    }

    /**
     * Reports playWhenReady, not whether frames are being shown, and false before any player
     * exists.
     */
    public boolean isPlaying() {
        return player != null ? player.getPlayWhenReady() : false;
    }


    /**
     * The left ad loads first. Only if it succeeds is the bottom ad loaded, and only if that also
     * succeeds are the ads shown. Any failure leaves them hidden.
     */
    public void startAds(String leftAdUrl, String bottomAdUrl, Long adDuration){
        if(leftAdImageView!=null)
        loadLeftAd(leftAdUrl,bottomAdUrl,adDuration);
    }

    private void loadLeftAd(String leftAdUrl, String bottomAdUrl, Long adDuration){
        Picasso.get().load(leftAdUrl).into(leftAdImageView, new Callback() {
            @Override
            public void onSuccess() {
                if(bottomAdImageView!=null)
                loadBottomAd(bottomAdUrl,adDuration);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }
    private void loadBottomAd(String bottomAdUrl, Long adDuration){
        Picasso.get().load(bottomAdUrl).into(bottomAdImageView, new Callback() {
            @Override
            public void onSuccess() {
                if(adHandler!= null)
                    showAds(adDuration);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * These Handlers are made with the no-argument constructor, so they run on the Looper of the
     * thread that builds the view.
     */
    private final Handler channelIdHandler = new Handler();
    private final Handler loadingHandler = new Handler();
    private final Handler playerHandler = new Handler();
    private final Handler listHandler = new Handler();
    private final Handler adHandler = new Handler();
    private final Handler clearmbpsview = new Handler();

    /**
     * adDuration is in milliseconds. Example: 15000 shows both ad frames now and hides them 15 s
     * later. Calling this again cancels the earlier hide and restarts the count.
     */
    private void showAds(Long adDuration) {
        adHandler.removeCallbacksAndMessages(null);
        adHandler.post(this::showAdsView);
        adHandler.postDelayed(this::hideAdsView,adDuration);
    }

    private boolean isListenerAdded() {
        return playerListener != null ? true : false;
    }

    public boolean isListShowing() {
        if (listLayout != null && listLayout.getVisibility() == View.VISIBLE)
            return true;

        return false;
    }


    /**
     * Posts only when the status differs from the last one recorded. Repeated STATE_READY
     * callbacks therefore log STARTED once, and a stop is logged once after each start.
     */
    public void logPost(String status, Timestamp timestamp, String channelName, String channelId) {
        System.out.println("LOG CALL 1111111111111" + LivyePreference.getCustomerPhoneNUmber());
        if (!lastStatus.equals(status)) {
            // The request for the previous status change is interrupted before a new thread is
            // started for this one.
            logThread.interrupt();
            logThread = new Thread(() -> {

                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("device_type", LivyePreference.getDeviceType())
                            .put("mac_address", LivyePreference.getDeviceMac())
                            .put("stb_id", LivyePreference.getDeviceId())
                            .put("phone_number", LivyePreference.getCustomerPhoneNUmber())
                            .put("activation_code", LivyePreference.getActivationCode())
                            .put("status", status)
                            .put("timestamp", timestamp.toString())
                            .put("channel_name", channelName)
                            .put("channel_id", channelId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON body holds the device identifiers from LivyePreference plus the status,
                // time and channel, and it is sent off the UI thread.
                LivyeClient.HttpPOST("/channel_access_log", String.valueOf(jsonBody));
            });
            logThread.start();
        }
        // The status is recorded even when nothing was posted, so the next call compares against
        // it.
        lastStatus = status;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // While buffering, the speed display starts at "0" and a 5 s timer is set to show the
        // error layout. Each new buffering state restarts the timer, and only the ready branch
        // below cancels it.
        if (playbackState == Player.STATE_BUFFERING) {
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            bandwidthSpeed.setText("0");
            mbpsView.setVisibility(VISIBLE);
            loadingHandler.removeCallbacksAndMessages(null);
            loadingHandler.postDelayed(this::showErrorLayout, 5 * 1000);
        } else {
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        }
        // checkCurrentFragment runs first. If the Channels tab is not selected it stops playback
        // without logging and resets the views, and the steps below are skipped.
        if (playWhenReady && playbackState == Player.STATE_READY && checkCurrentFragment()) {
            loadingHandler.removeCallbacksAndMessages(null);
            hideChannelImage();
            // The background is hidden 300 ms after playback is ready. startPlayer(String) cancels
            // this through bgHandler if the channel changes first.
            bgHandler.postDelayed(() -> hideBackGroundImage(), 300);
            logPost(channelStarted, new Timestamp(new Date().getTime()), getChannelName(), getChannelID());
        }
    }


    private boolean checkCurrentFragment() {
        // The selection is compared by the exact text "Channels". Any other selection stops
        // playback as soon as it becomes ready, and false is returned.
        if (mainActivity != null && !mainActivity.getCurrentSelectedFragment().equals("Channels")) {
            stopPlayer(false);
            resetViews();
            return false;
        }
        return true;
    }

    /**
     * Stops without logging and rebuilds a player for the same channel with the same delays as
     * startPlayer. Each later error repeats this.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        stopPlayer(false);
        startPlayer();
    }
}
