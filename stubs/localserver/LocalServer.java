/*
 * Stand-in for the three servers that the plug-in talks to and that can't be reached here: the
 * feed's server, the customization server and the push app server. It is reached as the device's
 * HTTP proxy (http.proxyHost/http.proxyPort on this machine), so the URLs in the code and the
 * resources stay as they are and nothing goes to the addresses they name.
 */
package localserver;

import android.content.Context;

import com.evririo.lockscreen.plugins.rss.FT.R;
import com.evririo.lockscreen.plugins.rss.FT.gcm.ServerUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalServer {
    /** The query of each report that the customization server was sent. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** Each id posted to the app server's register address. */
    public final List<String> registeredIds = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    /**
     * Starts on a free port of this machine and points the proxy at it.
     */
    public LocalServer(Context context, final Path feed) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path(context.getString(R.string.feed_url)), exchange -> {
            if (Files.exists(feed)) {
                answer(exchange, 200, Files.readAllBytes(feed));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.createContext(path(context.getString(R.string.config_customization_server_url_default_value)), exchange -> {
            reports.add(exchange.getRequestURI().getRawQuery());
            answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(path(ServerUtilities.REGISTER_URL), exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.startsWith("regId=")) {
                    registeredIds.add(URLDecoder.decode(pair.substring(6), "UTF-8"));
                }
            }
            answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private static String path(String url) {
        return URI.create(url).getPath();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
