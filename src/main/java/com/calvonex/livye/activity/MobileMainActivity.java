/*
 * Runs the mobile home screen: a bottom navigation bar swaps three fragments (home, language,
 * more) into one container, a looping ad video plays above them, and pull-to-refresh reloads
 * channel content. Each navigation pick stores a tag in lastFragmentTag and builds a fresh
 * fragment, and onBackPressed reads that tag to decide whether to leave, go back to home or reset
 * the more screen. The refresh task fetches "/content", stores channels and more-contents in
 * Config, then reselects home so the home tab is rebuilt from the new data. The window is marked
 * secure, which blocks screenshots and screen recording.
 */
package com.calvonex.livye.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvonex.livye.R;
import com.calvonex.livye.activity.fragment.MobileLanguageFragment;
import com.calvonex.livye.activity.fragment.MobileMainFragment;
import com.calvonex.livye.activity.fragment.MobileMoreFragment;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.config.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileMainActivity
        extends
        AppCompatActivity
        implements
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Tags recording which tab was last picked; onBackPressed compares them with equals, so only
     * their text matters.
     */
    private final String FRAGMENT_LANGUAGE = "LANGUAGE";
    private final String FRAGMENT_HOME = "HOME";
    private final String FRAGMENT_MORE = "MORE";

    private VideoView adVideoView;

    private BottomNavigationView bottomNavigationView;
    MobileMainFragment mobileMainFragment;
    MobileLanguageFragment mobileLanguageFragment;
    MobileMoreFragment mobileMoreFragment;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Starts as home, matching the tab that showHome selects at the end of onCreate.
     */
    private String lastFragmentTag = FRAGMENT_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE makes the system treat the window content as secure, hiding it from
        // screenshots and non-secure displays.
        getWindow().addFlags(LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_mobile_main);

        // Views must be looked up before initListener and initVideo use them.
        initProperties();

        initListener();

        initVideo();

        // Selecting the home item goes through onNavigationItemSelected, which loads the first
        // fragment; nothing else fills the container at startup.
        showHome();
    }

    private void initProperties(){
        adVideoView = findViewById(R.id.videoView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        bottomNavigationView = findViewById(R.id.bottom_nav_view);
    }

    private void initVideo(){
        adVideoView.setVideoURI(Uri.parse("https://media.example/ad"));
        adVideoView.setMediaController(null);
        // Looping is set once the player is prepared, so the ad repeats without a completion
        // callback.
        adVideoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(true));
        // On a playback error the whole setup is repeated, reloading the same URI; returning true
        // marks the error as handled, so VideoView shows no error dialog and does not report
        // completion.
        adVideoView.setOnErrorListener((mediaPlayer, i, i1) -> {
            initVideo();
            return true;
        });
    }

    private void initListener(){
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        // Each pull starts a new task instance, because an AsyncTask can be executed only once.
        swipeRefresh.setOnRefreshListener(() -> new SendChannelGETRequest().execute());
    }

    public void showHome() {
        bottomNavigationView.setSelectedItemId(R.id.navigation_home);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adVideoView != null)
            adVideoView.stopPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adVideoView != null)
            adVideoView.start();
    }

    private void fragmentReplacer(Fragment fragment){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // With a null fragment the transaction is never committed and the container is left as it
        // is.
        if (fragment != null)
            fragmentTransaction.replace(R.id.fragment_content, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_home:
                lastFragmentTag = FRAGMENT_HOME;
                startHome();
                return true;
            case R.id.navigation_language:
                lastFragmentTag = FRAGMENT_LANGUAGE;
                startLanguage();
                return true;
            case R.id.navigation_more:
                lastFragmentTag = FRAGMENT_MORE;
                startMore();
                return true;
        }
        return false;
    }

    private void startHome(){
        // Pull-to-refresh and the search view are only active on the home tab; the other two tabs
        // turn both off.
        swipeRefresh.setEnabled(true);
        findViewById(R.id.search_view).setVisibility(View.VISIBLE);
        mobileMainFragment = new MobileMainFragment();
        fragmentReplacer(mobileMainFragment);
    }

    private void startLanguage(){
        swipeRefresh.setEnabled(false);
        findViewById(R.id.search_view).setVisibility(View.GONE);
        mobileLanguageFragment = new MobileLanguageFragment();
        fragmentReplacer(mobileLanguageFragment);
    }

    private void startMore(){
        swipeRefresh.setEnabled(false);
        findViewById(R.id.search_view).setVisibility(View.GONE);
        mobileMoreFragment = new MobileMoreFragment();
        fragmentReplacer(mobileMoreFragment);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from home; from language it switches to home.
        if (lastFragmentTag.equals(FRAGMENT_HOME)) {
            super.onBackPressed();
        } else if (lastFragmentTag.equals(FRAGMENT_LANGUAGE)) {
            bottomNavigationView.setSelectedItemId(R.id.navigation_home);
        } else if (lastFragmentTag.equals(FRAGMENT_MORE)) {
            // In the more tab, a visible content view means its main list is showing, so back goes
            // home; when that view is GONE, resetViews is called instead and the tab stays open.
            if (mobileMoreFragment.getMoreContentView().getVisibility() != View.GONE) {
                bottomNavigationView.setSelectedItemId(R.id.navigation_home);
            } else {
                mobileMoreFragment.resetViews();
            }
        }
    }

    /**
     * Click handlers for the more screen forward to mobileMoreFragment, which is assigned only in
     * startMore, so they rely on the more tab having been opened first.
     */
    public void onClickMore(View v) {
        switch (v.getId()) {
            case R.id.more_profile:
                mobileMoreFragment.showProfile();
                break;
            case R.id.more_about:
                mobileMoreFragment.showAbout();
                break;
            case R.id.more_support:
                mobileMoreFragment.showSupport();
                break;
        }
    }

    public void openFbLink(View v) {
        mobileMoreFragment.openFbLink();
    }

    public void openYbLink(View v) {
        mobileMoreFragment.openYbLink();
    }

    public void openWebLink(View v) {
        mobileMoreFragment.openWebsiteLink();
    }

    /**
     * Fetches channel data off the main thread; onPostExecute runs on the main thread, where it
     * can update Config and the views.
     */
    class SendChannelGETRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return LivyeClient.HttpGET("/content");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObjectResponse = new JSONObject(result);
                // Only a "success" status loads data; any other status, or a missing key or
                // malformed JSON that throws JSONException, shows the failure toast instead.
                if (jsonObjectResponse.getString("status").equals("success")) {
                    Config.loadChannels(jsonObjectResponse.getJSONObject("data").getJSONArray("channels_payload"));
                    Config.setMoreContents(jsonObjectResponse.getJSONObject("data").getJSONObject("more_contents"));
                    refreshChannels();
                } else {
                    refreshFailed();
                }
            } catch (JSONException e) {
                refreshFailed();
            }
            // The refresh spinner is stopped whether loading succeeded or failed.
            swipeRefresh.setRefreshing(false);
        }
    }

    private void refreshChannels(){
        // Reselecting home runs the navigation listener again, which builds a new home fragment
        // that reads the freshly loaded Config data.
        bottomNavigationView.setSelectedItemId(R.id.navigation_home);
    }

    private void refreshFailed(){
        Toast.makeText(this, getString(R.string.channel_failed),Toast.LENGTH_LONG).show();
    }
}
