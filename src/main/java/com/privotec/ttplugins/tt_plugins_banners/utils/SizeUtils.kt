/*
 * Picks a standard banner size in dp from the screen width, and returns 320x50 when no activity is
 * given.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics

private const val FULL_BANNER_WIDTH = 468
private const val FULL_BANNER_HEIGHT = 60
private const val LEADERBOARD_WIDTH = 728
private const val LEADERBOARD_HEIGHT = 90
private const val BANNER_WIDTH = 320
private const val BANNER_HEIGHT = 50

internal fun createGenericAdSize(activity: Activity?, landscape: Boolean): Pair<Int, Int> {
    if (activity == null) return BANNER_WIDTH to BANNER_HEIGHT

    val density = activity.resources.displayMetrics.density

    // Landscape uses the longer screen side scaled by 0.7 and portrait the shorter side, so the
    // flag decides, not the current rotation.
    val adjustment = if (landscape) 0.7f else 1f

    val appWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics = activity.windowManager.currentWindowMetrics
        val bounds = metrics.bounds
        if (landscape) maxOf(bounds.width(), bounds.height()) else minOf(bounds.width(), bounds.height())
    } else {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        if (landscape) maxOf(displayMetrics.widthPixels,displayMetrics.heightPixels)
        else minOf(displayMetrics.widthPixels,displayMetrics.heightPixels)
    }

    // Dividing pixels by density gives dp. Landscape 2400 px at density 2.625 gives 914.3 dp,
    // times 0.7 is 640, which picks 468x60. Portrait 1080 px gives 411 dp and so 320x50.
    val adjustedWidthDp = appWidth / density * adjustment

    // Comparisons are strict, so exactly 728 dp yields the full banner.
    return when {
        adjustedWidthDp > LEADERBOARD_WIDTH -> LEADERBOARD_WIDTH to LEADERBOARD_HEIGHT
        adjustedWidthDp > FULL_BANNER_WIDTH -> FULL_BANNER_WIDTH to FULL_BANNER_HEIGHT
        else -> BANNER_WIDTH to BANNER_HEIGHT
    }
}
