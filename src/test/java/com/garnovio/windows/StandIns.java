package com.garnovio.windows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the program in a JVM of its own. */
final class StandIns {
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
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the program did not end: " + command);
        }
        return new Run(process.exitValue(), out, err);
    }
}
