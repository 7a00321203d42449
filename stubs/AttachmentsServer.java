/*
 * Stand-in for the bidding server's attachments API: `java stubs/AttachmentsServer.java`.
 * POST /api/v1/attachments?class=...&token=... stores the multipart part "file" in a temporary
 * folder and answers JSON with the class, the file's name and size; no token gets 401, no file 422.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttachmentsServer {
    public static void main(String[] args) throws IOException {
        Path folder = Files.createTempDirectory("attachments");
        HttpServer server = HttpServer.create(new InetSocketAddress(3000), 0);
        server.createContext("/api/v1/attachments", exchange -> {
            try (exchange) {
                handle(exchange, folder);
            }
        });
        server.start();
        System.out.println("Listening on port 3000");
    }

    static void handle(HttpExchange exchange, Path folder) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (param(query, "token").isEmpty()) {
            send(exchange, 401, "{\"error\":\"token is missing\"}");
            return;
        }
        // Latin-1 keeps one char a byte.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]*)").matcher(type == null ? "" : type);
        if (boundary.find()) {
            Pattern file = Pattern.compile("; name=\"file\"; filename=\"([^\"]*)\"");
            for (String part : ("\r\n" + body).split(Pattern.quote("\r\n--" + boundary.group(1)))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher header = file.matcher(end < 0 ? "" : part.substring(0, end));
                if (header.find()) {
                    byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
                    Files.write(Files.createTempFile(folder, "upload", ""), content);
                    send(exchange, 200, "{\"class\":" + json(param(query, "class"))
                            + ",\"name\":" + json(header.group(1)) + ",\"size\":" + content.length + "}");
                    return;
                }
            }
        }
        send(exchange, 422, "{\"error\":\"no file part\"}");
    }

    static String param(String query, String name) {
        Matcher value = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
        return value.find() ? URLDecoder.decode(value.group(1), StandardCharsets.UTF_8) : "";
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
