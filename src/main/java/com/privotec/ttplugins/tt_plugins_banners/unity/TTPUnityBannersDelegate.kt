/*
 * Forwards each banner event to Unity as a message named after it: OnBannersReady,
 * OnBannersStatusChange or OnBannersILRD. Status changes carry {"adHeight":n}, where the tests
 * treat 0 as hidden, and null ILRD parameters go out as an empty string.
 */
package com.privotec.ttplugins.tt_plugins_banners.unity

import android.util.Log
import com.privotec.ttplugins.tt_plugins_banners.interfaces.TTPBannersDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * Tells Unity of banner events through the Unity messenger.
 */
class TTPUnityBannersDelegate(private val messenger: TTPUnityMessenger) : TTPBannersDelegate {

    companion object {
        private const val TAG = "TTPUnityBannersDelegate"
    }

    override fun onBannersReady() {
        Log.d(TAG, "onBannersReady::")
        messenger.unitySendMessage("OnBannersReady", "")
    }

    override fun onStatusChange(adHeight: Int) {
        Log.d(TAG, "onStatusChange:: adHeight = $adHeight")
        messenger.unitySendMessage("OnBannersStatusChange", JSONObject().put("adHeight", adHeight).toString())
    }

    override fun onBannersILRD(ilrdParams: JSONObject?) {
        Log.d(TAG, "onBannersILRD:: ilrdParams = $ilrdParams")
        messenger.unitySendMessage("OnBannersILRD", ilrdParams?.toString() ?: "")
    }
}
