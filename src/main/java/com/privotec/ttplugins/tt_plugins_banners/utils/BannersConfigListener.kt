/*
 * Single-method callback that receives each updated BannersConfig and can be written as a lambda.
 */
package com.privotec.ttplugins.tt_plugins_banners.utils

fun interface BannersConfigListener {
    fun onConfigUpdate(newConfig: BannersConfig)
}
