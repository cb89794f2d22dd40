/*
 * Stand-in for Aliyun OSS and its STS token service, as download/AliyunDownloadUtil and
 * AliyunUploadUtil reach them through the oss-android-sdk, and for the log upload address of
 * LoganUploader. GET /getsts hands out temporary credentials in the JSON form the SDK's
 * OSSAuthCredentialsProvider reads; PUT stores an object, GET and HEAD serve it, a missing one gets
 * OSS's NoSuchKey XML error; requests must carry credentials that GET /getsts issued (the signature
 * itself is not checked). POST stores an uploaded log file under logs/.
 * Objects are files under the folder: with an IP endpoint the SDK puts the bucket in the path,
 * so object KEY of bucket B is DIR/B/KEY.
 * Start (README, Stand-ins): java stubs/servers/standin/OssServer.java [--port 8082] [--dir oss-data] [--sts-ttl SECONDS]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one flat tree of files and differs from OSS in what it leaves out. GET on a folder, such
 * as a bucket's own path, answers NoSuchKey rather than listing objects. The query string is never
 * read. A Range header is ignored, so GET always returns the whole object with 200. PUT keeps only
 * the body and drops x-oss-meta headers. Every object is served as application/octet-stream rather
 * than with the type given at upload.
 */
public class OssServer {
    private static final Pattern ACCESS_KEY = Pattern.compile("^OSS4?[^ ]* (?:.*Credential=)?([^:/,\\s]+)");

    private record Credentials(String securityToken, long expiresAt) {}

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Path dir;
    private final long stsTtl;
    private final Map<String, Credentials> issued = new ConcurrentHashMap<>();

    /** port 0 takes a free port; objects are stored under dir. */
    public OssServer(int port, Path dir, long stsTtlMillis) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        this.stsTtl = stsTtlMillis;
        Files.createDirectories(this.dir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public OssServer start() {
        server.start();
        System.out.println("OssServer: " + url() + " storing in " + dir + "  (app: -Dclarii.oss.endpoint=" + url()
                + "/ -Dclarii.oss.sts.url=" + url() + "/getsts -Dclarii.log.url=" + url() + "/logan/upload.json)");
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("x-oss-request-id", hex(12));
            if (method.equals("GET") && path.equals("/getsts")) {
                sts(ex);
                return;
            }
            Path file = dir.resolve(path.substring(1)).normalize();
            if (!file.startsWith(dir) || file.equals(dir)) {
                error(ex, 400, "InvalidObjectName", "The object name is not valid.", path);
            } else if (method.equals("POST")) {
                String date = ex.getRequestHeaders().getFirst("fileDate");
                // Any POST whose path stays inside the folder is taken as a log upload, whatever
                // the path says. The body goes under logs/, named by the fileDate header (when
                // sent) and the current millisecond.
                store(ex, dir.resolve("logs").resolve((date == null ? "" : date + "-") + System.currentTimeMillis() + ".log"));
                send(ex, 200, "application/json", "{\"code\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (!authorized(ex)) {
                error(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist or has expired.", path);
            } else if (method.equals("PUT")) {
                store(ex, file);
                ex.getResponseHeaders().set("ETag", etag(file));
                ex.sendResponseHeaders(200, -1);
            } else if ((method.equals("GET") || method.equals("HEAD")) && Files.isRegularFile(file)) {
                ex.getResponseHeaders().set("ETag", etag(file));
                ex.getResponseHeaders().set("Last-Modified", httpDate(Files.getLastModifiedTime(file).toMillis()));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, ex.getResponseBody());
                }
            } else if (method.equals("GET") || method.equals("HEAD")) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.", path);
            } else {
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", path);
            }
        } finally {
            ex.close();
        }
    }

    /** The STS answer: {StatusCode, AccessKeyId, AccessKeySecret, SecurityToken, Expiration}. */
    private void sts(HttpExchange ex) throws IOException {
        String accessKeyId = "STS." + hex(8), token = hex(32);
        long expiresAt = System.currentTimeMillis() + stsTtl;
        issued.put(accessKeyId, new Credentials(token, expiresAt));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String json = "{\"StatusCode\":200,\"AccessKeyId\":\"" + accessKeyId + "\",\"AccessKeySecret\":\"" + hex(16)
                + "\",\"SecurityToken\":\"" + token + "\",\"Expiration\":\"" + iso.format(new Date(expiresAt)) + "\"}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = ACCESS_KEY.matcher(auth == null ? "" : auth);
        Credentials c = m.find() ? issued.get(m.group(1)) : null;
        return c != null && c.securityToken().equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))
                && c.expiresAt() > System.currentTimeMillis();
    }

    /** Writes the request body to a temporary file first, so a reader never sees half an object. */
    private static void store(HttpExchange ex, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(file.getParent(), ".put", null);
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String etag(Path file) throws IOException {
        try {
            return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) + "\"";
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** OSS's error body, which the SDK turns into a ServiceException with this code. */
    private static void error(HttpExchange ex, int code, String errorCode, String message, String path) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + errorCode + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + ex.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId>\n  <HostId>"
                + ex.getRequestHeaders().getFirst("Host") + "</HostId>\n  <Key>" + path.replace("&", "&amp;").replace("<", "&lt;")
                + "</Key>\n</Error>\n";
        send(ex, code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = 8082;
        Path dir = Paths.get("oss-data");
        long ttl = 3600;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = Paths.get(args[i + 1]);
                case "--sts-ttl" -> ttl = Long.parseLong(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new OssServer(port, dir, ttl * 1000).start();
    }
}
