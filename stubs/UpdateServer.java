package stubs;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/*
 * Stand-in for the update server: serves the files of DIR as an operator publishes them. The
 * catalog is DIR/update.json; any other GET serves that file, honouring "Range: bytes=N-". A POST
 * to the catalog's path is a crash report, stored as a new file under DIR/crashes/.
 *
 * Run: java stubs/UpdateServer.java DIR PORT
 */
public class UpdateServer {
    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1])).getFilters().add(Filter.beforeHandler("log", exchange ->
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getOrDefault("Range", List.of()))));
        System.out.println("update server on http://127.0.0.1:" + args[1] + "/update.json serving " + args[0]);
    }

    public static HttpContext start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Path root = dir.toAbsolutePath().normalize();
        HttpContext context = server.createContext("/", exchange -> {
            try {
                answer(root, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return context;
    }

    private static void answer(Path dir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = dir.resolve(path.substring(1)).normalize();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/update.json")) {
            Path crashes = Files.createDirectories(dir.resolve("crashes"));
            Files.write(Files.createTempFile(crashes, "crash-", ".txt"), exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = Files.size(file), from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - from);
        } else {
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        }
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        }
    }
}
