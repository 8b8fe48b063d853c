/*
 * Host-app callbacks for banners becoming ready, for height changes, and for ILRD payloads.
 */
package com.privotec.ttplugins.tt_plugins_banners.interfaces

import org.json.JSONObject

interface TTPBannersDelegate {

    fun onBannersReady()

    fun onStatusChange(adHeight: Int)

    fun onBannersILRD(ilrdParams: JSONObject?)
}
