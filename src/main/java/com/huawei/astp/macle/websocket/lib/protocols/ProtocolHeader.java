/*
 * Holds one WebSocket subprotocol name and checks a server's protocol header against it. The
 * constructor fixes the name, and matches, equals, hashCode and copy all work from that single
 * value, so two instances with the same name are interchangeable.
 */
package com.huawei.astp.macle.websocket.lib.protocols;

import com.huawei.astp.macle.websocket.lib.util.TextUtils2;

import java.util.regex.Pattern;

public class ProtocolHeader implements SubProtocol {
    public final String protocolName;
    public final static Pattern SPACE_PATTERN = Pattern.compile( " " );
    public final static Pattern COMMA_PATTERN = Pattern.compile( "," );

    /**
     * 构造一个校验协议头实例，提供specifiedProtocol协议来初始化协议头，该协议头可用于后续校验接收的协议头是否与其匹配。
     * @param specifiedProtocol 需要校验的协议头。
     */
    public ProtocolHeader(String specifiedProtocol) {
        // A null name is rejected up front so that equals, hashCode and matches can use
        // protocolName without null checks.
        if (specifiedProtocol == null)
            throw new IllegalArgumentException();
        protocolName = specifiedProtocol;
    }

    /**
     * 获取该协议头希望发送到服务端的协议名称。
     * @return 协议头名称。
     */
    @Override
    public String getName() {
        return protocolName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProtocolHeader protocol = ( ProtocolHeader ) o;
        return protocolName.equals( protocol.protocolName );
    }

    @Override
    public int hashCode() {
        return protocolName.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * 校验接收到的协议assigned是否与该实例化的协议头匹配，该协议头可由{@link ProtocolHeader#ProtocolHeader(String)}指定。
     * @param assigned 接收到的协议头。
     * @return 校验协议头是否与指定协议匹配。
     */
    @Override
    public boolean matches(String assigned) {
        // An empty name accepts every header without reading it, so assigned may even be null in
        // that case.
        if (TextUtils2.isEmpty(protocolName))
            return true;
        // All spaces are removed before splitting, so "a, b" becomes "a,b" and yields "a" and "b";
        // each part must then equal the name exactly, case included.
        assigned = SPACE_PATTERN.matcher(assigned).replaceAll( "" );
        String[] protocols = COMMA_PATTERN.split( assigned );
        for (String protocol : protocols)
            if (protocolName.equals(protocol))
                return true;
        return false;
    }

    @Override
    public SubProtocol copy(){
        return new ProtocolHeader(getName());
    }
}
