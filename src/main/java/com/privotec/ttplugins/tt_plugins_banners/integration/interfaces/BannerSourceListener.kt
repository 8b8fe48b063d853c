/*
 * Callbacks a banner source uses to report its load outcome and ILRD JSON.
 */
package com.privotec.ttplugins.tt_plugins_banners.integration.interfaces

import org.json.JSONObject

interface BannerSourceListener {
    fun onLoad(success: Boolean)
    fun onILRD(ilrdData: JSONObject?)
}
