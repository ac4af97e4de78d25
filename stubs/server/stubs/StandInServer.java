package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the two servers the app calls, on 127.0.0.1 only:
 * <ul>
 *   <li>the mini-program management server: {@code POST /miniprogram/auth/sdk}, the platform's licence
 *   check of the host app, is always refused ("The third-party ID is invalid."), so no access token is
 *   ever issued; every other {@code /macle-cloud/...} and {@code /miniprogram/...} path answers as the
 *   real server does without a token ({@code type AUTH_FAILED}); any other GET is a plain file
 *   (package and framework zips) served from {@code stubs/data/files};</li>
 *   <li>the data tracker's balance server: {@code GET /webaxn/balance.json} answers the data plan in
 *   {@code stubs/data/balance.json}.</li>
 *   <li>an upload endpoint for the mini-program's uploadFile: {@code POST /upload} answers the multipart
 *   body it received as text.</li>
 * </ul>
 * Start it alone with the port as argument (0 picks a free one), or in-process with {@link #start}.
 */
public final class StandInServer {
    public static final String LICENCE_PATH = "/miniprogram/auth/sdk";
    public static final String BALANCE_PATH = "/webaxn/balance.json";
    public static final String UPLOAD_PATH = "/upload";

    private final HttpServer server;
    private final File dataDir;

    private StandInServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts the stand-in on 127.0.0.1:port, serving the data under dataDir. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer standIn = new StandInServer(http, dataDir);
        http.createContext("/", standIn::handle);
        http.start();
        return standIn;
    }

    /** Starts the stand-in on a free port with the project's stubs/data. */
    public static StandInServer start() throws IOException {
        return start(0, defaultDataDir());
    }

    public static File defaultDataDir() {
        return new File(System.getProperty("standin.data", "stubs/data")).getAbsoluteFile();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL, ending in '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals(LICENCE_PATH)) {
                json(exchange, 200, "{\"type\":\"FAIL\",\"code\":\"401\",\"message\":\"The third-party ID is invalid.\"}");
            } else if (path.startsWith("/macle-cloud/") || path.startsWith("/miniprogram/")) {
                json(exchange, 200, "{\"type\":\"AUTH_FAILED\",\"message\":\"The access token is missing or invalid.\"}");
            } else if (path.equals(BALANCE_PATH)) {
                file(exchange, dataDir, "balance.json", "application/json");
            } else if (path.equals(UPLOAD_PATH) && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, "text/plain", body);
            } else if (exchange.getRequestMethod().equals("GET")) {
                file(exchange, new File(dataDir, "files"), path, "application/octet-stream");
            } else {
                json(exchange, 405, "{\"message\":\"Method not allowed\"}");
            }
        }
    }

    private void file(HttpExchange exchange, File root, String path, String type) throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        File file = new File(canonicalRoot, path).getCanonicalFile();
        if (!file.toPath().startsWith(canonicalRoot.toPath()) || !file.isFile()) {
            json(exchange, 404, "{\"message\":\"Not found\"}");
            return;
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "0"));
        StandInServer standIn = start(port, defaultDataDir());
        System.out.println("Stand-in server on " + standIn.baseUrl() + " serving " + standIn.dataDir);
    }
}
