package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's API server, which can't be had: a small HTTP server on this machine that
 * answers the requests the app sends, from its own data file (data.json beside it).
 * <ul>
 * <li>GET ?get_search_channels=Q and ?get_search_videos=Q: the channels or videos whose title holds
 * Q, all of them for an empty Q.</li>
 * <li>POST data=payload: the token list, when the payload decrypts to "time&amp;token" with the
 * token the shared generator gives for that time, and the time is recent.</li>
 * <li>POST to a token_link (?stream_token=t_id), with the same check: a fresh stream token, with
 * filler characters at distances 10, 22, 34, 46 and 58 from its end.</li>
 * <li>POST channel_report=id and report_text=text: the report is kept; GET ?get_reports reads them
 * back.</li>
 * </ul>
 * Secrets it shares with the app: the payload cipher's key and IV and the generator's salt.
 */
public class ApiServer {

    private static final byte[] KEY = "lorroviaLiveKey1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "lorroviaLiveIv01".getBytes(StandardCharsets.UTF_8);
    private static final String TOKEN_SALT = "lorrovia-live-tv";
    private static final long MAX_AGE_SECONDS = 300;
    private static final int[] FILLER_DISTANCES = {10, 22, 34, 46, 58};
    private static final String HEX = "0123456789abcdef";
    private static final String FILLERS = "ghijklmnopqrstuvwxyz";

    private final HttpServer server;
    private final String apiUrl;
    private final JSONObject data;
    private final JSONArray reports = new JSONArray();
    private final SecureRandom random = new SecureRandom();

    private ApiServer(String apiUrl, String dataFile) throws IOException, JSONException {
        URI uri = URI.create(apiUrl);
        this.apiUrl = apiUrl;
        String origin = uri.getScheme() + "://" + uri.getAuthority();
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)
                .replace("${server}", origin));
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves apiUrl (host, port and any path) from the data file until stop is called. */
    public static ApiServer start(String apiUrl, String dataFile) throws IOException, JSONException {
        return new ApiServer(apiUrl, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            if (params.containsKey("get_search_channels")) {
                answer = search("channels", "channel_title", params.get("get_search_channels"));
            } else if (params.containsKey("get_search_videos")) {
                answer = search("videos", "video_title", params.get("get_search_videos"));
            } else if (params.containsKey("channel_report")) {
                synchronized (reports) {
                    reports.put(new JSONObject().put("channel_id", params.get("channel_report"))
                            .put("report_text", params.get("report_text")));
                }
                answer = new JSONObject().put("LIVETV", new JSONObject().put("success", "1")).toString();
            } else if (params.containsKey("get_reports")) {
                synchronized (reports) {
                    answer = new JSONObject().put("LIVETV", reports).toString();
                }
            } else if (params.containsKey("stream_token")) {
                if (validPayload(params.get("data")) && tokenIds().contains(params.get("stream_token"))) {
                    answer = freshStreamToken();
                } else {
                    status = 403;
                    answer = "";
                }
            } else if (params.containsKey("data")) {
                JSONObject liveTv = new JSONObject();
                if (validPayload(params.get("data"))) {
                    JSONArray tokenList = new JSONArray();
                    for (String tokenId : tokenIds()) {
                        tokenList.put(new JSONObject().put("t_id", tokenId)
                                .put("token_link", apiUrl + "?stream_token=" + tokenId));
                    }
                    liveTv.put("token_list", tokenList);
                } else {
                    liveTv.put("msg", "invalid request");
                }
                answer = new JSONObject().put("LIVETV", liveTv).toString();
            } else {
                status = 404;
                answer = "";
            }
        } catch (JSONException e) {
            status = 500;
            answer = String.valueOf(e.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String search(String table, String titleKey, String words) throws JSONException {
        JSONArray all = data.getJSONArray(table);
        JSONArray found = new JSONArray();
        String wanted = words == null ? "" : words.toLowerCase(Locale.ROOT);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.getString(titleKey).toLowerCase(Locale.ROOT).contains(wanted)) {
                found.put(item);
            }
        }
        return new JSONObject().put("LIVETV", found).toString();
    }

    private List<String> tokenIds() throws JSONException {
        JSONArray tokens = data.getJSONArray("tokens");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tokens.length(); i++) {
            ids.add(tokens.getString(i));
        }
        return ids;
    }

    /** The payload is hex of the AES/CBC cipher of "time&token"; the token must match, the time be recent. */
    private boolean validPayload(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            return false;
        }
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            String[] parts = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8).split("&", 2);
            if (parts.length != 2) {
                return false;
            }
            long age = System.currentTimeMillis() / 1000L - Long.parseLong(parts[0]);
            return Math.abs(age) <= MAX_AGE_SECONDS && expectedToken(parts[0]).equals(parts[1]);
        } catch (Exception e) {
            return false;
        }
    }

    private static String expectedToken(String time) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((time + TOKEN_SALT).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
        }
        return hex.toString();
    }

    /**
     * "?token=" and 48 random hex digits, with a filler letter put in at each filler distance from
     * the end, so that the app, stripping them, gets the token back.
     */
    private String freshStreamToken() {
        StringBuilder token = new StringBuilder("?token=");
        for (int i = 0; i < 48; i++) {
            token.append(HEX.charAt(random.nextInt(HEX.length())));
        }
        StringBuilder reversed = new StringBuilder(token).reverse();
        for (int distance : FILLER_DISTANCES) {
            reversed.insert(distance, FILLERS.charAt(random.nextInt(FILLERS.length())));
        }
        return reversed.reverse().toString();
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
