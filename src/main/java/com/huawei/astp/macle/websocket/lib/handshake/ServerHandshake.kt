package com.huawei.astp.macle.websocket.lib.handshake

/** The served Java-WebSocket handshake of the server's answer. */
typealias ServerHandshake = org.java_websocket.handshake.ServerHandshake
