package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's remote server, whose address the app keeps hidden (Constants): a small
 * HTTP server on this machine, JDK only. Point the app at it with the "applock.server" system
 * property, e.g. -Dapplock.server=http://127.0.0.1:8080/.
 *
 * It serves, from a data folder:
 * - the theme catalogue ThemeManager asks for (AllInOneApi's path): {"themes": [...]}, one entry
 *   per folder in data/themes that holds a theme.json (the ThemeBean fields: _id, name, version,
 *   tag, pro, show_in, categories), to which it adds "url" (the folder's zip), "thumbUrl" (its
 *   thumb.* file) and "previews" (its preview* files), all pointing back at this server;
 * - /themes/&lt;folder&gt;.zip: the folder zipped on request (config.json and the images it names,
 *   unpacked by ThemeDownloadTask), and /themes/&lt;folder&gt;/&lt;file&gt;: one of its files;
 * - every other path: the exit page (ExitPageHandler, data/exit).
 *
 * Start it with: java -cp target/test-classes stubserver.StubServer stubs/server/data 8080
 */
public final class StubServer {
    static final String CATALOGUE = "/android_apps/applock_allinone_api/applock_allinone.php";

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 = a free port); stop it with stop(0). */
    public static HttpServer start(File dataDir, int port) throws IOException {
        File themes = new File(dataDir, "themes");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CATALOGUE, exchange -> ExitPageHandler.send(exchange, 200, "application/json; charset=utf-8", catalogue(themes, base(exchange))));
        server.createContext("/themes/", exchange -> serveTheme(themes, exchange));
        server.createContext("/", new ExitPageHandler(new File(dataDir, "exit")));
        server.start();
        return server;
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/themes/";
    }

    private static byte[] catalogue(File themes, String base) throws IOException {
        StringBuilder json = new StringBuilder("{\"themes\": [");
        for (File folder : sorted(themes)) {
            File entry = new File(folder, "theme.json");
            if (!entry.isFile()) {
                continue;
            }
            String fields = new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8).trim();
            String thumb = "\"\"";
            StringBuilder previews = new StringBuilder();
            for (File file : sorted(folder)) {
                String url = quote(base + folder.getName() + "/" + file.getName());
                if (file.getName().startsWith("thumb.")) {
                    thumb = url;
                } else if (file.getName().startsWith("preview")) {
                    previews.append(previews.length() == 0 ? "" : ", ").append(url);
                }
            }
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("\n  ")
                    .append(fields, 0, fields.lastIndexOf('}'))
                    .append(", \"url\": ").append(quote(base + folder.getName() + ".zip"))
                    .append(", \"thumbUrl\": ").append(thumb)
                    .append(", \"previews\": [").append(previews).append("]}");
        }
        return json.append("\n]}\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void serveTheme(File themes, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/themes/".length());
        File file = new File(themes, name);
        File folder = new File(themes, name.replaceFirst("\\.zip$", ""));
        if (!file.getCanonicalPath().startsWith(themes.getCanonicalPath() + File.separator)) {
            ExitPageHandler.send(exchange, 404, "text/plain", new byte[0]);
        } else if (file.isFile()) {
            ExitPageHandler.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (name.endsWith(".zip") && new File(folder, "config.json").isFile()) {
            ExitPageHandler.send(exchange, 200, "application/zip", zip(folder.toPath()));
        } else {
            ExitPageHandler.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        return files == null ? List.of() : Arrays.stream(files).sorted().collect(Collectors.toList());
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
