/*
 * Stand-in for the weather service's observations feed, which can't be reached here: an HTTP
 * server on this machine that answers a GET for /emhi/ with the observations it is given. The feed
 * URLs in the app stay as they are; start() points the JVM's http.proxyHost and http.proxyPort at
 * this server, so every request for them lands here.
 */
package feedstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FeedServer {
    /** The sample observations that ship with the stand-in. */
    public static final String SAMPLE = "stubs/observations.xml";

    private final HttpServer server;
    private volatile byte[] body;

    private FeedServer(byte[] body) throws IOException {
        this.body = body;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/emhi/", exchange -> {
            byte[] answer = this.body;
            int status = exchange.getRequestMethod().equals("GET") ? 200 : 405;
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) out.write(answer);
            }
        });
        server.start();
    }

    /** Serves the sample observations. */
    public static FeedServer start() throws IOException {
        return start(Files.readAllBytes(Paths.get(SAMPLE)));
    }

    public static FeedServer start(byte[] body) throws IOException {
        FeedServer feed = new FeedServer(body);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.server.getAddress().getPort()));
        return feed;
    }

    /** What the next GET answers with. */
    public void setBody(byte[] body) {
        this.body = body;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
