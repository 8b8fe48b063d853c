/*
 * Receives a banner ILRD JSON payload, which may be null.
 */
package com.privotec.ttplugins.tt_plugins_banners.interfaces

import org.json.JSONObject

interface BannersIlrdListener {
    fun onIlrd(ilrd: JSONObject?)
}
