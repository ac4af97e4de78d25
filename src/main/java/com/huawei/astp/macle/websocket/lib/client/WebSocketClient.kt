package com.huawei.astp.macle.websocket.lib.client

/** The served Java-WebSocket client. */
typealias WebSocketClient = org.java_websocket.client.WebSocketClient
