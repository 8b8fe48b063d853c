/*
 * Contract for showing a banner view, hiding it, and reading the displayed height.
 */
package com.privotec.ttplugins.tt_plugins_banners.ui.interfaces

import android.util.Size
import android.view.View

interface BannerViewHostInterface {
    fun displayBanner(banner: View, forcedSize: Size?)
    fun hide()
    fun getHeight(): Int
}
