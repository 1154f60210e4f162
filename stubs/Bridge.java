// Stand-in for the person's own bridge server (https://app.chat.example), which runs an assistant
// and can't be had here; JDK only. It checks the Bearer key against app_bridge/token.txt in its
// working folder, streams a reply made from the sent text (the number of messages in the session,
// then the text a word a line), forgets the session on /api/reset, and "transcribes" audio as the
// printable text in its bytes.
// Run from a folder that holds app_bridge/token.txt:  java Bridge.java KEYSTORE.p12 PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Bridge {
    private static int messages; // in the session

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", Bridge::handle);
        server.start();
        System.out.println("bridge stand-in on https://127.0.0.1:443");
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String key = Files.readString(Path.of("app_bridge/token.txt")).trim();
        if (!("Bearer " + key).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            x.sendResponseHeaders(401, -1);
        } else if (x.getRequestURI().getPath().equals("/api/send")) {
            x.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            event(out, ++messages + ":");
            for (String word : text(new String(body, StandardCharsets.UTF_8)).trim().split("\\s+")) event(out, " " + word);
        } else if (x.getRequestURI().getPath().equals("/api/reset")) {
            messages = 0;
            answer(x, "{}");
        } else if (x.getRequestURI().getPath().equals("/api/asr")) {
            String heard = new String(body, StandardCharsets.UTF_8).replaceAll("[^\\p{L}\\p{N}\\p{P} ]+", " ");
            answer(x, "{\"text\":" + quote(heard.trim().replaceAll(" +", " ")) + "}");
        } else {
            x.sendResponseHeaders(404, -1);
        }
        x.close();
    }

    private static void event(OutputStream out, String text) throws IOException {
        out.write(("data: {\"type\":\"text\",\"value\":" + quote(text) + "}\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void answer(HttpExchange x, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, bytes.length);
        x.getResponseBody().write(bytes);
    }

    // The "text" string of a request such as {"text":"…"}, its escapes undone.
    private static String text(String json) {
        StringBuilder s = new StringBuilder();
        int i = json.indexOf('"', json.indexOf(':', json.indexOf("\"text\"")) + 1) + 1;
        for (char c; (c = json.charAt(i)) != '"'; i++) {
            if (c != '\\') { s.append(c); continue; }
            c = json.charAt(++i);
            switch (c) {
                case 'n' -> s.append('\n');
                case 't' -> s.append('\t');
                case 'r' -> s.append('\r');
                case 'b' -> s.append('\b');
                case 'f' -> s.append('\f');
                case 'u' -> { s.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
                default -> s.append(c);
            }
        }
        return s.toString();
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < ' ') q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }
}
