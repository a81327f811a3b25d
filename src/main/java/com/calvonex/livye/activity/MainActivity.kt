/*
 * Hosts a live TV player, a side navigation menu and a content area, and routes remote-control
 * keys and background service events to them. onCreate starts AuthService, binds the socket and
 * sales services, and then commits the menu and channels fragments. The channel list is fetched on
 * a worker thread and handed back to the main looper. There it is parsed into Config, and
 * showMainFragment rebuilds the channels fragment. Picking a channel goes through startChannel,
 * which plays it on LivePlayerView and arms a five-second timer that hides the overlay while
 * playback runs. The fields item, activityPaused, showOnResume and currentSelectedFragment carry
 * state between these callbacks and the pause/resume lifecycle.
 */
package com.calvonex.livye.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.calvonex.livye.R
import com.calvonex.livye.activity.fragment.ChannelsFragment
import com.calvonex.livye.activity.fragment.LanguageFragment
import com.calvonex.livye.activity.fragment.SettingsFragment
import com.calvonex.livye.client.LivyeClient
import com.calvonex.livye.components.LivePlayerView
import com.calvonex.livye.config.Config
import com.calvonex.livye.models.Channel
import com.calvonex.livye.navigation_menu.FragmentChangeListener
import com.calvonex.livye.navigation_menu.NavigationMenu
import com.calvonex.livye.navigation_menu.NavigationMenuCallback
import com.calvonex.livye.navigation_menu.NavigationStateListener
import com.calvonex.livye.services.AuthService
import com.calvonex.livye.utils.LivyeListener
import com.calvonex.livye.utils.ServiceBinder
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FragmentActivity(),
    NavigationStateListener, FragmentChangeListener, NavigationMenuCallback,
    LivePlayerView.Listener, LivyeListener {

    /**
     * Channel last accepted by startChannel; its lcnId is compared to skip restarting the same
     * channel, it is replayed by onResume and cleared by switchFragment.
     */
    private var item: Channel? = null
    /**
     * Intent for AuthService, started in startServices and stopped in stopServices.
     */
    private lateinit var authService: Intent
    private lateinit var navMenuFragment: NavigationMenu
    private lateinit var channelsFragment: ChannelsFragment
    private lateinit var languagesFragment: LanguageFragment
    private lateinit var settingsFragment: SettingsFragment
    private var serviceBinder: ServiceBinder? = null
    /**
     * Set when showMainFragment could not run because the activity was paused or another section
     * was selected; onResume retries it.
     */
    private var showOnResume = false

    /**
     * True between onPause and onResume; showMainFragment and onNocMessage both check it.
     */
    private var activityPaused = false

    /**
     * showMainFragment and onResume only act when this equals "Channels".
     */
    var currentSelectedFragment = "Channels"

    private val activityHandler = Handler(Looper.getMainLooper())

    /**
     * Only carries the delayed showView scheduled from onPause.
     */
    private val channelHandler = Handler(Looper.getMainLooper())

    /**
     * Holds nothing but the hideFragment runnable, so removeViewCallBack can clear its whole queue
     * without touching other delayed work.
     */
    private val viewHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_main)
        serviceBinder = ServiceBinder(this)

        // Must run before the transactions below, or reading the lateinit fragments would throw
        // UninitializedPropertyAccessException.
        initProperties()

        initListener()

        startServices()

        supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(R.id.nav_fragment).id, this.navMenuFragment).commit()
        fragmentReplacer(findViewById<FrameLayout>(R.id.main_FL).id, this.channelsFragment)
    }

    /**
     * The safe call skips registration while Config.socketService is null, so bindSocketService
     * waits a second before calling this.
     */
    private fun addSocketListener() {
        Config.socketService?.addListener(this)
    }

    private fun removeSocketListener() {
        Config.socketService?.removeListener(this)
    }

    private fun addSalesListeners() {
        Config.salesService?.addListener(this)
    }

    private fun removeSalesListener() {
        Config.salesService?.removeListener(this)
    }

    internal fun setHomeAsSelected() {
        navMenuFragment.setChannelAsSelected()
    }

    private fun initListener() {
        // The retry button shown by showNotification hides the banner and fetches the channel list
        // again.
        findViewById<Button>(R.id.notification_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                hideNotification()
                callGetChannels()
            }
        })
    }

    private fun initProperties() {
        authService = Intent(this, AuthService::class.java)
        navMenuFragment = NavigationMenu()
        channelsFragment = ChannelsFragment()
    }

    private fun hideNotification() {
        findViewById<LinearLayout>(R.id.layout_notification).visibility = View.GONE
        // Disabling it keeps D-pad focus from landing on the hidden button.
        findViewById<Button>(R.id.notification_button).isEnabled = false
    }


    private fun fragmentReplacer(id : Int,fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(id, fragment).commit()
    }

    /**
     * Only the collapse case matters here; clearing focus hands D-pad control back from the menu.
     */
    override fun onStateChanged(isExpanded: Boolean, selectedPosition: String) {
        if (!isExpanded) {
            findViewById<FrameLayout>(R.id.nav_fragment).clearFocus()
            when (currentSelectedFragment) {
                "Languages" -> currentSelectedFragment = "Languages"
                "Exit" -> currentSelectedFragment = "Exit"
                "Channels" -> currentSelectedFragment = "Channels"
                "Settings" -> currentSelectedFragment = "Settings"
            }
        }
    }

    /**
     * Playback is stopped and item cleared before any section change, so a later startChannel
     * never skips the channel as "already playing". "Channels" does not replace the fragment
     * directly; showMainFragment rebuilds it once the channel response arrives.
     */
    override fun switchFragment(position: String) {
        stopChannel()
        resetPlayerView()
        item = null
        when (position) {
            "Channels" -> callGetChannels()
            "Search" -> startActivity(Intent(this, SearchActivity::class.java))
            "Languages" -> {
                languagesFragment = LanguageFragment()
                fragmentReplacer(findViewById<FrameLayout>(R.id.main_FL).id, languagesFragment)
            }
            "Settings" -> {
                settingsFragment = SettingsFragment()
                fragmentReplacer(findViewById<FrameLayout>(R.id.main_FL).id, settingsFragment)
            }
            "Exit" -> {
                // Kill the process shortly after the activity finishes
                Handler(Looper.getMainLooper()).postDelayed({
                    Process.killProcess(Process.myPid())
                }, 1000)
                finish()
            }
        }
    }


    /**
     * The network call must stay off the main thread; onChannelResponse posts its own work back to
     * the main looper, and a null result is dropped there.
     */
    private fun callGetChannels() {
        Thread {
            onChannelResponse(LivyeClient.HttpGET("/content"))
        }.start()
    }

    /**
     * Builds a fresh ChannelsFragment each time, so it shows the data just loaded into Config. The
     * overlay is forced visible only when nothing is playing. When the activity is paused or
     * another section is selected, the work is deferred via showOnResume.
     */
    internal fun showMainFragment() {
        if (!activityPaused && currentSelectedFragment == "Channels") {
            channelsFragment = ChannelsFragment()
            fragmentReplacer(findViewById<FrameLayout>(R.id.main_FL).id, channelsFragment)
            if (findViewById<LivePlayerView>(R.id.playerView) != null) {
                findViewById<LivePlayerView>(R.id.playerView).prepareListView()
            }
            if (!findViewById<LivePlayerView>(R.id.playerView).isPlaying) {
                showView()
            }
            showOnResume = false
        } else {
            showOnResume = true
        }
    }

    /**
     * Clearing both frames first, then requesting focus on one, moves D-pad focus between the menu
     * and the content; any exception is printed and swallowed.
     */
    override fun navMenuToggle(state: Boolean) {
        try {
            findViewById<FrameLayout>(R.id.main_FL).clearFocus()
            findViewById<FrameLayout>(R.id.nav_fragment).clearFocus()
            if (state) {
                findViewById<FrameLayout>(R.id.nav_fragment).requestFocus()
                navMenuFragment.openNav()
            } else {
                findViewById<FrameLayout>(R.id.main_FL).requestFocus()
                navMenuFragment.closeNav()
            }
        }catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Callbacks are wired as each fragment attaches, so fragments created later in switchFragment
     * or showMainFragment need no extra setup.
     */
    override fun onAttachFragment(f: Fragment) {
        if (f is ChannelsFragment)
            f.setNavigationMenuCallback(this)
        else if (f is LanguageFragment)
            f.setNavigationMenuCallback(this)
        else if (f is SettingsFragment)
            f.setNavigationMenuCallback(this)
        else if (f is NavigationMenu) {
            f.setFragmentChangeListener(this)
            f.setNavigationStateListener(this)
        }
    }

    private fun navEnterAnimation() {
        val animToRight: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
        findViewById<FrameLayout>(R.id.nav_fragment).startAnimation(animToRight)
    }

    /**
     * There are three cases. An open channel list is simply closed. A visible overlay focuses the
     * retry button if the banner shows, otherwise it toggles the menu, and the auto-hide is
     * cancelled so the overlay stays. A hidden overlay is shown again and the timer re-armed,
     * restarting item first if the player shows another number, e.g. item 105 versus lcnNumber
     * "107" restarts 105.
     */
    override fun onBackPressed() {
        if (!findViewById<LivePlayerView>(R.id.playerView).isListShowing) {
            if (findViewById<RelativeLayout>(R.id.top_view).visibility == View.VISIBLE) {
                if (findViewById<LinearLayout>(R.id.layout_notification).visibility == View.VISIBLE) {
                    findViewById<Button>(R.id.notification_button).requestFocus()
                } else {
                    if (navMenuFragment.isNavigationOpen()) {
                        navMenuToggle(false)
                    } else {
                        navMenuToggle(true)
                    }
                }
                removeViewCallBack()
            } else {
                if (item != null) {
                    if (item!!.lcnId.toString() != findViewById<LivePlayerView>(R.id.playerView).lcnNumber) {
                        startChannelF(item!!)
                    }
                }
                showView()
                startViewCallBack()
            }
        } else {
            findViewById<LivePlayerView>(R.id.playerView).hideListView()
        }
    }


    /**
     * Restarts a channel for onBackPressed without the sales-expiry check or setActivity that
     * startChannel performs.
     */
    private fun startChannelF(item: Channel) {
        findViewById<LivePlayerView>(R.id.playerView).addPlayerListener(this)
        findViewById<LivePlayerView>(R.id.playerView).startPlayer(item.lcnId.toString())
        startViewCallBack()
    }

    private fun showView() {
        findViewById<RelativeLayout>(R.id.top_view).setVisibility(View.VISIBLE)
        findViewById<FrameLayout>(R.id.nav_fragment).setVisibility(View.VISIBLE)
    }

    /**
     * Hides only while the player is still playing, so a stopped or failed channel leaves the menu
     * reachable.
     */
    private val hideFragment: Runnable = Runnable {
        if (findViewById<LivePlayerView>(R.id.playerView).isPlaying) {
            hideView()
        }
    }

    private fun startViewCallBack() {
        // Removing first keeps at most one pending hide, so every call restarts a full 5000 ms
        // countdown.
        removeViewCallBack()
        viewHandler.postDelayed(hideFragment, TimeUnit.SECONDS.toMillis(5))
    }

    internal fun removeViewCallBack() {
        viewHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Shows a toast instead of playing while Config.SALES_EXPIRED is set, and ignores a null
     * channel. If the new channel's lcnId matches the current item, only the background image is
     * hidden. Otherwise the channel is stored and played, e.g. current 12 and selected 15 starts
     * "15". A channel whose lcnId is null is stored but not played.
     */
    internal fun startChannel(item: Channel?) {
        if (!Config.SALES_EXPIRED) {
            if (item != null) {
                if (this.item != null) {
                    if (this.item == null) {
                        findViewById<LivePlayerView>(R.id.playerView).hideBackGroundImage()
                        return
                    }
                    if (!(item.lcnId != this.item!!.lcnId)) {
                        findViewById<LivePlayerView>(R.id.playerView).hideBackGroundImage()
                        return
                    }
                }
                this.item = item
                val lcnId = item.lcnId
                if (lcnId != null) {
                    findViewById<LivePlayerView>(R.id.playerView).setActivity(this)
                    findViewById<LivePlayerView>(R.id.playerView).addPlayerListener(this)
                    findViewById<LivePlayerView>(R.id.playerView).startPlayer(lcnId.toString())
                    startViewCallBack()
                }
            }
        } else {
            Toast.makeText(applicationContext, "Subscription Expired!!!", Toast.LENGTH_LONG).show()
        }
    }

    internal fun resetPlayerView() {
        findViewById<LivePlayerView>(R.id.playerView).resetViews()
    }

    private fun stopChannel() {
        findViewById<LivePlayerView>(R.id.playerView).stopPlayer(true)
    }

    /**
     * Each time the overlay hides, whether by timer or by key, the current channel is also sent to
     * the recent list.
     */
    internal fun hideView() {
        findViewById<LivePlayerView>(R.id.playerView).hideBackGroundImage()
        if (item?.lcnId != null) {
            addToRecent(item!!.lcnId!!)
        }
        findViewById<RelativeLayout>(R.id.top_view).setVisibility(View.GONE)
        findViewById<FrameLayout>(R.id.nav_fragment).setVisibility(View.GONE)
    }

    /**
     * The lambda reads channelsFragment when it runs, one second later, so it reaches whichever
     * fragment showMainFragment installed by then.
     */
    fun addToRecent(lcnId: Int): Unit {
        Handler(Looper.getMainLooper()).postDelayed({
            channelsFragment.addToRecent(lcnId)
        }, 1000)

    }

    /**
     * super handles the event first, and its result is always returned; only key-down events reach
     * the player. Enter keys are forwarded only in full-screen playback. Left and right are
     * forwarded only in full-screen with the channel list closed. Menu and channel keys hide the
     * overlay and are forwarded. Every other key is forwarded unconditionally.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val handled = super.dispatchKeyEvent(event)
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (!isFragmentShowing()) {
                        return handled
                    }
                }
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_TV_CONTENTS_MENU, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    hideView()
                }
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (findViewById<LivePlayerView>(R.id.playerView).isListShowing || !isFragmentShowing()) {
                        return handled
                    }
                }
            }
            // Every key that was not filtered out above is forwarded to the player
            findViewById<LivePlayerView>(R.id.playerView).onCustomKeyDown(event.keyCode, event)
        }
        return handled
    }

    private fun showChannelId(value: String?) {
        if (findViewById<TextView>(R.id.channelIdView).visibility != View.VISIBLE) {
            findViewById<TextView>(R.id.channelIdView).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.channelIdView).text = value
    }

    private fun hideChannelId() {
        if (findViewById<TextView>(R.id.channelIdView).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.channelIdView).visibility = View.GONE
        }
    }

    /**
     * Returns true only when both top_view and nav_fragment are not VISIBLE, which is the
     * full-screen playback state.
     */
    private fun isFragmentShowing(): Boolean {
        return !(findViewById<RelativeLayout>(R.id.top_view).visibility == View.VISIBLE || findViewById<FrameLayout>(R.id.nav_fragment).visibility == View.VISIBLE)
    }

    /**
     * The listener is removed at once, while the actual unbind runs a second later on the main
     * looper.
     */
    private fun unbindSocketService() {
        removeSocketListener()
        Handler(Looper.getMainLooper()).postDelayed({
            serviceBinder?.unbindSocketService()
        }, 1000)
    }

    private fun unbindSalesService() {
        removeSalesListener()
        Handler(Looper.getMainLooper()).postDelayed({
            serviceBinder?.unbindSalesService()
        }, 1000)
    }

    /**
     * The listener is added a second after binding, leaving time for Config.socketService to be
     * set.
     */
    private fun bindSocketService() {
        serviceBinder?.bindSocketService()
        Handler(Looper.getMainLooper()).postDelayed({
            addSocketListener()
        }, 1000)
    }

    private fun bindSalesService() {
        serviceBinder?.bindSalesService()
        Handler(Looper.getMainLooper()).postDelayed({
            addSalesListeners()
        }, 1000)
    }

    private fun startServices() {
        startService(authService)
        bindSocketService()
        bindSalesService()
    }

    /**
     * Called from onDestroy; the unbinds are still queued on the main looper and run a second
     * after the activity is destroyed.
     */
    private fun stopServices() {
        stopService(authService)
        unbindSocketService()
        unbindSalesService()
    }

    override fun onDestroy() {
        stopServices()
        super.onDestroy()
    }

    override fun onResume() {
        // Cleared before showMainFragment, which refuses to run while activityPaused is true.
        activityPaused = false
        if (showOnResume)
            showMainFragment()
        if (currentSelectedFragment == "Channels") {
            // onPause stopped the stored channel; clearing item lets startChannel play it again.
            val paused = item
            item = null
            startChannel(paused)
        }
        super.onResume()
    }

    override fun onPause() {
        // The flag is set immediately, but stopChannel runs 500 ms later and showView 2.5 s after
        // pause. This way the overlay is already visible when the user comes back.
        activityPaused = true
        Handler(Looper.getMainLooper()).postDelayed({
            channelHandler.postDelayed({
                showView()
            }, TimeUnit.SECONDS.toMillis(2))
            stopChannel()
        }, 500)
        super.onPause()
    }

    /**
     * Empties the channel list in Config, rebuilds the channels fragment from that empty list and
     * shows the failure banner with its retry button.
     */
    private fun channelFailed() {
        stopChannel()
        Config.loadChannels(JSONArray())
        showMainFragment()
        showNotification(getString(R.string.channel_failed))
    }

    /**
     * The banner appears one second later, and focus moves to the button so pressing OK retries
     * the fetch.
     */
    private fun showNotification(notificationMessage: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<TextView>(R.id.notification_message).text = notificationMessage
            findViewById<LinearLayout>(R.id.layout_notification).visibility = View.VISIBLE
            findViewById<Button>(R.id.notification_button).isEnabled = true
            findViewById<Button>(R.id.notification_button).requestFocus()
        }, 1000)
    }

    private fun channelSuccess(channelObject: JSONObject) {
        try {
            // Cleared before loading, so startChannel accepts channels again after a renewed
            // subscription.
            Config.SALES_EXPIRED = false
            // A response without data.channels_payload raises JSONException and goes through
            // channelFailed.
            val payloadArray = channelObject.getJSONObject("data").getJSONArray("channels_payload")
            Config.loadChannels(payloadArray)
            findViewById<LivePlayerView>(R.id.playerView).prepareListView()
            showMainFragment()
        } catch (e: JSONException) {
            channelFailed()
        }
    }

    override fun onSalesExpired() {
        // Invoked by the sales service, so the UI work is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            stopChannel()
            showView()
            showNotification(getString(R.string.subscription_status))
        }
    }

    /**
     * Called from the worker thread in callGetChannels. Any status other than "success" or
     * malformed JSON leads to channelFailed, e.g. {"status":"error"}, while a null result changes
     * nothing.
     */
    override fun onChannelResponse(result: String?) {
        Handler(Looper.getMainLooper()).post {
            if (result != null) {
                try {
                    val resultObject = JSONObject(result)
                    if (resultObject.getString("status") == "success") {
                        channelSuccess(resultObject)
                    } else {
                        channelFailed()
                    }
                } catch (e: JSONException) {
                    channelFailed()
                }
            }
        }
    }

    override fun onChannelIdChange(value: String?) {
        runOnUiThread { showChannelId(value) }
    }

    override fun onChannelIdHide() {
        runOnUiThread { hideChannelId() }
    }

    override fun onAdvertisement(leftUrl: String, bottomUrl: String, duration: Long) {
        activityHandler.post {
            findViewById<LivePlayerView>(R.id.playerView).startAds(leftUrl, bottomUrl, duration)
        }
    }

    /**
     * A failed feed triggers a fresh channel list fetch and tells the player which feed failed.
     */
    override fun onFeedFailed(feedId:String) {
        System.out.println("onFeedFailedonFeedFailed")
        activityHandler.post {
            callGetChannels()
            findViewById<LivePlayerView>(R.id.playerView).feedFailed(feedId)
        }
    }

    /**
     * NOC messages are dropped while paused; otherwise each one is shown for ten seconds.
     */
    override fun onNocMessage(message: String) {
        activityHandler.post {
            if (!activityPaused) {
                findViewById<TextView>(R.id.nocMessage).text = message
                findViewById<TextView>(R.id.nocMessage).visibility = View.VISIBLE
                activityHandler.postDelayed({
                    findViewById<TextView>(R.id.nocMessage).visibility = View.GONE
                }, TimeUnit.SECONDS.toMillis(10))
            }
        }
    }
}
