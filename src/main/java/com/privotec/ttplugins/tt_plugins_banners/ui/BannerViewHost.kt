/*
 * Shows one banner view at a time inside a black strip pinned to the top or bottom of the
 * activity's content view, and passes the strip's height to displayChangeCallback. displayBanner
 * creates the strip on first use, then on the UI thread swaps out the old banner and adds the new
 * one. hide removes the banner and collapses the strip. Every view change runs through
 * runOnUiThread, so nothing happens when the activity is null.
 */
package com.privotec.ttplugins.tt_plugins_banners.ui

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.privotec.ttplugins.tt_plugins_banners.ui.interfaces.BannerViewHostInterface
import com.privotec.ttplugins.tt_plugins_banners.utils.interfaces.BannersConfigManagerInterface

internal class BannerViewHost(private val activity: Activity?,
                              private val configManager: BannersConfigManagerInterface,
                              private val displayChangeCallback: (Int)->Unit) : BannerViewHostInterface {
    
    companion object {
        private const val TAG = "BannerViewHost"
    }
    
    private var bannerLayout: FrameLayout? = null
    /**
     * Guards the null check and creation of bannerLayout, so queued createLayout runs add at most
     * one strip.
     */
    private val viewCreationLock = Any()
    
    private var currentView: View? = null
    
    /**
     * Alignment is read only when the strip is first created, so a later config change does not
     * move an existing strip.
     */
    private fun createLayout(alignTop: Boolean) {
        Log.d(TAG, "createLayout:: alignTop = $alignTop")
        activity?.runOnUiThread {
            synchronized(viewCreationLock) {
                val rootView = activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
                // Full width with wrap-content height makes the strip exactly as tall as the
                // banner it holds.
                val rootViewLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = if (alignTop) Gravity.TOP else Gravity.BOTTOM
                }
                
                if (bannerLayout == null) {
                    bannerLayout = FrameLayout(this.activity).apply {
                        layoutParams = rootViewLayoutParams
                        setBackgroundColor(Color.BLACK)
                        // A clickable view consumes touches, so taps on the strip do not reach the
                        // views underneath.
                        isClickable = true
                        visibility = View.GONE
                    }
                    rootView.addView(bannerLayout)
                    bannerLayout?.visibility = View.GONE
                }
            }
        }
    }
    
    override fun displayBanner(banner: View, forcedSize: Size?){
        Log.d(TAG, "displayBanner::")
        // Creation is queued before the display task below, so both run on the UI thread in that
        // order and the strip exists when the banner is added.
        if(bannerLayout == null){
            createLayout(alignTop = configManager.getCurrentConfig().alignToTop)
        }
        activity?.runOnUiThread {
            // Displaying the same view again does nothing, so no second layout listener is added
            // and the height is not reported again.
            if(currentView != null && currentView == banner) {
                Log.d(TAG, "displayBanner:: banner already set")
                return@runOnUiThread
            }

            currentView?.let {
                Log.d(TAG, "displayBanner:: removing currently displayed banner.")
                bannerLayout?.removeView(it)
            }

            // A view can have only one parent, and adding it while it is still attached elsewhere
            // would throw.
            if(banner.parent != null){
                Log.d(TAG, "displayBanner:: new banner has a parent view somehow. Remove new banner from it's parent view.")
                (banner.parent as? ViewGroup)?.removeView(banner)
            }

            // With a forced size such as 320x50, the banner gets exactly those dimensions, centred
            // in the strip; without one, its own layout params are kept.
            forcedSize?.let {
                val layoutParams = FrameLayout.LayoutParams(it.width, it.height).apply {
                    gravity = Gravity.CENTER
                }
                banner.layoutParams = layoutParams
            }

            bannerLayout?.addView(banner)
            currentView = banner
            bannerLayout?.visibility = View.VISIBLE
            // Report the new height once, after the next layout pass
            bannerLayout?.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Because the listener removes itself first, only the first layout after this
                    // display reports a height, for example 50 for a 50-tall banner.
                    v.removeOnLayoutChangeListener(this)
                    displayChangeCallback(getHeight())
                }

            })
            Log.d(TAG, "displayBanner:: new banner added to view.")
        }
    }

    /**
     * Clearing currentView lets a later displayBanner of the same view go through, and the height
     * reported is 0 because the strip is now GONE.
     */
    override fun hide() {
        Log.d(TAG, "hide::")
        activity?.runOnUiThread {
            currentView?.let {
                bannerLayout?.removeView(it)
            }
            currentView = null
            bannerLayout?.visibility = View.GONE
            displayChangeCallback(getHeight())
        }
    }

    /**
     * Returns 0 unless the strip exists and is VISIBLE; otherwise it returns the strip's laid-out
     * height.
     */
    override fun getHeight(): Int {
        Log.d(TAG, "getHeight:: view visibility = ${bannerLayout?.visibility}, view height = ${bannerLayout?.height}")
        return if(bannerLayout?.visibility == View.VISIBLE){
            bannerLayout?.height ?: 0
        } else 0
    }
}
