package com.huawei.astp.macle.websocket.lib.drafts

import com.huawei.astp.macle.websocket.lib.exceptions.IExtension
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.protocols.IProtocol

/** The served Java-WebSocket draft. */
typealias Draft = org.java_websocket.drafts.Draft

/**
 * The served RFC 6455 draft; protocols added to [protocols] before the client is made are
 * offered to the server.
 */
class HandshakeDraft(extensions: List<IExtension>) : Draft_6455(extensions) {
    val protocols: MutableList<IProtocol>
        get() = knownProtocols
}
