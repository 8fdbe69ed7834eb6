package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * Placeholder for the stand-in server's exit page part (issue 11 writes the real one, which
 * serves the promoted-app list from dataDir): until then every path it is given answers 404.
 */
public class ExitPageHandler implements HttpHandler {
    public ExitPageHandler(File dataDir) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
