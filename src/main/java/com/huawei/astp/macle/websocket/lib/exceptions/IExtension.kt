/*
 * Aliases the Java-WebSocket extension interface and its permessage-deflate extension into this
 * package.
 */
package com.huawei.astp.macle.websocket.lib.exceptions

/** The served Java-WebSocket extension types. */
typealias IExtension = org.java_websocket.extensions.IExtension
typealias PerMessageDeflateExtension = org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension
