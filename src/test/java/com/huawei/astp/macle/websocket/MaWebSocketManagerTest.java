package com.huawei.astp.macle.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.MiniAppHost;
import com.huawei.astp.macle.MiniAppHost.Answer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** connectSocket, sendSocketMessage and closeSocket against a WebSocket server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MaWebSocketManagerTest {
    /**
     * A copy-on-write list, because the server thread adds to it while the test thread reads it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Released in onStart, so setUp goes on only once the server is listening.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private WebSocketServer server;
    private MiniAppHost host;
    private MaWebSocketManager sockets;

    @Before
    public void setUp() throws Exception {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0),
                List.of(new Draft_6455(List.of(), List.<IProtocol>of(new Protocol("chat"), new Protocol(""))))) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) {
                received.add(message);
                conn.send("echo:" + message);
            }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { started.countDown(); }
        };
        server.setReuseAddr(true);
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The host starts after the server is up, and the manager under test is the engine's own
        // socket manager.
        host = MiniAppHost.start("socketApp");
        sockets = host.engine.getWebSocket();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(1000);
    }

    private String url() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    @Test
    public void connectsSendsReceivesAndCloses() throws Exception {
        Answer connect = new Answer();
        sockets.handleSocketCommand("connectSocket",
            "{\"url\":\"" + url() + "\",\"protocols\":[\"chat\"]}", connect);
        // connectSocket answers success only once the connection opens, so the test waits; the
        // open event then reaches the logic layer with status 101, the HTTP switching-protocols
        // code.
        MiniAppHost.await(() -> connect.success != null);
        assertEquals("client connect success", connect.success.getString("errMsg"));
        MiniAppHost.await(() -> String.valueOf(host.lastLogicScript()).contains("ON_SOCKET_OPEN"));
        assertTrue(host.lastLogicScript().contains("\"status\":101"));

        Answer send = new Answer();
        sockets.handleSocketCommand("sendSocketMessage", "{\"data\":\"hi\"}", send);
        // send.success is read without waiting, so sendSocketMessage answers at once; the echo
        // arrives later as an ON_SOCKET_MESSAGE script.
        assertEquals("send message success", send.success.getString("errMsg"));
        MiniAppHost.await(() -> String.valueOf(host.lastLogicScript()).contains("ON_SOCKET_MESSAGE"));
        assertTrue(host.lastLogicScript().contains("{\"data\":\"echo:hi\"}"));
        // The server saw exactly one message, "hi".
        assertEquals(List.of("hi"), received);

        Answer close = new Answer();
        sockets.handleSocketCommand("closeSocket", "{\"code\":1000,\"reason\":\"done\"}", close);
        MiniAppHost.await(() -> close.success != null);
        assertEquals("client close success", close.success.getString("errMsg"));
        MiniAppHost.await(() -> String.valueOf(host.lastLogicScript()).contains("ON_SOCKET_CLOSE"));
        assertTrue(host.lastLogicScript().contains("\"code\":1000"));
        // After the close the manager holds no global client.
        assertNull(sockets.getGlobalClient());
    }

    @Test
    public void closeAndSendRulesRefuseBeforeTheSocket() throws Exception {
        Answer noClient = new Answer();
        // Before any connect there is no client, so send is refused on client status.
        sockets.handleSocketCommand("sendSocketMessage", "{\"data\":\"hi\"}", noClient);
        assertEquals("sendSocketMessage failed, client status invalid.", noClient.fail.getString("errMsg"));

        Answer connect = new Answer();
        sockets.handleSocketCommand("connectSocket", "{\"url\":\"" + url() + "\"}", connect);
        MiniAppHost.await(() -> connect.success != null);

        Answer badCode = new Answer();
        // Code 1000 passed in the first test; 1001 is refused here.
        sockets.handleSocketCommand("closeSocket", "{\"code\":1001}", badCode);
        assertTrue(badCode.fail.getString("errMsg").contains("1001 is neither"));
        Answer longReason = new Answer();
        sockets.handleSocketCommand("closeSocket",
            "{\"code\":3000,\"reason\":\"" + "\u4e2d".repeat(42) + "\"}", longReason);
        assertEquals("closeSocket failed, reason length too long", longReason.fail.getString("errMsg"));
        Answer empty = new Answer();
        // A command with no data field is refused as empty.
        sockets.handleSocketCommand("sendSocketMessage", "{}", empty);
        assertEquals("sendSocketMessage failed, data is empty.", empty.fail.getString("errMsg"));
        // None of the refused commands touched the connection, which is still open.
        assertTrue(sockets.getGlobalClient().isOpen());

        Answer again = new Answer();
        // A second connect while one is already open still succeeds and leaves an open client.
        sockets.handleSocketCommand("connectSocket", "{\"url\":\"" + url() + "\"}", again);
        MiniAppHost.await(() -> again.success != null);
        assertNotNull(sockets.getGlobalClient());
        assertTrue(sockets.getGlobalClient().isOpen());

        Answer noUrl = new Answer();
        // Without a url the connect is refused at once, with only the fail field set.
        sockets.handleSocketCommand("connectSocket", "{}", noUrl);
        assertEquals("url is invalid, empty", noUrl.fail.getString("errMsg"));
        assertFalse(noUrl.success != null);
    }
}
