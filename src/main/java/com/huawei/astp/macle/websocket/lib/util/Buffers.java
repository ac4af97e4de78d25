/*
 * Supplies a new zero-capacity ByteBuffer on each call rather than a shared one.
 */
package com.huawei.astp.macle.websocket.lib.util;

import java.nio.ByteBuffer;

public class Buffers {

	public static ByteBuffer emptyBuffer() {
		return ByteBuffer.allocate( 0 );
	}
}
