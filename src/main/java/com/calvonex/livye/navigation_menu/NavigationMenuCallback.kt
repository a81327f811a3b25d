/*
 * Declares a single callback, navMenuToggle, that takes one Boolean flag, toShow.
 */
package com.calvonex.livye.navigation_menu

interface NavigationMenuCallback {
    public fun navMenuToggle(toShow: Boolean)
}
