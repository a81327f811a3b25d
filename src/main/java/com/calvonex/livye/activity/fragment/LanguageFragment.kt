/*
 * Shows the language choices stored in preferences as a grid of cards and records the card the
 * user clicks as the current language. onCreate sets up the grid presenter and card adapter,
 * registers the listeners, then fills the grid between the entrance-transition calls. The column
 * count is worked out from the screen size and kept in a field. The left-key guard reads that
 * field, so grid layout and focus handling stay in step. A click on a new language writes it to
 * Config.lastLanguage and asks MainActivity to return to the home screen.
 */
package com.calvonex.livye.activity.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import com.google.gson.Gson
import com.calvonex.livye.activity.MainActivity
import com.calvonex.livye.config.Config
import com.calvonex.livye.models.Language
import com.calvonex.livye.models.LanguageRow
import com.calvonex.livye.navigation_menu.NavigationMenuCallback
import com.calvonex.livye.preference.LivyePreference
import com.calvonex.livye.presenter.LivyePresenter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LanguageFragment : VerticalGridSupportFragment() {
    /**
     * The same padding value goes to the grid presenter and into the per-card width used by
     * getNumColumns.
     */
    private val gridViewPadding = 30
    /**
     * Stays 5 when no context or display metrics are available, and is also read by the left-key
     * guard.
     */
    private var numColumns = 5
    private lateinit var mAdapter: ArrayObjectAdapter
    private lateinit var mainActivity: MainActivity
    private lateinit var navigationMenuCallback: NavigationMenuCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The column count is computed here, once per fragment creation, so a later change in
        // screen size does not change it.
        gridPresenter = LivyePresenter.LivyeVerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false, gridViewPadding, getNumColumns())
        mAdapter = ArrayObjectAdapter(LivyePresenter.LanguageCardPresenter(activity))
        mainActivity = activity as MainActivity
        initListeners()
        // prepareEntranceTransition has to run before startEntranceTransition, which
        // showLanguageGrid calls once the cards are added.
        prepareEntranceTransition()
        showLanguageGrid()
    }

    private fun showLanguageGrid() {
        createRows()
        startEntranceTransition()
    }

    private fun createRows(){
        val obj = JSONObject()
        try {
            obj.put("title", "Select Languages")
            // If the stored languages text is not a valid JSON array, the exception is caught and
            // the object holds only a title.
            obj.put("cards", JSONArray(LivyePreference.getCurrentLanguages()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Gson maps the "cards" key onto LanguageRow.cards, so the preference text must describe
        // Language objects.
        val langRow: LanguageRow = Gson().fromJson(obj.toString(), LanguageRow::class.java)
        mAdapter.addAll(0, langRow.cards)
        adapter = mAdapter
    }

    // Fits as many columns as the screen width allows for cards of 120dp plus padding.
    private fun getNumColumns() : Int{
        val density = context?.resources?.displayMetrics?.density
        val widthPixels = context?.resources?.displayMetrics?.widthPixels
        if( widthPixels != null && density != null){
            // For example, a 1920 px wide screen at density 2.0 gives (150 × 2.0 + 0.5) = 300 px
            // per card, so 1920 / 300 = 6 columns.
            numColumns = widthPixels / ((120 + gridViewPadding) * density + 0.5f).toInt()
        }
        return numColumns
    }

    private fun initListeners(){
        setOnItemViewSelectedListener(OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            val position = mAdapter.indexOf(item)
            itemViewHolder?.view?.setOnKeyListener(object:View.OnKeyListener{
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                    // Keep focus inside the grid when pressing left on the first column.
                    if( event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // With 6 columns, positions 0, 6, 12 and so on are the first column, so
                        // left is consumed there.
                        if (position == 0 || position % numColumns == 0) {
                            return true
                        }
                    }
                    return false
                }
            })
        })
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            try {
                val lastSelectedLanguage = Config.lastLanguage
                // Titles are trimmed and lowercased before comparing, so " Hindi " and "hindi"
                // count as the same language.
                val selectedLanguage = (item as Language).title.trim().lowercase(Locale.ROOT)
                // Clicking the language that is already current does nothing, so the main fragment
                // is not rebuilt.
                if(lastSelectedLanguage != selectedLanguage){
                    Config.lastLanguage = selectedLanguage
                    mainActivity.showMainFragment()
                    mainActivity.setHomeAsSelected()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The callback field is lateinit, so reading it before this call throws.
     */
    fun setNavigationMenuCallback(callback: NavigationMenuCallback) {
        navigationMenuCallback = callback
    }
}
