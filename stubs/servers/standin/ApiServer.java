/*
 * Stand-in for the Clarii API server that app.network.ClariiApi talks to: verification codes, login
 * by code, access tokens that expire and are refreshed, user info, settings, the front-end package
 * check, logout and the speech engines' tokens. Every answer is the ClariiResponseBody envelope {status, message, data}.
 * Start (README, Stand-ins):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/servers/standin/ApiServer.java \
 *       [--port 8081] [--token-ttl SECONDS] [--package FILE --package-version VERSION] [--setting NAME=VALUE ...]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    public static final int OK = 200, WRONG_CODE = 400001, UNKNOWN_USER = 400002, TOKEN_EXPIRED = 400008;
    private static final long CODE_TTL = 5 * 60_000L;

    private record Session(String account, String code, long expiresAt) {}
    private record User(String usercode, String nickname, String avatar) {}
    private record Token(String usercode, String refreshtoken, long expiresAt) {}
    private record Reply(int status, String message, Object data) {}

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final long tokenTtl;
    private final File frontendPackage;
    private final String packageVersion;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();

    /** port 0 takes a free port; frontendPackage may be null (no package offered). */
    public ApiServer(int port, long tokenTtlMillis, File frontendPackage, String packageVersion) throws IOException {
        this.tokenTtl = tokenTtlMillis;
        this.frontendPackage = frontendPackage;
        this.packageVersion = packageVersion;
        for (String name : new String[]{"offlineswitch", "homeurl", "useragreement", "privacypolicy", "accountdeletionnotice",
                "aboutus", "help", "contact", "email", "wechat", "weibo", "website", "resumeVersion"}) {
            settings.put(name, "");
        }
        settings.put("secureSize", 0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public ApiServer start() {
        server.start();
        System.out.println("ApiServer: " + url() + "  (app: -Dclarii.api.url=" + url() + "/)");
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last code sent to an account: what the text message carried. */
    public String lastCode(String account) {
        return lastCodes.get(account);
    }

    public synchronized void setting(String name, Object value) {
        settings.put(name, value);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.startsWith("GET /frontend/") && frontendPackage != null
                    && route.endsWith("/" + frontendPackage.getName())) {
                byte[] bytes = Files.readAllBytes(frontendPackage.toPath());
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            }
            JsonObject in = route.startsWith("POST ")
                    ? gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class) : null;
            if (in == null) in = new JsonObject();
            Reply reply = switch (route) {
                case "POST /sendverifycode" -> sendVerifyCode(in);
                case "POST /need2fa/verification" -> login(in);
                case "POST /refreshtoken" -> refreshToken(in);
                case "GET /user/info" -> userInfo(ex.getRequestHeaders().getFirst("accessToken"));
                case "GET /settings" -> settings();
                case "POST /checkfrontendpackage" -> checkFrontendPackage(in);
                case "POST /logout" -> logout(ex.getRequestHeaders().getFirst("accessToken"));
                case "GET /ai/token/get", "GET /ai/funars/token/get" -> asrToken();
                default -> null;
            };
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("status", reply.status());
            envelope.put("message", reply.message());
            envelope.put("data", reply.data());
            byte[] bytes = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
        } finally {
            ex.close();
        }
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : "";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Reply sendVerifyCode(JsonObject in) {
        String account = text(in, "account");
        if (account.isEmpty()) return new Reply(WRONG_CODE, "account is empty", null);
        String code = String.format("%06d", random.nextInt(1_000_000));
        String session = hex(16);
        sessions.put(session, new Session(account, code, System.currentTimeMillis() + CODE_TTL));
        lastCodes.put(account, code);
        System.out.println("ApiServer: verification code " + code + " for " + account);
        return new Reply(OK, "success", Map.of("verify_session_id", session));
    }

    private Reply login(JsonObject in) {
        String account = text(in, "account");
        Session s = sessions.get(text(in, "verifySessionId"));
        if (s == null || !s.account().equals(account) || !s.code().equals(text(in, "verifyCode"))
                || s.expiresAt() < System.currentTimeMillis()) {
            return new Reply(WRONG_CODE, "verification code is wrong or expired", null);
        }
        sessions.remove(text(in, "verifySessionId"));
        String name = account.contains("@") ? account.substring(0, account.indexOf('@'))
                : "user" + account.substring(Math.max(0, account.length() - 4));
        User user = users.computeIfAbsent(account, a -> new User(hex(8), name, ""));
        String refreshtoken = hex(16);
        refreshTokens.put(refreshtoken, user.usercode());
        return new Reply(OK, "success", userData(user, issueToken(user.usercode(), refreshtoken), refreshtoken));
    }

    private String issueToken(String usercode, String refreshtoken) {
        String token = hex(16);
        accessTokens.put(token, new Token(usercode, refreshtoken, System.currentTimeMillis() + tokenTtl));
        return token;
    }

    private static Map<String, Object> userData(User user, String accesstoken, String refreshtoken) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("usercode", user.usercode());
        data.put("accesstoken", accesstoken);
        data.put("refreshtoken", refreshtoken);
        data.put("nickname", user.nickname());
        data.put("avatar", user.avatar());
        return data;
    }

    private Reply refreshToken(JsonObject in) {
        String usercode = text(in, "usercode"), refreshtoken = text(in, "refreshtoken");
        if (!usercode.equals(refreshTokens.get(refreshtoken))) return new Reply(UNKNOWN_USER, "unknown user", null);
        return new Reply(OK, "success", Map.of("usercode", usercode, "accesstoken", issueToken(usercode, refreshtoken)));
    }

    /** The session an access token belongs to, or the failure reply for it. */
    private Object session(String accessToken) {
        Token t = accessToken == null ? null : accessTokens.get(accessToken);
        if (t == null || !refreshTokens.containsKey(t.refreshtoken())) return new Reply(UNKNOWN_USER, "unknown user", null);
        if (t.expiresAt() < System.currentTimeMillis()) return new Reply(TOKEN_EXPIRED, "access token expired", null);
        return t;
    }

    private Reply userInfo(String accessToken) {
        Object s = session(accessToken);
        if (s instanceof Reply r) return r;
        Token t = (Token) s;
        User user = users.values().stream().filter(u -> u.usercode().equals(t.usercode())).findFirst().orElse(null);
        if (user == null) return new Reply(UNKNOWN_USER, "unknown user", null);
        return new Reply(OK, "success", userData(user, accessToken, t.refreshtoken()));
    }

    private synchronized Reply settings() {
        return new Reply(OK, "success", new LinkedHashMap<>(settings));
    }

    private Reply checkFrontendPackage(JsonObject in) {
        boolean newer = frontendPackage != null && compareVersions(packageVersion, text(in, "offlineVersion")) > 0;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bisName", text(in, "bisName"));
        data.put("url", newer ? url() + "/frontend/" + frontendPackage.getName() : "");
        data.put("result", newer ? 1 : 0);
        data.put("refreshMode", 0);
        data.put("version", newer ? packageVersion : text(in, "offlineVersion"));
        return new Reply(OK, "success", data);
    }

    /** Dotted versions compared part by part as numbers ("1.10" > "1.9"); an empty version is oldest. */
    static int compareVersions(String a, String b) {
        String[] x = a.isEmpty() ? new String[0] : a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i].replaceAll("\\D", "0")) : -1;
            long q = i < y.length ? Long.parseLong(y[i].replaceAll("\\D", "0")) : -1;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private Reply logout(String accessToken) {
        Object s = session(accessToken);
        if (s instanceof Reply r) return r;
        refreshTokens.remove(((Token) s).refreshtoken());
        accessTokens.remove(accessToken);
        return new Reply(OK, "success", Map.of());
    }

    /** A speech engine token (AliAuth), living as long as an access token; expireTime in epoch seconds. */
    private Reply asrToken() {
        return new Reply(OK, "success", Map.of("token", hex(16), "expireTime", (System.currentTimeMillis() + tokenTtl) / 1000));
    }

    public static void main(String[] args) throws IOException {
        int port = 8081;
        long ttl = 7200;
        File pkg = null;
        String version = "1.0.0";
        Map<String, String> set = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--token-ttl" -> ttl = Long.parseLong(args[i + 1]);
                case "--package" -> pkg = new File(args[i + 1]);
                case "--package-version" -> version = args[i + 1];
                case "--setting" -> set.put(args[i + 1].split("=", 2)[0], args[i + 1].split("=", 2)[1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ApiServer server = new ApiServer(port, ttl * 1000, pkg, version);
        set.forEach((k, v) -> server.setting(k, k.equals("secureSize") ? (Object) Integer.parseInt(v) : v));
        server.start();
    }
}
