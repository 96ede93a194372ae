/*
 * Stand-in for the murottal audio server, which can't be had here. It serves the files of a
 * folder under /static/audio/<reciter>/<file>, whatever host the request names, and answers 404
 * for a file that isn't there. Java's http.proxyHost/http.proxyPort properties send the app's
 * plain-HTTP requests to it; it takes the path of the absolute request URI.
 *
 * Start: java -cp target/classes audioserver.AudioServer <folder> <port>
 */
package audioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AudioServer {
    private static final String PREFIX = "/static/audio/";
    private final HttpServer server;
    private final File folder;

    /** Listens on this machine's loopback address; port 0 takes a free one. */
    public AudioServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(PREFIX.length()));
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not Found".getBytes();
        exchange.getResponseHeaders().set("Content-Type", found ? "audio/mpeg" : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AudioServer server = new AudioServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " under " + PREFIX + " on port " + server.port());
    }
}
