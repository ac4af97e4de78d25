/*
 * Adapts the library's IProtocol contract to simpler names: each default method forwards to
 * matches, getName or copy, so implementers such as ProtocolHeader only write those three.
 */
package com.huawei.astp.macle.websocket.lib.protocols;

import org.java_websocket.protocols.IProtocol;

public interface SubProtocol extends IProtocol {
    /**
     * 判断assigned协议头是否与本协议头匹配。
     * @param assigned 校验协议头
     * @return true为校验成功，false校验失败
     */
    public boolean matches(String assigned);

    /**
     * 转换为发送到服务端的协议头。
     */
    public String getName();

    /**
     * 复制一个协议头实例。
     */
    public SubProtocol copy();

    @Override
    default boolean acceptProvidedProtocol(String inputProtocolHeader) {
        return matches(inputProtocolHeader);
    }

    @Override
    default String getProvidedProtocol() {
        return getName();
    }

    @Override
    default IProtocol copyInstance() {
        return copy();
    }
}
