package webhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/**
 * Stand-in for the remote hosts the screens' track arrays name (a file host, a radio station
 * with its SHOUTcast status page /7.html, a playlist host): a static web server on loopback,
 * http://localhost:18650/, serving the files under stubs/webhost/www. Tests and the start harness
 * start it in-process with start(); from the command line:
 * java -cp target/classes webhost.StaticWebServer [folder]
 */
public final class StaticWebServer {

    public static final int PORT = 18650;
    public static final String DEFAULT_ROOT = "stubs/webhost/www";

    private StaticWebServer() {
    }

    /**
     * Serves root on loopback at PORT; a null executor runs requests on the server's thread.
     */
    public static HttpServer start(final File root, Executor executor) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            // Every request method is served alike. A path with no file under root gives 404 with
            // no body, and only .html, .m3u and .wav files get a Content-Type of their own.
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.setExecutor(executor);
        server.start();
        return server;
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : DEFAULT_ROOT), null);
        System.out.println("Serving on http://localhost:" + PORT + "/");
    }
}
