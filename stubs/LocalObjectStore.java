/*
 * Stand-in for Aliyun OSS, Tencent COS and Amazon S3, which cannot be reached here: a small local object store,
 * not the real services. It listens on 127.0.0.1:443 over TLS with the key in stubs/goss.p12 and keeps objects in
 * memory by bucket and key; the bucket is the first label of the Host header (virtual-host style). It serves what
 * the drivers and tests use: PUT and GET of an object, PUT and GET of a bucket's ?policy and ?cors. It checks no
 * signature. Run it from the project's root: java stubs/LocalObjectStore.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalObjectStore {

    private static final char[] PASSWORD = "changeit".toCharArray();

    record StoredObject(byte[] body, String eTag, String contentType, String lastModified) {
    }

    private static final Map<String, StoredObject> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> SUBRESOURCES = new ConcurrentHashMap<>();
    private static final Map<String, String> MISSING_CODES =
            Map.of("policy", "NoSuchBucketPolicy", "cors", "NoSuchCORSConfiguration");

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/goss.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", LocalObjectStore::handle);
        server.start();
        System.out.println("本地对象存储已启动. https://127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // Any bucket name is served without being created first, whereas the real services
            // answer NoSuchBucket for an unknown bucket.
            String bucket = host.substring(0, host.indexOf('.'));
            String key = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getRawQuery();
            List<String> params = query == null ? List.of()
                    : Arrays.stream(query.split("&")).map(param -> param.split("=")[0]).toList();
            String method = exchange.getRequestMethod();
            // Other query parameters are ignored, so an expired presigned link still gets 200,
            // where the real services answer 403.
            String subresource = params.stream().filter(MISSING_CODES::containsKey).findFirst().orElse(null);
            // Stores any bytes and answers 200; Amazon S3 rejects a malformed policy and answers a
            // stored one with 204.
            if (subresource != null && method.equals("PUT")) {
                SUBRESOURCES.put(bucket + "?" + subresource, exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, -1);
            } else if (subresource != null && method.equals("GET")) {
                byte[] body = SUBRESOURCES.get(bucket + "?" + subresource);
                if (body == null) {
                    sendError(exchange, MISSING_CODES.get(subresource));
                } else {
                    send(exchange, 200, "application/xml", body);
                }
            } else if (method.equals("PUT")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String eTag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"";
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                OBJECTS.put(bucket + "/" + key, new StoredObject(body, eTag,
                        contentType == null ? "application/octet-stream" : contentType,
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))));
                exchange.getResponseHeaders().set("ETag", eTag);
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET")) {
                StoredObject object = OBJECTS.get(bucket + "/" + key);
                if (object == null) {
                    sendError(exchange, "NoSuchKey");
                } else {
                    exchange.getResponseHeaders().set("ETag", object.eTag());
                    exchange.getResponseHeaders().set("Last-Modified", object.lastModified());
                    send(exchange, 200, object.contentType(), object.body());
                }
            } else {
                // HEAD and DELETE get 405 here, though the real services support both on objects.
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendError(HttpExchange exchange, String code) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + code + "</Message></Error>";
        send(exchange, 404, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
