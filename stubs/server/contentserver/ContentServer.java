/*
 * Stand-in for the app's content server, which the catalogues raw/ql, raw/a and raw/r point at.
 * It serves one folder (default stubs/content) on http://localhost:8642/: a GET of a path returns
 * that file with 200, and 404 for a missing file or a path outside the folder.
 * Start from the repository root: java stubs/server/contentserver/ContentServer.java [folder]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {

    public static final int PORT = 8642;
    private final HttpServer server;

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    public static ContentServer start(File folder) throws IOException {
        final File root = folder.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try (HttpExchange ex = exchange) {
                File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
                boolean inside = f.getPath().startsWith(root.getPath() + File.separator);
                if (!"GET".equals(ex.getRequestMethod()) || !inside || !f.isFile()) {
                    ex.sendResponseHeaders("GET".equals(ex.getRequestMethod()) ? 404 : 405, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(f.toPath());
                // A length of 0 would mean chunked, so an empty file is sent with -1 (no body).
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        });
        server.start();
        return new ContentServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/content");
        start(folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://localhost:" + PORT + "/");
    }
}
