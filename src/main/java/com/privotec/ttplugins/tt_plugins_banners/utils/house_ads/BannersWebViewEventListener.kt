/*
 * Callbacks from the banner WebView for impressions, clicks and load errors, all with nullable
 * arguments.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads

internal interface BannersWebViewEventListener {
    fun onClick(store: String?, appId: String?, link: String?)
    fun onShow(impressionUrl: String?, appId: String?)

    fun onFailed(errorMessage: String?)
}
