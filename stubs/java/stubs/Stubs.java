// Stand-ins for the outside servers that the app talks to and that can't be had here: an IServ
// school server (web login, notifications API, messenger with its Matrix client API) and a
// WebUntis server (JSON-RPC). Small working replacements, written from the app's calls, each an
// HTTPS server on localhost with the certificate stubs/localhost.p12, doing its work from a data
// file that is read on each request. Start both: Stubs.main (see the README).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Stubs {

    private Stubs() {}

    /** Starts the IServ stand-in on 8443 and the WebUntis one on 8444 (or the ports given). */
    public static void main(String[] args) throws Exception {
        int iserv = IServStub.start(Paths.get("stubs/iserv.json"), args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        int untis = UntisStub.start(Paths.get("stubs/untis.json"), args.length > 1 ? Integer.parseInt(args[1]) : 8444);
        System.out.println("IServ on localhost:" + iserv + ", WebUntis on localhost:" + untis);
        Thread.currentThread().join();
    }

    /** An HTTPS server on localhost with the stand-ins' certificate; port 0 takes a free one. */
    private static HttpsServer https(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            ks.load(in, "sydanor".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "sydanor".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Serves the handler under the path on localhost (a failure answers 500); returns the port. */
    public static int serve(int port, String path, Handler handler) throws Exception {
        HttpsServer server = https(port);
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    static JSONObject read(Path data) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** name=value pairs of a form body or a query string. */
    static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null) return out;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The value of one cookie of the request, or null. */
    static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] nv = c.trim().split("=", 2);
            if (nv.length == 2 && nv[0].equals(name)) return nv[1];
        }
        return null;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, null, "");
    }
}
