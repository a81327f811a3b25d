/*
 * Holds the navigation menu's entry labels as compile-time string constants.
 */
package com.calvonex.livye.navigation_menu

object Constants {
    public const val nav_menu_channels = "Channels"
    public const val nav_menu_languages = "Languages"
    public const val nav_menu_search = "Search"
    public const val nav_menu_settings = "Settings"
    public const val nav_menu_exit = "Exit"
}
