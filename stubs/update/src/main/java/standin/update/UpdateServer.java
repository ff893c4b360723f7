// Stand-in for the two update endpoints the update checker calls, served from files in a folder:
//   GET /v2/project/<slugOrId>/version    -> <folder>/projects/<slugOrId>.json  (application/json)
//   GET /legacy/update.php?resource=<id>  -> <folder>/resources/<id>.txt       (text/plain)
// Missing file -> 404. Usage: java -jar update-server.jar <folder> [port]  (default 8765, 127.0.0.1)
package standin.update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {
    private static final Pattern PROJECT = Pattern.compile("/v2/project/([^/]+)/version/?");
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_.-]+");
    private final File folder;
    private final HttpServer server;

    private UpdateServer(File folder, HttpServer server) {
        this.folder = folder;
        this.server = server;
    }

    /** Starts serving {@code folder} on 127.0.0.1:{@code port} (0 = any free port). */
    public static UpdateServer start(File folder, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        UpdateServer us = new UpdateServer(folder.getAbsoluteFile(), http);
        http.createContext("/", us::handle);
        http.start();
        return us;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = null;
        String type = "application/json";
        Matcher m = PROJECT.matcher(path);
        if (m.matches()) {
            // Query parameters on this path, such as loader or game version filters, are ignored
            // and the whole file is served, unlike the public endpoint, which narrows its version
            // list by them.
            file = safe("projects", m.group(1), ".json");
        } else if (path.equals("/legacy/update.php")) {
            file = safe("resources", query(ex.getRequestURI().getRawQuery(), "resource"), ".txt");
            type = "text/plain; charset=utf-8";
        }
        boolean found = file != null && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", found ? type : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (found ? 200 : 404));
    }

    private File safe(String dir, String name, String ext) {
        return name != null && SAFE.matcher(name).matches() && !name.startsWith(".")
                ? new File(new File(folder, dir), name + ext) : null;
    }

    private static String query(String raw, String key) {
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(key)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java -jar update-server.jar <folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        UpdateServer s = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Update stand-in serving " + s.folder + " on http://127.0.0.1:" + s.port());
    }
}
