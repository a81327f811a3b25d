/*
 * Shows a single row of three settings cards, each of which opens an Android system settings
 * screen when clicked. The constructor attaches the row adapter and the listeners before any view
 * exists. The cards themselves are added each time the view is created. While a card is selected,
 * its key listener keeps focus inside the row. restoreSelection moves selection and focus back to
 * the first card, for example when focus comes back from the navigation menu.
 */
package com.calvonex.livye.activity.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import com.calvonex.livye.models.CardListRow
import com.calvonex.livye.navigation_menu.NavigationMenuCallback
import com.calvonex.livye.presenter.LivyePresenter

class SettingsFragment() : RowsSupportFragment() {
    private lateinit var navigationMenuCallback: NavigationMenuCallback
    /**
     * Created with the fragment and kept across view recreation, so createRows clears it before
     * adding the row again.
     */
    private var mRowsAdapter = ArrayObjectAdapter(LivyePresenter.ChannelListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false))

    /**
     * Runs in the constructor, so the adapter and listeners are already in place when the
     * fragment's view is built.
     */
    init {
        initAdapters()
        initListeners()
    }

    private fun initAdapters(){
        adapter = mRowsAdapter
    }

    private fun initListeners(){
        onItemViewSelectedListener = OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            val position = mRowsAdapter.indexOf(row)
            // The casts assume each row is a CardListRow backed by an ArrayObjectAdapter, which is
            // what createRows builds.
            val selectedRow = row as CardListRow
            val rowAdapter: ObjectAdapter = selectedRow.adapter
            // Captured when the item is selected, so the key listener set below works with the
            // index the item had at that moment.
            val itemPosition = (rowAdapter as ArrayObjectAdapter).indexOf(item)
            itemViewHolder?.view?.setOnKeyListener(object:View.OnKeyListener{
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                    // Block leaving the single row vertically, and leftwards from its first item.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                return true
                            }
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                if (itemPosition == 0)
                                    return true
                            }
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                return true
                            }
                        }
                    }
                    return false
                }
            })
        }
        // The item strings must match the titles in createRows exactly; any other string does
        // nothing.
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            when (item as String) {
                "Settings" -> {
                    // Each title maps to its own system settings action, and the intent is started
                    // through this fragment.
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                }
                "Time" -> {
                    startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
                }
                "Network" -> {
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The row is rebuilt each time the view is created, after the base fragment has set up its
        // own view.
        createRows()
    }

    private fun createRows(){
        // Skips building the row when the fragment is not attached to an activity.
        if(isAdded){
            var titles = arrayOf("Settings", "Time", "Network")
            val smallCardPresenter = LivyePresenter.SettingsIconPresenter()
            var rowAdapter = ArrayObjectAdapter(smallCardPresenter)
            for( i in 0 until titles.size){
                rowAdapter.add(titles[i])
            }
            var rowHeader = HeaderItem("Settings")
            // The adapter outlives a recreated view, which builds the row anew.
            mRowsAdapter.clear()
            mRowsAdapter.add(CardListRow(rowHeader, rowAdapter))
        }
    }

    fun setNavigationMenuCallback(callback: NavigationMenuCallback) {
        navigationMenuCallback = callback
    }

    fun restoreSelection(){
        // Selects row 0 with a smooth scroll, and the task then selects item 0 within that row.
        setSelectedPosition(0,true, object : ListRowPresenter.SelectItemViewHolderTask(0) {
            override fun run(holder: Presenter.ViewHolder?) {
                super.run(holder)
                // Focus is requested on the view's message queue 10 ms after the selection task
                // runs, rather than immediately.
                holder?.view?.postDelayed(object : Runnable {
                    override fun run() {
                        holder?.view?.requestFocus()
                    }
                }, 10)
            }
        })
    }
}
