/*
 * Declares one callback that receives an expanded flag and a last-selected string.
 */
package com.calvonex.livye.navigation_menu

interface NavigationStateListener {
    public fun onStateChanged(expanded: Boolean, lastSelected: String)
}
