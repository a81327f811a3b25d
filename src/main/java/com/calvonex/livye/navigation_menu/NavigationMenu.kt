/*
 * Builds a side navigation menu for remote-control (D-pad) input, whose buttons are Channels,
 * Languages, Search, Settings and Exit. Every button gets a focus listener and a key listener. The
 * focus listener swaps the icon drawable, recolours the label and scales the view, but only while
 * the menu is open. The key listener reports a choice to fragmentChangeListener, or closes the
 * menu and reports the new state to navigationStateListener. lastSelectedMenu is the shared state:
 * closeNav uses it to choose which icon stays highlighted, and openNav uses it to choose which
 * button gets focus. Whether the menu is open is read only from the visibility of the channels
 * label.
 */
package com.calvonex.livye.navigation_menu

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.calvonex.livye.R

class NavigationMenu : Fragment() {
    /**
     * These strings are the menu keys passed to switchFragment and onStateChanged.
     * highlightMenuSelection compares them with ==, while unHighlightMenuSelections compares them
     * ignoring case.
     */
    private val channels: String = "Channels"
    private val language: String = "Languages"
    private val search: String = "Search"
    private val settings: String = "Settings"
    private val exit: String = "Exit"
    //This will hold the users last selected menu. By default it's the CHANNEL menu
    private var lastSelectedMenu = channels
    /**
     * Delay in milliseconds used when label visibility is posted. closeNav resets it to 0, and
     * each posted label runnable sets it to 100 once it runs.
     */
    private var menuTextAnimationDelay = 0
    private var channelsAllowedToGainFocus = false
    private var languagesAllowedToGainFocus = true
    private var settingsAllowedToGainFocus = false
    private var exitAllowedToGainFocus = false
    private var switchUserAllowedToGainFocus = false
    /**
     * Both listeners are lateinit. The setters must run before any key press or openNav, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentChangeListener: FragmentChangeListener
    private lateinit var navigationStateListener: NavigationStateListener

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_nav_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The local val shadows the channels key string. The Channels icon starts out highlighted
        // because lastSelectedMenu defaults to channels, and the labels start with whatever
        // visibility the layout gives them.
        val channels = requireView().findViewById<AppCompatImageButton>(R.id.channels_IB)
        setMenuIconFocusView(R.drawable.nav_channel_selected, channels, true)
        channelsListeners()
        searchListeners()
        languagesListeners()
        settingsListeners()
        exitListeners()
    }

    private fun searchListeners() {
        requireView().findViewById<AppCompatImageButton>(R.id.search_IB).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // When the menu is closed, focus moves leave the icons alone, so the highlight
                    // that closeNav left on the last selection survives focus passing through.
                    if (isNavigationOpen()) {
                        setFocusedView(
                            requireView().findViewById(R.id.search_IB),
                            R.drawable.nav_search_selected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.search_TV), true)
                        Companion.focusIn(requireView().findViewById(R.id.search_IB))
                    }
                } else {
                    if (isNavigationOpen()) {
                        setOutOfFocusedView(
                            requireView().findViewById(R.id.search_IB),
                            R.drawable.nav_search_unselected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.search_TV), false)
                        Companion.focusOut(requireView().findViewById(R.id.search_IB))
                    }
                }
                // Runs whether the menu is open or closed. It asks the parent to lay out and
                // redraw again after the icon, label and scale changes.
                val group = v.parent as ViewGroup
                group.requestLayout()
                group.postInvalidate()
            }

        requireView().findViewById<AppCompatImageButton>(R.id.search_IB).setOnKeyListener(object :
            View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only ACTION_DOWN is acted on. Returning false lets the event go on to default
                // handling, so up and down keys still move focus between buttons.
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> when (keyCode) {
                        // Search switches fragments without closing the menu or updating
                        // lastSelectedMenu. A later close therefore re-highlights whichever item
                        // was selected before.
                        KeyEvent.KEYCODE_DPAD_CENTER ->
                            fragmentChangeListener.switchFragment(search)

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Closes first, then tells the listener the menu is closed and which
                            // menu is current, so it can move focus back to that content.
                            closeNav()
                            navigationStateListener.onStateChanged(false, lastSelectedMenu)
                        }

                        KeyEvent.KEYCODE_ENTER ->
                            fragmentChangeListener.switchFragment(search)
                    }
                }
                return false
            }
        })
    }

    private fun channelsListeners() {
        requireView().findViewById<AppCompatImageButton>(R.id.channels_IB).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    if (isNavigationOpen()) {
                        setFocusedView(
                            requireView().findViewById(R.id.channels_IB),
                            R.drawable.nav_channel_selected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.channels_TV), true)
                        Companion.focusIn(requireView().findViewById(R.id.channels_IB))
                    }
                } else {
                    if (isNavigationOpen()) {
                        setOutOfFocusedView(
                            requireView().findViewById(R.id.channels_IB),
                            R.drawable.nav_channel_unselected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.channels_TV), false)
                        Companion.focusOut(requireView().findViewById(R.id.channels_IB))
                    }
                }
            }

        requireView().findViewById<AppCompatImageButton>(R.id.channels_IB).setOnKeyListener(object :
            View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            // lastSelectedMenu is set before closeNav because closeNav decides
                            // which icon to highlight from it.
                            lastSelectedMenu = channels
                            fragmentChangeListener.switchFragment(channels)
                            closeNav()
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            closeNav()
                            navigationStateListener.onStateChanged(false, lastSelectedMenu)
                        }

                        KeyEvent.KEYCODE_ENTER -> {
                            lastSelectedMenu = channels
                            fragmentChangeListener.switchFragment(channels)
                            closeNav()
                        }

                        // Pressing up on Channels makes the button focusable again if something
                        // had cleared that flag.
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            if (!requireView().findViewById<AppCompatImageButton>(R.id.channels_IB).isFocusable) {
                                requireView().findViewById<AppCompatImageButton>(R.id.channels_IB).isFocusable = true
                            }
                            switchUserAllowedToGainFocus = true
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * Lets outside code mark Channels as current without opening the menu. It highlights the
     * Channels icon, then resets the other icons and labels to unselected. The view must already
     * exist, because requireView throws otherwise.
     */
    internal fun setChannelAsSelected() {
        lastSelectedMenu = channels
        highlightMenuSelection(lastSelectedMenu)
        unHighlightMenuSelections(lastSelectedMenu)
    }

    /**
     * Works like the Search listeners, except that a choice also stores language as the last
     * selection and closes the menu.
     */
    private fun languagesListeners() {
        requireView().findViewById<AppCompatImageButton>(R.id.languages_IB).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    if (isNavigationOpen()) {
                        setFocusedView(
                            requireView().findViewById(R.id.languages_IB),
                            R.drawable.nav_language_selected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.languages_TV), true)
                        Companion.focusIn(requireView().findViewById(R.id.languages_IB))
                    }
                } else {
                    if (isNavigationOpen()) {
                        setOutOfFocusedView(
                            requireView().findViewById(R.id.languages_IB),
                            R.drawable.nav_language_unselected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.languages_TV), false)
                        Companion.focusOut(requireView().findViewById(R.id.languages_IB))
                    }
                }

                // Same parent re-layout as the Search focus listener. Only the Search and
                // Languages buttons do this.
                val group = v.parent as ViewGroup
                group.requestLayout()
                group.postInvalidate()
            }

        requireView().findViewById<AppCompatImageButton>(R.id.languages_IB).setOnKeyListener(object :
            View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            lastSelectedMenu = language
                            fragmentChangeListener.switchFragment(language)
                            closeNav()
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            closeNav()
                            navigationStateListener.onStateChanged(false, lastSelectedMenu)
                        }

                        KeyEvent.KEYCODE_ENTER -> {
                            lastSelectedMenu = language
                            fragmentChangeListener.switchFragment(language)
                            closeNav()
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * Works like the Languages listeners, with the settings key and the settings drawables and
     * label.
     */
    private fun settingsListeners() {
        requireView().findViewById<AppCompatImageButton>(R.id.settings_IB).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    if (isNavigationOpen()) {
                        setFocusedView(
                            requireView().findViewById(R.id.settings_IB),
                            R.drawable.nav_settings_selected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.settings_TV), true)
                        Companion.focusIn(requireView().findViewById(R.id.settings_IB))
                    }
                } else {
                    if (isNavigationOpen()) {
                        setOutOfFocusedView(
                            requireView().findViewById(R.id.settings_IB),
                            R.drawable.nav_settings_unselected
                        )
                        setMenuNameFocusView(requireView().findViewById(R.id.settings_TV), false)
                        Companion.focusOut(requireView().findViewById(R.id.settings_IB))
                    }
                }
            }

        requireView().findViewById<AppCompatImageButton>(R.id.settings_IB).setOnKeyListener(object :
            View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            lastSelectedMenu = settings
                            fragmentChangeListener.switchFragment(settings)
                            closeNav()
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            closeNav()
                            navigationStateListener.onStateChanged(false, lastSelectedMenu)
                        }

                        KeyEvent.KEYCODE_ENTER -> {
                            lastSelectedMenu = settings
                            fragmentChangeListener.switchFragment(settings)
                            closeNav()
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * Exit has no label, so focus changes only touch the icon and its scale.
     */
    private fun exitListeners() {
        requireView().findViewById<AppCompatImageButton>(R.id.exit_IB).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    if (isNavigationOpen()) {
                        setFocusedView(
                            requireView().findViewById(R.id.exit_IB),
                            R.drawable.nav_exit_selected
                        )
                        Companion.focusIn(requireView().findViewById(R.id.exit_IB))
                    }
                } else {
                    if (isNavigationOpen()) {
                        setOutOfFocusedView(
                            requireView().findViewById(R.id.exit_IB),
                            R.drawable.nav_exit_unselected
                        )
                        Companion.focusOut(requireView().findViewById(R.id.exit_IB))
                    }
                }
            }

        requireView().findViewById<AppCompatImageButton>(R.id.exit_IB).setOnKeyListener(object :
            View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            // Exit stores itself as the last selection but leaves the menu open.
                            // openNav has no branch for exit, so a later open requests no focus.
                            lastSelectedMenu = exit
                            fragmentChangeListener.switchFragment(exit)
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            closeNav()
                            navigationStateListener.onStateChanged(false, lastSelectedMenu)
                        }

                        KeyEvent.KEYCODE_ENTER -> {
                            lastSelectedMenu = exit
                            fragmentChangeListener.switchFragment(exit)
                        }
                    }
                }
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Thin wrappers that name the direction. The icon result depends only on the drawable passed
     * in.
     */
    private fun setOutOfFocusedView(view: ImageButton, resource: Int) {
        setMenuIconFocusView(resource, view, false)
    }

    private fun setFocusedView(view: ImageButton, resource: Int) {
        setMenuIconFocusView(resource, view, true)
    }

    /**
     * The look is carried entirely by the drawable resource. inFocus has no effect on what is
     * shown.
     */
    private fun setMenuIconFocusView(resource: Int, view: ImageButton, inFocus: Boolean) {
        view.setImageResource(resource)
    }

    /**
     * A focused label turns the brand colour and scales up to 1.2. An unfocused label turns white
     * and scales back to 1. Hidden labels are animated too.
     */
    private fun setMenuNameFocusView(view: TextView, inFocus: Boolean) {
        if (inFocus) {
            view.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorBrand
                )
            )
            Companion.focusIn(view)
        } else {
            view.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )
            Companion.focusOut(view)

        }
    }

    /**
     * Opens the menu: it posts the labels to become visible, resets the container to wrap-content
     * width and full height, reports the open state, then focuses the button for lastSelectedMenu.
     */
    fun openNav() {
        enableNavMenuViews(View.VISIBLE)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        requireView().findViewById<LinearLayout>(R.id.open_nav_CL).layoutParams = params
        navigationStateListener.onStateChanged(true, lastSelectedMenu)

        // Label visibility is applied through posted runnables, so when requestFocus runs
        // isNavigationOpen may still be false and the focus listener skips its work. The explicit
        // setMenuNameFocusView call makes sure the focused label is still coloured and scaled.
        if (lastSelectedMenu == language) {
            requireView().findViewById<AppCompatImageButton>(R.id.languages_IB)
                .requestFocus()
            languagesAllowedToGainFocus = true
            setMenuNameFocusView(requireView().findViewById(R.id.languages_TV), true)
        } else if (lastSelectedMenu == channels) {
            requireView().findViewById<AppCompatImageButton>(R.id.channels_IB)
                .requestFocus()
            channelsAllowedToGainFocus = true
            setMenuNameFocusView(requireView().findViewById(R.id.channels_TV), true)
        } else if (lastSelectedMenu == search) {
            requireView().findViewById<AppCompatImageButton>(R.id.search_IB).requestFocus()
            channelsAllowedToGainFocus = true
            setMenuNameFocusView(requireView().findViewById(R.id.search_TV), true)
        } else if (lastSelectedMenu == settings) {
            requireView().findViewById<AppCompatImageButton>(R.id.settings_IB)
                .requestFocus()
            settingsAllowedToGainFocus = true
            setMenuNameFocusView(requireView().findViewById(R.id.settings_TV), true)
        }
    }

    /**
     * Label visibility goes to GONE synchronously, so isNavigationOpen is false straight away and
     * later focus changes stop altering icons.
     */
    fun closeNav() {
        enableNavMenuViews(View.GONE)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        requireView().findViewById<LinearLayout>(R.id.open_nav_CL).layoutParams = params

        // Example: with lastSelectedMenu set to Settings, highlight gives the settings icon its
        // selected drawable. Unhighlight then resets Channels, Languages, Exit and Search and
        // never touches Settings. The two calls work on different buttons, so their order does not
        // change the result.
        highlightMenuSelection(lastSelectedMenu)
        unHighlightMenuSelections(lastSelectedMenu)
    }

    private fun unHighlightMenuSelections(lastSelectedMenu: String) {
        // The comparison ignores case. Each label reset also runs focusOut, which scales that
        // label from 1.2 down to 1.
        if (!lastSelectedMenu.equals(channels, true)) {
            setOutOfFocusedView(
                requireView().findViewById(R.id.channels_IB),
                R.drawable.nav_channel_unselected
            )
            setMenuNameFocusView(requireView().findViewById(R.id.channels_TV), false)
        }
        if (!lastSelectedMenu.equals(language, true)) {
            setOutOfFocusedView(
                requireView().findViewById(R.id.languages_IB),
                R.drawable.nav_language_unselected
            )
            setMenuNameFocusView(requireView().findViewById(R.id.languages_TV), false)
        }
        if (!lastSelectedMenu.equals(settings, true)) {
            setOutOfFocusedView(
                requireView().findViewById(R.id.settings_IB),
                R.drawable.nav_settings_unselected
            )
            setMenuNameFocusView(requireView().findViewById(R.id.settings_TV), false)
        }
        if (!lastSelectedMenu.equals(exit, true)) {
            setOutOfFocusedView(requireView().findViewById(R.id.exit_IB), R.drawable.nav_exit_unselected)
        }
        if (!lastSelectedMenu.equals(search, true)) {
            setOutOfFocusedView(requireView().findViewById(R.id.search_IB), R.drawable.nav_search_unselected)
            setMenuNameFocusView(requireView().findViewById(R.id.search_TV), false)
        }
    }

    private fun highlightMenuSelection(lastSelectedMenu: String) {
        if (lastSelectedMenu == channels) {
            setFocusedView(
                requireView().findViewById(R.id.channels_IB), R.drawable.nav_channel_selected
            )
        } else if (lastSelectedMenu == language) {
            setFocusedView(
                requireView().findViewById(R.id.languages_IB),
                R.drawable.nav_language_selected
            )
        } else if (lastSelectedMenu == settings) {
            setFocusedView(
                requireView().findViewById(R.id.settings_IB),
                R.drawable.nav_settings_selected
            )
        } else if (lastSelectedMenu == search){
            setFocusedView(
                requireView().findViewById(R.id.search_IB), R.drawable.nav_search_selected
            )
        } else if (lastSelectedMenu == exit){
            setFocusedView(
                requireView().findViewById(R.id.exit_IB), R.drawable.nav_exit_selected
            )
        }
    }

    /**
     * Hiding applies to the four labels at once and resets the delay to 0. Showing goes through
     * animateMenuNamesEntry, so it happens later on the main thread. Exit has no label.
     */
    private fun enableNavMenuViews(visibility: Int) {
        if (visibility == View.GONE) {
            menuTextAnimationDelay = 0
            requireView().findViewById<TextView>(R.id.channels_TV).visibility = visibility
            requireView().findViewById<TextView>(R.id.languages_TV).visibility = visibility
            requireView().findViewById<TextView>(R.id.settings_TV).visibility = visibility
            requireView().findViewById<TextView>(R.id.search_TV).visibility = visibility
        } else {
            animateMenuNamesEntry(requireView().findViewById<TextView>(R.id.channels_TV), visibility)
            animateMenuNamesEntry(requireView().findViewById<TextView>(R.id.channels_TV), visibility)
            animateMenuNamesEntry(requireView().findViewById<TextView>(R.id.languages_TV), visibility)
            animateMenuNamesEntry(requireView().findViewById<TextView>(R.id.settings_TV), visibility)
            animateMenuNamesEntry(requireView().findViewById<TextView>(R.id.search_TV), visibility)
        }
    }

    private fun animateMenuNamesEntry(view: View, visibility: Int) {
        // The delay is read when the runnable is posted, not when it runs. After a closeNav every
        // label is posted at 0 ms, because the first runnable sets 100 only after all posts are
        // made. If openNav runs again with no close in between, every label waits 100 ms.
        view.postDelayed({
            view.visibility = visibility
            menuTextAnimationDelay = 100
        }, menuTextAnimationDelay.toLong())
    }

    fun isNavigationOpen(): Boolean {
        // The menu's open state is inferred only from the channels label. That label is shown by a
        // posted runnable, so right after openNav this still returns false for a short time.
        return requireView().findViewById<TextView>(R.id.channels_TV).visibility == View.VISIBLE
    }

    /**
     * Receives the menu keys for user choices: channels, language, settings, search and exit.
     */
    fun setFragmentChangeListener(callback: FragmentChangeListener) {
        fragmentChangeListener = callback
    }

    /**
     * Receives true from openNav and false on a right-key close, together with lastSelectedMenu.
     */
    fun setNavigationStateListener(callback: NavigationStateListener){
        navigationStateListener = callback
    }

    companion object {
        /**
         * Scales both axes from 1 to 1.2 together over 100 ms. The start value is fixed, so
         * interrupting a running focusOut makes the view jump to 1 before growing.
         */
        private fun focusIn(v: View) {
            val scaleXAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.2f)
            val scaleYAnimator = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.2f)
            val scaleAnim = AnimatorSet()
            scaleAnim.setDuration(100).play(scaleXAnimator).with(scaleYAnimator)
            scaleAnim.start()
        }

        /**
         * The reverse of focusIn, from 1.2 back to 1 over 100 ms. It always starts from 1.2, even
         * if the view was never scaled up.
         */
        private fun focusOut(v: View) {
            val scaleXAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1.2f, 1f)
            val scaleYAnimator = ObjectAnimator.ofFloat(v, "scaleY", 1.2f, 1f)
            val scaleAnim = AnimatorSet()
            scaleAnim.setDuration(100).play(scaleXAnimator).with(scaleYAnimator)
            scaleAnim.start()
        }
    }
}
