/*
 * Stand-in for the servers the app talks to, none of which can be reached here: the feed API
 * (https://api.broadcastify.com/audio/), breaking news, app config and purchase tracking
 * (https://www.feeds.example/psr/psr-50-android/) and the stream relays (http, port 80). The
 * hosts file beside it points those host names at this machine. It answers from its own data:
 * feeds.xml and config.properties beside it, and the reports and purchases it records.
 * Relay handlers run on their own threads, as a stream is paced.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * start() runs whatever stop action an earlier start left in the system properties, builds a
 * server from feeds.xml, binds both ports and stores its own stop action, so a restart in the same
 * JVM frees ports 443 and 80 first. HTTPS requests are handled while holding the instance lock,
 * which they share with setFault and getPurchases over the feeds, reports, purchases and faults.
 * Relay requests run on a cached pool and hold that lock only while matching the Host header and
 * mount to a live feed, so a paced stream never blocks the API.
 */
public class FeedServer {
    /** Bytes sent at once when a listener connects, and seconds of audio paced after them. */
    private static final int BURST_BYTES = 32 * 1024;
    private static final int STREAM_SECONDS = 5;
    private static final int SAMPLE_RATE = 8000;

    private final File dataDir;
    /**
     * Read once from feeds.xml and never changed, so listener counts and feed status stay fixed
     * for as long as the server runs, unlike a live directory whose counts follow its audience.
     */
    private final List<Element> feeds = new ArrayList<Element>();
    private final Map<String, String[]> reports = new LinkedHashMap<String, String[]>();
    private final List<String> purchases = new ArrayList<String>();
    private final Map<String, String[]> faults = new HashMap<String, String[]>();
    private HttpsServer https;
    private HttpServer http;

    /**
     * Starts the server on ports 443 (TLS, with the keystore named by javax.net.ssl.trustStore)
     * and 80, stopping one that an earlier start left running.
     */
    public static FeedServer start(File dataDir) throws Exception {
        Object previous = System.getProperties().get("feedserver.stop");
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        final FeedServer server = new FeedServer(dataDir);
        server.listen();
        System.getProperties().put("feedserver.stop", new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        });
        return server;
    }

    private FeedServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dataDir, "feeds.xml"));
        NodeList list = document.getElementsByTagName("feed");
        for (int i = 0; i < list.getLength(); i++) {
            feeds.add((Element) list.item(i));
        }
    }

    private void listen() throws Exception {
        String keystore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables are built once, on first use, with the first providers: Conscrypt,
        // which a host may put first, rejects some of the JDK's curves, so it steps aside then.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleHttps(exchange);
            }
        });
        https.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleRelay(exchange);
            }
        });
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /**
     * Requests for the path get this status and body instead of their answer, until cleared with
     * a null body.
     */
    public synchronized void setFault(String path, int status, String body) {
        if (body == null) {
            faults.remove(path);
        } else {
            faults.put(path, new String[] { Integer.toString(status), body });
        }
    }

    /**
     * The purchases tracked, each as "install id, version code, sku".
     */
    public synchronized List<String> getPurchases() {
        return new ArrayList<String>(purchases);
    }

    private synchronized void handleHttps(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String[] fault = faults.get(path);
        if (fault != null) {
            respond(exchange, Integer.parseInt(fault[0]), "text/plain", fault[1].getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/audio/")) {
            respond(exchange, 200, "text/xml", feedXml(query));
        } else if (path.endsWith("/breaking.php")) {
            respond(exchange, 200, "application/json", breakingNews(query));
        } else if (path.endsWith("/config.php")) {
            respond(exchange, 200, "text/plain", Files.readAllBytes(new File(dataDir, "config.properties").toPath()));
        } else if (path.endsWith("/purchase.php") && query.containsKey("sku")) {
            purchases.add(query.get("id") + ", " + query.get("v") + ", " + query.get("sku"));
            respond(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * a=feeds lists every feed, with top=N the N with most listeners; a=feed gives one by feedId.
     */
    private byte[] feedXml(Map<String, String> query) throws IOException {
        List<Element> selected = new ArrayList<Element>();
        if ("feed".equals(query.get("a"))) {
            for (Element feed : feeds) {
                if (feed.getAttribute("id").equals(query.get("feedId"))) {
                    selected.add(feed);
                }
            }
        } else if ("feeds".equals(query.get("a"))) {
            selected.addAll(feeds);
            if (query.containsKey("top")) {
                selected.sort((a, b) -> Integer.parseInt(b.getAttribute("listeners"))
                        - Integer.parseInt(a.getAttribute("listeners")));
                selected = selected.subList(0, Math.min(selected.size(), Integer.parseInt(query.get("top"))));
            }
        }
        try {
            Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = out.createElement("feeds");
            out.appendChild(root);
            for (Element feed : selected) {
                root.appendChild(out.importNode(feed, true));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(out), new StreamResult(bytes));
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IOException("Failed to write feeds", e);
        }
    }

    /**
     * f (and c) first record a report for feed f, counting votes per feed and keeping the latest
     * category; the answer lists every report.
     */
    private byte[] breakingNews(Map<String, String> query) {
        String feedId = query.get("f");
        if (feedId != null) {
            String[] report = reports.get(feedId);
            int votes = report == null ? 1 : Integer.parseInt(report[1]) + 1;
            String category = query.containsKey("c") ? query.get("c") : report == null ? "" : report[0];
            reports.put(feedId, new String[] { category, Integer.toString(votes) });
        }
        StringBuilder json = new StringBuilder("{\"BreakingNewsInfo\":[");
        for (Map.Entry<String, String[]> report : reports.entrySet()) {
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            json.append("{\"feedId\":\"").append(jsonEscape(report.getKey()))
                    .append("\",\"category\":\"").append(jsonEscape(report.getValue()[0]))
                    .append("\",\"votes\":\"").append(report.getValue()[1]).append("\"}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Streams a tone as 8-bit mono WAV for the feed relayed by this host at
     * this mount.
     */
    private void handleRelay(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String mount = exchange.getRequestURI().getPath();
        boolean found = false;
        synchronized (this) {
            for (Element feed : feeds) {
                Element relay = (Element) feed.getElementsByTagName("relay").item(0);
                if (mount.equals(feed.getAttribute("mount")) && relay != null
                        && host.equals(relay.getAttribute("host")) && "1".equals(feed.getAttribute("status"))) {
                    found = true;
                }
            }
        }
        if (!found) {
            respond(exchange, 404, "text/plain", "No such stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A burst on connect fills the player's first buffer, then the rest comes at playing speed.
        int samples = BURST_BYTES + SAMPLE_RATE * STREAM_SECONDS;
        // Unlike a live relay, which keeps sending until the listener leaves, this response has a
        // fixed length: the 32768-byte burst plus 8000 × 5 = 40000 paced one-byte samples, 72768
        // in all after the 44-byte header, sent 800 bytes per 100 ms, so about five seconds after
        // the burst.
        byte[] wav = new byte[44 + samples];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int sent = Math.min(wav.length, 44 + BURST_BYTES);
            out.write(wav, 0, sent);
            out.flush();
            while (sent < wav.length) {
                Thread.sleep(100);
                int chunk = Math.min(SAMPLE_RATE / 10, wav.length - sent);
                out.write(wav, sent, chunk);
                out.flush();
                sent += chunk;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The listener stopped.
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
