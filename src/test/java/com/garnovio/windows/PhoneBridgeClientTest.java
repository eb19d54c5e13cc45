/*
 * Runs PhoneBridgeClient.scan against an HttpServer on a loopback port chosen by the system,
 * started once for the whole class. Each test sets the status and body the handler sends next. The
 * handler records the path and query of every request together with its X-GarnoVio-Token header.
 * This lets tests check both what was sent and how each answer becomes a Result or a message.
 */
package com.garnovio.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PhoneBridgeClient.scan against a small HTTP server that answers what each test sets. */
class PhoneBridgeClientTest {
    private static HttpServer server;
    /**
     * The test thread writes these two fields and the server's handler thread reads them, hence
     * volatile.
     */
    private static volatile int status;
    private static volatile String body;
    /**
     * The handler appends from server threads while tests read, so the list must tolerate both at
     * once.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-GarnoVio-Token"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer treats -1 as "no body" and 0 as a chunked body of any length, so an empty
            // body is sent as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static int port() {
        return server.getAddress().getPort();
    }

    private static String reasonFor(int code, String json) throws IOException {
        status = code;
        body = json;
        // Every call uses pairing code ABCD2345 and a 5-second wait, and returns only the reason
        // text.
        return PhoneBridgeClient.scan("127.0.0.1", port(), "ABCD2345", 5).reason();
    }

    @Test
    void badInputIsRefusedBeforeAnyRequest() {
        // The request count is compared before and after, so each refusal must happen before any
        // connection is made.
        int before = requests.size();
        assertEquals("请填写手机地址，例如 192.168.43.1", assertThrows(IllegalArgumentException.class,
                () -> PhoneBridgeClient.scan(" http:// ", port(), "ABCD2345", 30)).getMessage());
        assertEquals("端口应在 1–65535 之间", assertThrows(IllegalArgumentException.class,
                () -> PhoneBridgeClient.scan("127.0.0.1", 65_536, "ABCD2345", 30)).getMessage());
        assertEquals("配对码应为手机页面显示的 8 位字符", assertThrows(IllegalArgumentException.class,
                () -> PhoneBridgeClient.scan("127.0.0.1", port(), "ABCD2340", 30)).getMessage());
        assertEquals(before, requests.size());
    }

    @Test
    void theRequestCarriesTheCleanedCodeAndAClampedWait() throws IOException {
        status = 200;
        body = "{\"ok\":true,\"title\":\"交通卡\",\"text\":\"余额 1.00\",\"scannedAt\":1}";
        // The host text carries a scheme, port 1 and a path, yet the request still reaches the
        // port argument. The code is trimmed and upper-cased into the header, and the 90-second
        // wait goes out as 55.
        PhoneBridgeClient.Result result = PhoneBridgeClient.scan("http://127.0.0.1:1/bridge", port(), " abcd2345 ", 90);
        assertEquals("/scan?timeout=55 ABCD2345", requests.get(requests.size() - 1));
        assertTrue(result.ok());
        assertEquals("交通卡", result.title());
        assertEquals("余额 1.00", result.text());
    }

    @Test
    void statusesAndReasonsBecomeMessages() throws IOException {
        // 403, 409 and 503 each have their own message, while another failing status such as 500
        // is named by its code. A 200 answer with ok false is mapped through its reason field.
        assertEquals("手机只接受同一局域网内的请求", reasonFor(403, ""));
        assertEquals("手机正在处理另一个读卡请求，请稍后重试", reasonFor(409, "{\"ok\":false}"));
        assertEquals("手机桥接已停止，请回到手机页面重新开启", reasonFor(503, ""));
        assertEquals("手机返回 HTTP 500", reasonFor(500, ""));
        assertEquals("等待超时：手机没有读到卡片，请确认卡片已贴好", reasonFor(200, "{\"ok\":false,\"reason\":\"timeout\"}"));
        assertEquals("手机读卡失败，请重新贴卡", reasonFor(200, "{\"ok\":false,\"reason\":\"read-failed\"}"));
    }

    @Test
    void parseObjectUnescapesStringsAndALaterKeyWins() {
        Map<String, String> fields = PhoneBridgeClient.parseObject(
                "{ \"text\":\"a\\\"b\\\\c\\/d\\u4e2d\\n\", \"ok\":false, \"ok\" : true }");
        assertEquals("a\"b\\c/d中\n", fields.get("text"));
        assertEquals("true", fields.get("ok"));
    }
}
