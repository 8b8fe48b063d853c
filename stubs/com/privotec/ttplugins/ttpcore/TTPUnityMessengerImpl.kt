// Stand-in (stubs/) for Unity: prints and keeps what the plug-in sends to the game.
package com.privotec.ttplugins.ttpcore

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.util.Collections

class TTPUnityMessengerImpl : TTPUnityMessenger {
    val messages: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())

    override fun unitySendMessage(methodName: String, message: String) {
        println("Unity <- $methodName($message)")
        messages.add(methodName to message)
    }
}
