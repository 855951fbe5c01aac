// Stand-in for Google's sign-in (it can't be reached here and is not rebuilt): a small HTTP server
// on this machine answering the OAuth 2.0 authorization-code exchange. For a code it returns a
// bearer access token and a refresh token derived from that code; for a missing or empty code,
// invalid_grant (HTTP 400). Start it with `java -cp target/classes signin.SignInServer [port]`
// and point the app at it with -Dpokefindr.token_endpoint=http://localhost:PORT/token.
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInServer {

    /** Starts the server on the loopback address; port 0 takes a free one. Returns its token URL. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/token", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = formValue(read(exchange.getRequestBody()), "code");
                String body;
                int status;
                // Any non-empty code is accepted here, any number of times, and the client id,
                // secret, grant type and redirect URI are never checked; Google's endpoint takes
                // each code only once and checks all of these.
                if (code == null || code.isEmpty()) {
                    status = 400;
                    body = "{\"error\":\"invalid_grant\",\"error_description\":\"Missing code\"}";
                } else {
                    status = 200;
                    body = "{\"access_token\":\"" + derive("access", code) + "\",\"token_type\":\"Bearer\","
                            + "\"expires_in\":3600,\"refresh_token\":\"" + derive("refresh", code) + "\"}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/token";
    }

    private static String derive(String kind, String code) {
        return "1/" + UUID.nameUUIDFromBytes((kind + ":" + code).getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String formValue(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Token endpoint: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
    }
}
