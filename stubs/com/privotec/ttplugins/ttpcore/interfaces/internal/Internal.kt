// Host replacement (stubs/): the SDK core's internal interfaces: the no-ads purchase listener and
// the messenger to Unity.
package com.privotec.ttplugins.ttpcore.interfaces.internal

interface TTPNoAdsItemPurchased {
    fun noAdsPurchased(value: Boolean)
}

interface TTPUnityMessenger {
    fun unitySendMessage(methodName: String, message: String)
}
