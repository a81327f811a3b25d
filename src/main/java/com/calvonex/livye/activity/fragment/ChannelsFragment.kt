/*
 * Builds a Leanback channel browser: an optional "Recents" row from a comma-separated ID list kept
 * in LivyePreference, then one row per category from Config, each keeping only channels whose
 * language matches Config.lastLanguage or all channels when it is "all". Selecting a card stores
 * it in selectedChannel and restarts a 200 ms timer, so only the last card focused within that
 * window gets started through MainActivity. addToRecent keeps the recent list in preferences and
 * also posts it to the server. mainActivity is assigned only in onViewCreated, so the listeners
 * and timer must not fire before then.
 */
package com.calvonex.livye.activity.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.google.gson.Gson
import com.calvonex.livye.activity.MainActivity
import com.calvonex.livye.client.LivyeClient
import com.calvonex.livye.config.Config
import com.calvonex.livye.models.CardListRow
import com.calvonex.livye.models.Channel
import com.calvonex.livye.navigation_menu.NavigationMenuCallback
import com.calvonex.livye.preference.LivyePreference
import com.calvonex.livye.presenter.LivyePresenter

import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

/**
 * Rows are built once in onViewCreated; preferences are read already at construction.
 */
class ChannelsFragment() : RowsSupportFragment() {

    private val listRowPresenter = LivyePresenter.ChannelListRowPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false)
    var mRowsAdapter: ArrayObjectAdapter = ArrayObjectAdapter(listRowPresenter)
    private var navigationMenuCallback: NavigationMenuCallback? = null
    lateinit var mainActivity: MainActivity
    /**
     * Cached comma-separated recent IDs; setRecents changes only this string, and addToRecent
     * rereads preferences and overwrites it.
     */
    private var recents: String?=null
    /**
     * Recent IDs, oldest first and newest last; empty when nothing is stored.
     */
    private var recentID:ArrayList<String>?=null
    private var mBackgroundTimer = Timer()
    private val mHandler = Handler()
    var selectedChannel :Channel?=null

    /**
     * Runs at construction, so recents come from preferences as they were when the fragment was
     * created.
     */
    init {
        initProperties()
        initAdapters()
        initListeners()
    }

    override fun onDetach() {
        // createRows only appends rows, so clearing here keeps a later onViewCreated from adding a
        // second copy of every row.
        mRowsAdapter.clear()
        super.onDetach()
    }

    private fun initProperties(){
        recents = LivyePreference.getRecentChannels()
        recentID = arrayListOf()
        if (recents!=null && recents!=""){
            val items: List<String> = recents?.split(",")!!
            recentID = arrayListOf(*items.toTypedArray())
        }
    }

    /**
     * Moves channelID to the end of the list, capped at 10 entries. For example, "3,5,7" with 5
     * gives [3,7,5], saved as "3,7,5"; with ten entries and a new ID, the oldest at index 0 is
     * dropped first.
     */
    internal fun addToRecent(channelID : Int){

        recents = LivyePreference.getRecentChannels()
        if (recents!=null && recents!=""){
            val items: List<String> = recents?.split(",")!!
            recentID = arrayListOf(*items.toTypedArray())
            recentID!!.remove(channelID.toString())
        }

        if (recentID!!.size == 10){
            recentID!!.removeAt(0)
            recentID!!.add(channelID.toString())
        }else{
            recentID!!.add(channelID.toString())
        }
        // ArrayList.toString gives "[3, 7, 5]", so stripping the spaces and brackets stores
        // "3,7,5" in the same form initProperties splits.
        LivyePreference.createRecentChannelsSession(recentID.toString().replace(" ","").replace("[","").replace("]",""))
        // The server receives the bracketed form "[3, 7, 5]", not the stripped one.
        SendRecentPOSTRequest().execute(recentID.toString())
    }

    /**
     * Runs off the main thread; the server's response string is returned but nothing handles it.
     */
    class SendRecentPOSTRequest : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg recentChannel: String?): String {
            val jsonParam = JSONObject()
            try {
                jsonParam.put("recent_channel", recentChannel[0])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return LivyeClient.HttpPOST("/customer/recent_channel",jsonParam.toString())

        }
    }

    private fun initAdapters(){
        adapter = mRowsAdapter
    }

    private fun initListeners(){
        setOnItemViewSelectedListener(object : OnItemViewSelectedListener {
            override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
            ) {
                if (item!=null) {
                    // Only the channel is stored here; starting it waits for the timer so that
                    // fast scrolling does not start each card in turn.
                    selectedChannel = (item as Channel)
                    mainActivity.resetPlayerView()
                    startBackgroundTimer()
                }
                // The cast assumes every row in mRowsAdapter is a CardListRow, which createRows
                // guarantees.
                val channelListRow = row as CardListRow
                val adapter = channelListRow.adapter as ArrayObjectAdapter
                // Captured when the card is selected; the key listener below uses this column to
                // block LEFT only on the first card.
                val idx = adapter.indexOf(item)
                // Block D-pad navigation past the edges of the rows
                itemViewHolder?.view?.setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                        if (event.action == KeyEvent.ACTION_DOWN){
                            when(keyCode){
                                KeyEvent.KEYCODE_DPAD_UP->{
                                    if (mRowsAdapter.indexOf(row) == 0)
                                        return true
                                }
                                KeyEvent.KEYCODE_DPAD_LEFT->{
                                    if (idx==0)
                                        return true
                                }
                                KeyEvent.KEYCODE_DPAD_DOWN->{
                                    if (mRowsAdapter.indexOf(row) == mRowsAdapter.size()-1)
                                        return true
                                }
                            }
                        }
                        // Returning false lets Leanback handle the key normally.
                        return false
                    }

                })
            }

        })
        // A click only hides the view; starting playback is left to selection.
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            mainActivity.hideView()
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so each selection replaces it. This
     * cancels any pending start and restarts the 200 ms wait.
     */
    fun startBackgroundTimer() {
        mainActivity.removeViewCallBack()
        mBackgroundTimer.cancel()
        mBackgroundTimer = Timer()
        mBackgroundTimer.schedule(UpdateBackgroundTask(), 200L)
    }

    fun updateBackground() {
        // Runs on the handler's thread, so startChannel is not called from the timer thread.
        selectedChannel?.let { mainActivity.startChannel(it) }
        mBackgroundTimer.cancel()
    }

    /**
     * TimerTask runs on the Timer's own thread; posting to mHandler moves the work to the looper
     * of the thread that constructed the fragment.
     */
    private inner class UpdateBackgroundTask : TimerTask() {
        override fun run() {
            mHandler.post { updateBackground() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = (activity as MainActivity)
        createRows()
    }

    fun getRecents(): String?{
        return recents
    }


    fun setRecents(recents:String?){
        this.recents = recents
    }



    private fun createRows() {

        val rowView = view
        if (rowView != null) {
            val layoutParams = rowView.layoutParams as FrameLayout.LayoutParams
            // The cast requires the fragment's view to sit in a FrameLayout; 110 is in pixels.
            layoutParams.topMargin = 110
        }

        if (recentID!=null){
            val recentAdapter = ArrayObjectAdapter(LivyePresenter.ChannelCardPresenter())
            for (item in recentID!!){
                // Recent IDs are looked up in channelMapByLcn; IDs with no entry are skipped.
                val recentChannelJson = Config.channelMapByLcn[item]
                if (recentChannelJson == null){
                    continue
                }else{
                    val recentChannel = (Gson().fromJson(Config.channelMapByLcn[item].toString(),Channel::class.java))
                    if (recentChannel!=null){
                        // The match ignores case, so "ALL" or "hindi" matches "all" or "Hindi";
                        // recents appear in stored order, oldest first.
                        if (Config.lastLanguage.equals("all",true) || Config.lastLanguage.equals(recentChannel.channelLanguage, true)){
                            recentAdapter.add(recentChannel)
                        }
                    }
                }
            }
            // The header is added only when at least one recent channel passes the language
            // filter.
            if (recentAdapter.size()>0){
                val header = HeaderItem("Recents")
                mRowsAdapter.add(CardListRow(header, recentAdapter))
            }
        }

        val cats = Config.getAllCategory()
        // Row order follows Config.getAllCategory; a category with no map entry or no matching
        // channels gets no row.
        for (category in cats) {
            val categoryChannelsJson = Config.channelMapByCategory[category]
            if (categoryChannelsJson == null) {
                continue
            }
            else {
                val channels = Gson().fromJson(
                    Config.channelMapByCategory[category].toString(),
                    Array<Channel>::class.java
                )
                if (channels != null) {
                    val channelAdapter = ArrayObjectAdapter(LivyePresenter.ChannelCardPresenter())
                    for (channel in channels) {

                        if (Config.lastLanguage.equals("all",true) || Config.lastLanguage.equals(channel.channelLanguage, true)) {
                            channelAdapter.add(channel)
                        }
                    }
                    if (channelAdapter.size() > 0) {
                        val header = HeaderItem(category)
                        mRowsAdapter.add(CardListRow(header, channelAdapter))
                    }
                }
            }
        }
        // Puts focus on the first card of the first row once all rows exist.
        setSelectedPosition(0, true, ListRowPresenter.SelectItemViewHolderTask(0))
    }

    fun setNavigationMenuCallback(callback: NavigationMenuCallback) {
        navigationMenuCallback = callback
    }

}
