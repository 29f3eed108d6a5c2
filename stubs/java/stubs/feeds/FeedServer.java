/*
 * Stands in for the web servers that publish feeds: serves the files of a folder (the sample RSS, Atom and
 * RDF feeds in stubs/feeds and their images and media) over HTTP on this machine, with ETags so that an
 * unchanged feed answers 304.
 */
package stubs.feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class FeedServer {
    public final HttpServer server;
    public final File dir;

    private FeedServer(HttpServer server, File dir) {
        this.server = server;
        this.dir = dir;
    }

    public static FeedServer start(int port, File dir) throws IOException {
        final FeedServer feedServer = new FeedServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), dir);
        feedServer.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    feedServer.serve(exchange);
                } catch (GeneralSecurityException ex) {
                    throw new IOException(ex);
                } finally {
                    exchange.close();
                }
            }
        });
        feedServer.server.start();
        return feedServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException, GeneralSecurityException {
        File file = new File(dir, exchange.getRequestURI().getPath());
        // HEAD gets 404 here like any method but GET, whereas HTTP requires a general-purpose
        // server to answer HEAD as it would GET, without the body.
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag = "\"" + new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(body)).toString(16) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        // If-None-Match is matched only as one exact tag; HTTP also lets it carry a list of tags
        // or "*", which this stub answers with 200.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "rss": return "application/rss+xml";
            case "atom": return "application/atom+xml";
            case "rdf": return "application/rdf+xml";
            case "xml": return "application/xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** Arguments: port (default 8770) and folder (default stubs/feeds). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8770;
        File dir = new File(args.length > 1 ? args[1] : "stubs/feeds");
        start(port, dir);
        System.out.println("Serving " + dir.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }
}
