package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;

/**
 * Stand-in for the exit page's server (the app's own address is hidden, and no run may call it):
 * the exit-page part of the stand-in server in stubs/server. Every GET answers with the
 * promoted-app list it holds in apps.json (the shape ExitpageSearchAppActivity parses), whatever
 * the path, except /exit-icons/&lt;file&gt;, which serves that icon from the same folder. The
 * list's relative app_icon_link values are made absolute with the request's Host header, so the
 * icons are fetched from this server.
 */
public class ExitPageHandler implements HttpHandler {
    static final String ICONS = "/exit-icons/";

    private final File dataDir;

    public ExitPageHandler(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
            } else if (path.startsWith(ICONS)) {
                String name = path.substring(ICONS.length());
                File icon = new File(dataDir, name);
                if (name.contains("/") || !name.endsWith(".png") || !icon.isFile()) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
                }
            } else {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + ICONS;
                String list = new String(Files.readAllBytes(new File(dataDir, "apps.json").toPath()), StandardCharsets.UTF_8)
                        .replaceAll("(\"app_icon_link\"\\s*:\\s*\")(?!https?://)", "$1" + Matcher.quoteReplacement(base));
                send(exchange, 200, "application/json; charset=utf-8", list.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
