/*
 * Lifecycle contract for a banner provider: activation, pause and resume, per-session
 * notification, supplying its view, and deactivation.
 */
package com.privotec.ttplugins.tt_plugins_banners.integration.interfaces

import android.util.Size
import android.view.View

interface BannersSource {
    fun activateSource()
    fun pauseSource()
    fun resumeSource()
    fun getBannerView(): View?
    fun getBannerSize(): Size? {return null}
    fun onNewSession(sessionNumber: Long)
    fun deactivateSource()
}
