/*
 * Runs the program's command-line switches in a separate JVM through StandIns.program and checks
 * the exit code and the printed text. The help, version and selftest tests need no card. The list
 * and read tests first put the card described by stubs/card.txt into the virtual reader of slot 0
 * and take it away in a finally block, so the last test finds both readers empty. Every test that
 * reads or lists still needs the two virtual PC/SC readers named "Virtual PCD 00 00" and "Virtual
 * PCD 00 01" to exist.
 */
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
        // The full output is passed as the assertion message, so a failing check prints everything
        // the program wrote.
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

    @Test
    void listTerminalsShowsWhichReaderHoldsTheCard() throws Exception {
        Process card = StandIns.insertCard("stubs/card.txt", 0);
        try {
            StandIns.Run run = StandIns.program("--list-terminals");
            assertEquals(0, run.code(), run.err());
            // Slot 0 holds the card and slot 1 stays empty, so one listing must show both states
            // side by side.
            assertTrue(run.out().contains("[0] Virtual PCD 00 00  ·  卡片在位"), run.out());
            assertTrue(run.out().contains("[1] Virtual PCD 00 01  ·  无卡"), run.out());
        } finally {
            StandIns.removeCard(card, 0);
        }
    }

    @Test
    void readSummarisesBothApplicationsWithTheApduLog() throws Exception {
        Process card = StandIns.insertCard("stubs/card.txt", 0);
        try {
            StandIns.Run run = StandIns.program("--read", "0", "--verbose");
            assertEquals(0, run.code(), run.err());
            String out = run.out();
            assertTrue(out.contains("应用：2 个"), out);
            assertTrue(out.contains("卡号：621700 **** 1234\n有效期：2031-12-31\n应用生效：2021-01-31\n"
                    + "持卡人：ZHANG/SAN\n发卡国家：中国\n应用货币：CNY\n电子现金余额：123.45 CNY\n"
                    + "AIP：7C00\nAFL：0801010010010200\n读取记录：3 条"), out);
            assertTrue(out.contains("卡号：476173 **** 0119\n有效期：2029-12-31\n应用货币：CNY\n"
                    + "AIP：0080\nAFL：08010100\n读取记录：1 条"), out);
            // The verbose log line for 00B2021400 is tagged as SFI 2 record 2, the same encoding
            // TlvTest checks for Tlv.readRecord(2, 2).
            assertTrue(out.contains("  > 00B2021400\n  < 700E9F510201569F79060000000123459000  SW=9000  [读记录 SFI 2 #2]"), out);
        } finally {
            StandIns.removeCard(card, 0);
        }
    }

    @Test
    void readFailsWithCode2ForABadIndexOrAnEmptyReader() throws Exception {
        // No card is inserted here. Index 2 lies past the two readers 0 and 1, and reader 1 exists
        // but is empty. Both cases end with exit code 2 and a message on standard error.
        StandIns.Run outOfRange = StandIns.program("--read", "2");
        assertEquals(2, outOfRange.code());
        assertTrue(outOfRange.err().contains("读卡器序号超出范围：2"), outOfRange.err());
        StandIns.Run empty = StandIns.program("--read", "1");
        assertEquals(2, empty.code());
        assertTrue(empty.err().contains("读卡器上没有卡片"), empty.err());
    }
}
