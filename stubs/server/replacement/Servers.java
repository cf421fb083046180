// Starts the stand-in servers for tests: HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, one handler for every host name the app uses.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {

    /**
     * Starts both servers once per JVM. The guard is a system property because Robolectric may
     * load this class in more than one class loader; the state lives in System properties too.
     */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperty("replacement.started") != null) return;
            Exception[] failure = new Exception[1];
            // Started from a daemon thread, so the servers' own threads are daemons and never keep
            // the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    Forum.load();
                    Psn.load();
                    SSLContext tls;
                    try {
                        tls = SSLContext.getInstance("TLS", "Conscrypt");
                    } catch (NoSuchProviderException e) {
                        tls = SSLContext.getInstance("TLS");
                    }
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
                        ks.load(in, "changeit".toCharArray());
                    }
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, "changeit".toCharArray());
                    tls.init(kmf.getKeyManagers(), null, null);
                    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                    https.setHttpsConfigurator(new HttpsConfigurator(tls));
                    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
                    for (HttpServer server : new HttpServer[] {https, http}) {
                        server.createContext("/", Servers::handle);
                        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
                            Thread w = new Thread(r, "replacement-server");
                            w.setDaemon(true);
                            return w;
                        }));
                        server.start();
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (failure[0] != null) throw new IllegalStateException("stand-in servers did not start", failure[0]);
            System.setProperty("replacement.started", "true");
        }
    }

    private static void handle(HttpExchange ex) {
        // A test's network failure: a request whose path ends with this property's value gets no answer.
        String drop = System.getProperty("replacement.drop");
        if (drop != null && ex.getRequestURI().getPath().endsWith(drop)) {
            ex.close();
            return;
        }
        Reply out;
        try {
            Request r = new Request(ex);
            String p = r.path;
            if (p.startsWith("/bb_galronia51212/") || p.startsWith("/123ax34fda3rd/") || p.startsWith("/psnimage/")
                    || p.startsWith("/uploads/")) {
                out = Forum.handle(r);
            } else if (p.startsWith("/img/")) {
                File f = new File("stubs/data/img", p.substring(5));
                out = p.indexOf('/', 5) < 0 && f.isFile() ? new Reply(200, "image/png", Files.readAllBytes(f.toPath()))
                        : Reply.text(404, "Not found: " + p);
            } else {
                out = Psn.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Reply.text(500, "Error: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", out.type);
            ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
            if (out.body.length > 0) {
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(out.body);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** The current UTC time in the given pattern. */
    static String now(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** One request: path, body, and the query and form parameters (a bare name reads as ""). */
    static class Request {
        final HttpExchange ex;
        final String method, path;
        final byte[] body;
        final Map<String, String> params = new HashMap<>();

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The file part of a multipart/form-data body: {file name, bytes}, or null. */
        Object[] filePart(String field) {
            String type = header("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (!m.find()) return null;
            byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            for (int pos = indexOf(all, delim, 0); pos >= 0; ) {
                int start = pos + delim.length, next = indexOf(all, delim, start);
                int head = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || head < 0 || head > next) return null;
                String headers = new String(all, start, head - start, StandardCharsets.UTF_8);
                if (headers.contains("name=\"" + field + "\"")) {
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    return new Object[] {f.find() ? f.group(1) : "upload", Arrays.copyOfRange(all, head + 4, next)};
                }
                pos = next;
            }
            return null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** One answer: status, content type and body bytes. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String s) {
            return text(200, s);
        }

        static Reply xml(String s) {
            return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String s) {
            return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object o) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }
    }
}
