/*
 * Asks a phone on the local network to read a card and return the result over plain HTTP. scan
 * validates and normalizes the host, port and pairing code, makes one long-waiting GET to /scan,
 * and maps the HTTP status and the reply's reason field to user messages in a Result. The reply is
 * read by a small flat JSON reader, parseObject, which walks the text with a shared one-element
 * index array through readString and skipSpace.
 */
package com.garnovio.windows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PhoneBridgeClient {
    /**
     * On failure, title and text are empty and reason holds the message; on success, reason is
     * empty.
     */
    public static final class Result {
        private final boolean ok;
        private final String title;
        private final String text;
        private final String reason;

        private Result(boolean ok, String title, String text, String reason) {
            this.ok = ok;
            this.title = title;
            this.text = text;
            this.reason = reason;
        }

        public boolean ok() { return ok; }
        public String title() { return title; }
        public String text() { return text; }
        public String reason() { return reason; }
    }

    private PhoneBridgeClient() {
    }

    /**
     * Bad input throws IllegalArgumentException before any connection is made, while network
     * failures surface as IOException. The wait is clamped to 5–55 s, so 90 becomes 55, and the
     * read timeout adds 12 s to it, giving 67 s for a 55 s wait.
     */
    public static Result scan(String host, int port, String code, int timeoutSeconds) throws IOException {
        String normalizedHost = normalizeHost(host);
        if (normalizedHost.isBlank()) {
            throw new IllegalArgumentException("请填写手机地址，例如 192.168.43.1");
        }
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("端口应在 1–65535 之间");
        }
        // Trimmed and uppercased first, so "abcd2345" passes; the pattern excludes the digits 0
        // and 1.
        String normalizedCode = code == null ? "" : code.trim().toUpperCase();
        if (!normalizedCode.matches("[A-Z2-9]{8}")) {
            throw new IllegalArgumentException("配对码应为手机页面显示的 8 位字符");
        }
        int waitSeconds = Math.max(5, Math.min(55, timeoutSeconds));
        URL url = new URL("http://" + normalizedHost + ":" + port + "/scan?timeout=" + waitSeconds);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout((waitSeconds + 12) * 1_000);
        connection.setRequestProperty("X-GarnoVio-Token", normalizedCode);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "GarnoVioWindows/" + PcscService.VERSION);
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            // For statuses of 400 and above the body comes from the error stream, which may be
            // null, in which case readBody returns an empty string.
            String body = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // Known statuses map to fixed messages without looking at the body.
            if (status == 401) {
                return new Result(false, "", "", "配对码不正确，请对照手机页面重新输入");
            }
            if (status == 403) {
                return new Result(false, "", "", "手机只接受同一局域网内的请求");
            }
            if (status == 409) {
                return new Result(false, "", "", "手机正在处理另一个读卡请求，请稍后重试");
            }
            if (status == 503) {
                return new Result(false, "", "", "手机桥接已停止，请回到手机页面重新开启");
            }
            if (status != 200) {
                return new Result(false, "", "", "手机返回 HTTP " + status);
            }
            Map<String, String> fields = parseObject(body);
            // Succeeds only when the ok value's text is exactly true, whether it was sent as a
            // JSON boolean or as a string.
            if (!"true".equals(fields.get("ok"))) {
                String reason = fields.getOrDefault("reason", "");
                String message = switch (reason) {
                    case "timeout" -> "等待超时：手机没有读到卡片，请确认卡片已贴好";
                    case "busy" -> "手机正在处理另一个读卡请求";
                    case "read-failed" -> "手机读卡失败，请重新贴卡";
                    case "stopped" -> "手机桥接已停止";
                    default -> "手机返回：" + (reason.isBlank() ? "未知结果" : reason);
                };
                return new Result(false, "", "", message);
            }
            return new Result(true,
                    fields.getOrDefault("title", "未命名卡片"),
                    fields.getOrDefault("text", ""),
                    "");
        } finally {
            connection.disconnect();
        }
    }

    public static String normalizeHost(String value) {
        if (value == null) {
            return "";
        }
        String host = value.trim();
        if (host.startsWith("http://")) {
            host = host.substring(7);
        }
        if (host.startsWith("https://")) {
            host = host.substring(8);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        int colon = host.indexOf(':');
        if (colon > 0 && host.indexOf(']') < 0) {
            host = host.substring(0, colon);
        }
        return host.trim();
    }

    /**
     * A blank, non-numeric or out-of-range value, including "0", returns fallback.
     */
    public static int parsePort(String value, int fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            int port = Integer.parseInt(value.trim());
            return port > 0 && port <= 65_535 ? port : fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Reads until the end of the stream, stops once more than 2,000,000 bytes are buffered,
     * decodes the bytes as UTF-8, and closes the stream in every case.
     */
    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8_192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                if (output.size() > 2_000_000) {
                    break;
                }
            }
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads one flat object into a string map that keeps key order. String values are unescaped,
     * and other values are kept as raw trimmed text up to the next comma or closing brace, so
     * nested objects or arrays are not parsed. A later duplicate key overwrites an earlier one,
     * and input that does not start with '{' gives an empty map.
     */
    static Map<String, String> parseObject(String json) {
        Map<String, String> values = new LinkedHashMap<>();
        // One-element array used as a cursor that readString and skipSpace advance in place.
        int[] index = {0};
        skipSpace(json, index);
        if (index[0] >= json.length() || json.charAt(index[0]) != '{') {
            return values;
        }
        index[0]++;
        while (index[0] < json.length()) {
            skipSpace(json, index);
            if (index[0] >= json.length()) {
                break;
            }
            if (json.charAt(index[0]) == '}') {
                index[0]++;
                break;
            }
            // Commas are skipped on their own, so leading, doubled or trailing commas are
            // tolerated.
            if (json.charAt(index[0]) == ',') {
                index[0]++;
                continue;
            }
            String key = readString(json, index);
            skipSpace(json, index);
            // An unquoted key reads as "" and a missing colon ends parsing, keeping the pairs read
            // so far.
            if (index[0] >= json.length() || json.charAt(index[0]) != ':') {
                break;
            }
            index[0]++;
            skipSpace(json, index);
            String value;
            if (index[0] < json.length() && json.charAt(index[0]) == '"') {
                value = readString(json, index);
            } else {
                int start = index[0];
                while (index[0] < json.length()) {
                    char current = json.charAt(index[0]);
                    if (current == ',' || current == '}') {
                        break;
                    }
                    index[0]++;
                }
                value = json.substring(start, index[0]).trim();
            }
            values.put(key, value);
        }
        return values;
    }

    /**
     * Expects the cursor on an opening quote and otherwise returns "" without moving it; an
     * unterminated string returns what was read so far.
     */
    private static String readString(String json, int[] index) {
        if (index[0] >= json.length() || json.charAt(index[0]) != '"') {
            return "";
        }
        index[0]++;
        StringBuilder output = new StringBuilder();
        while (index[0] < json.length()) {
            char character = json.charAt(index[0]++);
            if (character == '"') {
                break;
            }
            if (character != '\\') {
                output.append(character);
                continue;
            }
            if (index[0] >= json.length()) {
                break;
            }
            char escaped = json.charAt(index[0]++);
            switch (escaped) {
                case '"', '\\', '/' -> output.append(escaped);
                case 'b' -> output.append('\b');
                case 'f' -> output.append('\f');
                case 'n' -> output.append('\n');
                case 'r' -> output.append('\r');
                case 't' -> output.append('\t');
                case 'u' -> {
                    if (index[0] + 4 <= json.length()) {
                        try {
                            output.append((char) Integer.parseInt(json.substring(index[0], index[0] + 4), 16));
                        } catch (NumberFormatException ignored) {
                            // Keep malformed escapes harmless.
                        }
                        // The four characters are consumed even when they are not valid hex.
                        index[0] += 4;
                    }
                }
                // An unknown escape keeps the escaped character itself.
                default -> output.append(escaped);
            }
        }
        return output.toString();
    }

    private static void skipSpace(String json, int[] index) {
        while (index[0] < json.length() && Character.isWhitespace(json.charAt(index[0]))) {
            index[0]++;
        }
    }
}
