/*
 * Declares a single callback that receives a fragment name as a string.
 */
package com.calvonex.livye.navigation_menu

interface FragmentChangeListener {
    public fun switchFragment(fragmentName: String)
}
