/*
 * Starts the processes the tests talk to: the program itself through program, one virtual card per
 * reader slot through insertCard and removeCard, and the phone bridge through startBridge. Each is
 * launched with the java of the running JDK. All paths are relative, so the tests run from the
 * project root after the classes are compiled into target/classes.
 */
package com.garnovio.windows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/** Runs the program in a JVM of its own and starts the stand-ins under stubs/. */
final class StandIns {
    /**
     * The JDK running the tests also runs the program and the stub sources.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private StandIns() {
    }

    record Run(int code, String out, String err) {
    }

    /** Runs the built program as a user does, with the given switches. */
    static Run program(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", "target/classes",
                "com.garnovio.windows.GarnoVioWindows"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        // Reading standard output to its end returns only when the program closes it. The
        // 60-second wait then bounds the exit itself.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the program did not end: " + command);
        }
        return new Run(process.exitValue(), out, err);
    }

    static String reader(int slot) {
        // A single-digit slot gives "Virtual PCD 00 00" or "Virtual PCD 00 01", the names of the
        // two virtual readers.
        return "Virtual PCD 00 0" + slot;
    }

    /** Puts the card that cardFile describes into the virtual reader of that slot (0 or 1). */
    static Process insertCard(String cardFile, int slot) throws Exception {
        // The source launcher runs stubs/VirtualCard.java with the card file and port 35963 plus
        // the slot: 35963 for slot 0 and 35964 for slot 1. Its output is discarded, and its errors
        // appear in the test output.
        Process card = new ProcessBuilder(JAVA, "stubs/VirtualCard.java", cardFile, String.valueOf(35963 + slot))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // insertCard returns only once PC/SC reports the card in that reader, within 30 seconds.
        // Otherwise the card process is stopped and the test fails.
        if (!terminal(slot).waitForCardPresent(30_000)) {
            card.destroy();
            throw new IllegalStateException("the virtual card did not reach " + reader(slot));
        }
        return card;
    }

    /** Takes the card away by stopping its process. */
    static void removeCard(Process card, int slot) throws Exception {
        card.destroy();
        card.waitFor(10, TimeUnit.SECONDS);
        // Waiting for the reader to report the card gone keeps the next test from seeing the old
        // card. The results of both waits are not checked.
        terminal(slot).waitForCardAbsent(10_000);
    }

    private static CardTerminal terminal(int slot) throws Exception {
        return TerminalFactory.getDefault().terminals().getTerminal(reader(slot));
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a port. The socket is closed on return, so the caller can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the phone bridge stand-in and returns once it listens. */
    static Process startBridge(int port, String code, Path tapFile) throws Exception {
        Process bridge = new ProcessBuilder(JAVA, "stubs/PhoneBridge.java", String.valueOf(port), code, tapFile.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // This blocks until the bridge prints its first line, or gives null if the bridge exits
        // first. Only a line starting with "phone bridge on" counts as listening.
        String line = new BufferedReader(new InputStreamReader(bridge.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("phone bridge on")) {
            bridge.destroy();
            throw new IllegalStateException("the phone bridge did not start: " + line);
        }
        return bridge;
    }
}
