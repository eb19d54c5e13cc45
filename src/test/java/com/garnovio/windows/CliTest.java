package com.garnovio.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The command-line jobs, run as a user runs them: a JVM of their own on the built classes. */
class CliTest {
    @Test
    void helpPrintsUsage() throws Exception {
        StandIns.Run run = StandIns.program("--help");
        assertEquals(0, run.code());
        assertTrue(run.out().contains("用法："), run.out());
        assertTrue(run.out().contains("--read [读卡器名或序号] [--verbose]"), run.out());
    }

    @Test
    void versionNamesTheReadOnlyEdition() throws Exception {
        StandIns.Run run = StandIns.program("--version");
        assertEquals(0, run.code());
        assertEquals("卡阅 1.1.0-preview2（只读）", run.out().trim());
    }

    @Test
    void selftestPasses() throws Exception {
        StandIns.Run run = StandIns.program("--selftest");
        assertEquals(0, run.code(), run.out());
        assertTrue(run.out().startsWith("SELFTEST OK"), run.out());
    }
}
