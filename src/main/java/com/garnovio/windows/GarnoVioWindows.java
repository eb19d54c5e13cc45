/*
 * Runs a read-only EMV card reader either as a command-line tool or as a Swing desktop window.
 * main points standard output and error at UTF-8 streams, then asks runCli to handle the
 * arguments: a recognised switch yields an exit code and the JVM exits, while -1 falls through to
 * startGui. Both paths use PcscService to list readers, open a Session and read a card, and
 * EmvCard.displayLines to turn each summary into text. In the window, ReaderWindow holds the open
 * Session and the last ReadResult as shared state. Enumerating, connecting, reading and manual
 * APDUs run in SwingWorkers, and a timer drops the connection when the card is removed. PillButton
 * paints the rounded buttons used throughout, and a dev-edition dialog receives result text from a
 * phone bridge.
 */
package com.garnovio.windows;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.smartcardio.CardException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Windows desktop EMV card reader client.
 *
 * The program is intentionally read-only: it opens a card through PC/SC,
 * selects payment applications, sends only read commands,
 * and shows public EMV fields such as PAN, expiry, and card-only balance.
 */
public final class GarnoVioWindows {

    /** Displayed product name. */
    private static final String TITLE = "\u5361\u9605";
    /** Edition label. */
    private static final String EDITION = PcscService.DEV ? "\u5f00\u53d1\u7248" : "\u9884\u89c8\u7248";
    /** Native title bar of the desktop window. */
    private static final String WINDOW_TITLE = "\u5361\u9605 Windows \u00b7 \u53ea\u8bfb\u8bfb\u5361\u5668" +
            (PcscService.DEV ? "\uff08\u5f00\u53d1\u7248\uff09" : "");

    // --- palette ------------------------------------------------------------
    /** App background. */
    private static final Color BG = new Color(243, 245, 242);
    /** Card surface. */
    private static final Color CARD = Color.WHITE;
    /** 1px hairline border. */
    private static final Color LINE = new Color(220, 227, 222);
    /** Primary text. */
    private static final Color TEXT = new Color(22, 33, 30);
    /** Secondary text. */
    private static final Color MUTED = new Color(93, 107, 102);
    /** Brand green. */
    private static final Color ACCENT = new Color(11, 107, 93);
    /** Deep brand green. */
    private static final Color ACCENT_DEEP = new Color(6, 72, 63);
    /** Brand wash. */
    private static final Color ACCENT_SOFT = new Color(217, 239, 233);
    /** Warm accent. */
    private static final Color AMBER = new Color(180, 83, 9);
    /** Warm wash. */
    private static final Color AMBER_SOFT = new Color(253, 240, 220);
    /** Inset surface. */
    private static final Color INSET = new Color(244, 247, 244);
    /** Read-only safety label and success color. */
    private static final Color OK = new Color(11, 107, 93);

    // --- fonts --------------------------------------------------------------
    /** Default UI font. */
    private static final Font UI = new Font("Microsoft YaHei UI", Font.PLAIN, 13);
    /** Bold UI font. */
    private static final Font UI_BOLD = new Font("Microsoft YaHei UI", Font.BOLD, 13);
    /** Monospace font used for APDU text. */
    private static final Font MONO = new Font("Consolas", Font.PLAIN, 12);

    /** Program entry point. CLI switches are handled before Swing starts. */
    public static void main(String[] args) {
        // Console streams default to the Windows code page; UTF-8 keeps Chinese output correct.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        // As with standard output, autoflush is on, so each println is flushed at once and error
        // lines written just before System.exit are not left sitting in a buffer.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        // runCli returns zero or more for a handled switch and -1 when no switch matched; for
        // example `--version` yields 0 and exits here, while an empty argument list yields -1 and
        // opens the window.
        int code = runCli(args);
        if (code >= 0) {
            // System.exit ends the JVM, so startGui below is reached only when runCli returned the
            // -1 sentinel.
            System.exit(code);
        }
        // Start Swing on the EDT instead of blocking the caller thread.
        startGui();
    }

    /** Returns an exit code for command-line mode, or -1 for GUI mode. */
    private static int runCli(String[] args) {
        // Switches are tested in a fixed priority order: help, version, selftest, list-terminals,
        // then read. When several are given only the first match runs, so `--read --help` prints
        // help and never touches a reader.
        if (has(args, "--help") || has(args, "-h")) {
            printHelp();
            return 0;
        }
        if (has(args, "--version")) {
            System.out.println(TITLE + " " + PcscService.VERSION + "\uff08\u53ea\u8bfb\uff09");
            return 0;
        }
        if (has(args, "--selftest")) {
            return runSelfTest();
        }
        if (has(args, "--list-terminals")) {
            return listTerminalsCli();
        }
        // argumentOf takes the token after --read only when it does not begin with "--". For
        // example `--read 1 --verbose` passes "1", while `--read --verbose` passes null through
        // resolveTerminal to PcscService.connect.
        if (has(args, "--read")) {
            return readCli(argumentOf(args, "--read"), has(args, "--verbose"));
        }
        // -1 is the sentinel main uses to start the GUI instead of exiting.
        return -1;
    }

    /** Prints command-line help. */
    private static void printHelp() {
        // Writes to standard output only; runCli returns 0 right after it.
        System.out.println(TITLE + " " + PcscService.VERSION);
        System.out.println();
        System.out.println("\u7528\u6cd5\uff1a");
        System.out.println("  GarnoVioWindows                 \u6253\u5f00\u56fe\u5f62\u754c\u9762");
        System.out.println("  GarnoVioWindows --list-terminals \u5217\u51fa PC/SC \u8bfb\u5361\u5668");
        System.out.println("  GarnoVioWindows --read [\u8bfb\u5361\u5668\u540d\u6216\u5e8f\u53f7] [--verbose]");
        System.out.println("  GarnoVioWindows --selftest      \u89e3\u6790\u4e0e\u53ea\u8bfb\u9650\u5236\u81ea\u68c0\uff0c\u4e0d\u8bbf\u95ee\u786c\u4ef6");
        System.out.println("  GarnoVioWindows --version");
        System.out.println();
        System.out.println("\u8bf4\u660e\uff1a\u4ec5\u8bfb\u53d6\u82af\u7247\u516c\u5f00\u4fe1\u606f\uff1b\u4e0d\u5199\u5361\u3002\u9884\u89c8\u7248\u4e0d\u8054\u7f51\uff1b\u5f00\u53d1\u7248\u53ef\u624b\u52a8\u5f00\u542f\u5c40\u57df\u7f51\u624b\u673a\u8bfb\u5361\u6865\u63a5\u3002");
    }

    /** Enumerates PC/SC readers from the command line. */
    private static int listTerminalsCli() {
        try {
            // Exit code 0 is returned after listing even when no reader exists, because an empty
            // list is reported as a message and not as a failure; only a thrown exception gives 2.
            List<PcscService.TerminalInfo> terminals = PcscService.terminals();
            System.out.println("PC/SC \u8bfb\u5361\u5668\uff1a" + terminals.size() + " \u53f0");
            // The printed index i is the number resolveTerminal accepts for `--read`, since both
            // come from the list order of PcscService.terminals(), provided the set of readers is
            // unchanged between runs.
            for (int i = 0; i < terminals.size(); i++) {
                PcscService.TerminalInfo t = terminals.get(i);
                System.out.println("[" + i + "] " + t.name() + (t.cardPresent() ? "  \u00b7  \u5361\u7247\u5728\u4f4d" : "  \u00b7  \u65e0\u5361"));
            }
            if (terminals.isEmpty()) {
                System.out.println("\u672a\u53d1\u73b0\u8bfb\u5361\u5668\u3002\u8bf7\u63a5\u597d USB \u8bfb\u5361\u5668\u5e76\u786e\u8ba4\u9a71\u52a8\u5df2\u5b89\u88c5\u3002");
            }
            return 0;
        } catch (CardException | RuntimeException e) {
            System.err.println("\u679a\u4e3e\u8bfb\u5361\u5668\u5931\u8d25\uff1a" + friendly(e));
            return 2;
        }
    }

    /** Reads the card from the command line through either a reader name or index. */
    private static int readCli(String terminalSpec, boolean verbose) {
        try {
            String name = resolveTerminal(terminalSpec);
            // try-with-resources closes the Session on every way out of this block, including the
            // return of 0 or 3 below and any exception from readCard.
            try (PcscService.Session session = PcscService.connect(name)) {
                System.out.println("\u8bfb\u5361\u5668\uff1a" + session.terminalName());
                System.out.println("ATR\uff1a" + session.atr());
                System.out.println("\u534f\u8bae\uff1a" + session.protocol());
                // readCard performs the whole card read; everything after it only prints its
                // applications, summaries, warnings and, with --verbose, the recorded exchanges.
                PcscService.ReadResult result = session.readCard();
                System.out.println("\u5e94\u7528\uff1a" + result.applications().size() + " \u4e2a");
                for (EmvCard.AppEntry app : result.applications()) {
                    // A null label is replaced by a fixed placeholder so each line still shows a
                    // name before the AID.
                    System.out.println("  - " + (app.label() == null ? "\u672a\u547d\u540d\u5e94\u7528" : app.label()) + "  AID " + app.aid());
                }
                for (EmvCard.Summary summary : result.summaries()) {
                    System.out.println();
                    // Each summary is preceded by a blank line and formatted by
                    // EmvCard.displayLines, the same formatter renderSummary uses in the window.
                    for (String line : EmvCard.displayLines(summary)) {
                        System.out.println(line);
                    }
                }
                if (!result.warnings().isEmpty()) {
                    System.out.println();
                    for (String warning : result.warnings()) {
                        System.out.println("\u63d0\u793a\uff1a" + warning);
                    }
                }
                if (verbose) {
                    System.out.println();
                    System.out.println("APDU \u8bb0\u5f55\uff1a");
                    for (PcscService.Exchange exchange : result.exchanges()) {
                        System.out.println("  > " + exchange.command());
                        // note is optional; when it is null the bracketed suffix is left off the
                        // response line.
                        System.out.println("  < " + exchange.response() + "  SW=" + exchange.status()
                                + (exchange.note() == null ? "" : "  [" + exchange.note() + "]"));
                    }
                }
                // Exit code 3 means the card answered but no application produced a summary; 0
                // means at least one did.
                return result.summaries().isEmpty() ? 3 : 0;
            }
        } catch (CardException | RuntimeException e) {
            // Failures while resolving the reader and failures inside the session both end here
            // with exit code 2.
            System.err.println("\u8bfb\u5361\u5931\u8d25\uff1a" + friendly(e));
            return 2;
        }
    }

    /**
     * Converts a numeric index or exact name into a PC/SC reader name.
     * Blank input returns null.
     */
    private static String resolveTerminal(String spec) throws CardException {
        // Null or blank input returns before any reader enumeration, so no PC/SC call is made for
        // it.
        if (spec == null || spec.isBlank()) {
            return null;
        }
        // The reader list is fetched before parsing, so it is enumerated even when spec turns out
        // to be a name.
        List<PcscService.TerminalInfo> terminals = PcscService.terminals();
        try {
            // A spec that parses as an int is an index: with two readers "1" picks the second,
            // while "2" or "-1" fails the range check below with a CardException.
            int index = Integer.parseInt(spec);
            if (index < 0 || index >= terminals.size()) {
                throw new CardException("\u8bfb\u5361\u5668\u5e8f\u53f7\u8d85\u51fa\u8303\u56f4\uff1a" + index);
            }
            return terminals.get(index).name();
        } catch (NumberFormatException e) {
            return spec; // An exact reader name can be passed directly.
        }
    }

    /** Lightweight regression checks that do not touch hardware. */
    private static int runSelfTest() {
        // Each check increments total and, when it fails, adds a short label to failed; the two
        // counts are compared at the end.
        List<String> failed = new ArrayList<>();
        int total = 0;

        // Hex parsing accepts spaces but rejects odd nibble counts.
        total++;
        // Round trip: text with spaces is parsed to bytes and formatted back, and the expected
        // result is the same digits with the spaces removed.
        String hex = Hex.string(Hex.bytes("00 A4 04 00"));
        if (!hex.equals("00A40400")) { failed.add("Hex \u5f80\u8fd4"); }
        total++;
        // Three hex digits is an odd nibble count, so Hex.bytes must throw
        // IllegalArgumentException; throwsIllegal reports whether it did.
        if (!throwsIllegal(() -> Hex.bytes("ABC"))) { failed.add("Hex \u62d2\u7edd\u5947\u6570\u957f\u5ea6"); }

        // PPSE directory parsing with a single application.
        byte[] ppse = Hex.bytes("6F23840E325041592E5359532E4444463031A511610F4F07A0000000031010500456495341");
        // The sample directory response holds exactly one application; the next three checks
        // verify the count, its AID and its label.
        List<EmvCard.AppEntry> apps = EmvCard.parseDirectory(ppse);
        // The following checks repeat the `apps.size() != 1` test so that a wrong count fails them
        // before get(0) could throw on an empty list.
        total++; if (apps.size() != 1) { failed.add("PPSE \u89e3\u6790 1 \u4e2a\u5e94\u7528"); }
        total++; if (apps.size() != 1 || !apps.get(0).aid().equals("A0000000031010")) { failed.add("PPSE AID"); }
        total++; if (apps.size() != 1 || !"VISA".equals(apps.get(0).label())) { failed.add("PPSE \u6807\u7b7e"); }
        // A second directory sample is also expected to yield a single application, this time with
        // a different AID.
        byte[] dual = Hex.bytes("6F21840E325041592E5359532E4444463031A50F610D4F07A000000004101050024D43");
        List<EmvCard.AppEntry> dualApps = EmvCard.parseDirectory(dual);
        total++; if (dualApps.size() != 1 || !dualApps.get(0).aid().equals("A0000000041010")) { failed.add("PPSE \u53cc\u6807\u89e3\u6790"); }

        // APDU builders are checked byte for byte.
        total++; if (!Hex.string(Tlv.selectAid("A0000000031010")).equals("00A4040007A000000003101000")) { failed.add("SELECT AID APDU"); }
        // Both GPO variants use the same four-byte argument; the boolean adds or omits the
        // trailing Le byte, so the two expected strings differ only by a final "00".
        total++; if (!Hex.string(EmvCard.gpoCommand(new byte[]{0x36, 0x00, 0x00, 0x00}, true))
                .equals("80A800000683043600000000")) { failed.add("GPO APDU"); }
        total++; if (!Hex.string(EmvCard.gpoCommand(new byte[]{0x36, 0x00, 0x00, 0x00}, false))
                .equals("80A8000006830436000000")) { failed.add("GPO \u65e0 Le APDU"); }
        // The AFL bytes 08 01 01 00 describe one entry, and the check expects SFI 1 (0x08 shifted
        // right by three) with first and last record both 1.
        List<EmvCard.AflEntry> afl = EmvCard.parseAfl(Hex.bytes("08010100"));
        total++; if (afl.size() != 1 || afl.get(0).sfi() != 1 || afl.get(0).start() != 1 || afl.get(0).end() != 1) { failed.add("AFL \u89e3\u6790"); }

        // Card summary parsing covers PAN, expiry, currency, card balance, AFL, and record count.
        EmvCard.Summary card = EmvCard.summarize("A0000000031010", "VISA",
                Tlv.parse(Hex.bytes("6F178407A0000000031010A50C5004564953419F38039F6604")),
                List.of(Tlv.parse(Hex.bytes("70325A0847617312345678905F24033012315F25032401015F280201569F0702FF005F2A0201565F3401019F7906000000010000"))),
                Hex.bytes("770A82021980940408010100"), new ArrayList<>());
        // summarize receives the AID, label, parsed SELECT response, a list of parsed records, the
        // raw GPO response and a warnings list; the checks below compare each derived field with a
        // fixed string.
        total++; if (!"4761731234567890".equals(card.pan())) { failed.add("\u5361\u53f7\u89e3\u6790"); }
        // The mask keeps the first six and last four digits of the 16-digit PAN and hides the
        // middle, as the expected value shows.
        total++; if (!"476173 **** 7890".equals(card.maskedPan())) { failed.add("\u5361\u53f7\u63a9\u7801"); }
        // Expiry is expected in year-month-day form with dashes.
        total++; if (!"2030-12-31".equals(card.expiry())) { failed.add("\u6709\u6548\u671f\u89e3\u6790"); }
        total++; if (!"CNY".equals(card.currency())) { failed.add("KID/\u5e01\u79cd"); }
        // The balance is expected with two decimal places followed by the currency code found by
        // the currency check above.
        total++; if (!"100.00 CNY".equals(card.balanceText())) { failed.add("\u7535\u5b50\u73b0\u91d1\u4f59\u989d"); }
        // The AFL from the GPO response is expected back as plain hex, and records must equal the
        // one record list passed in.
        total++; if (!"08010100".equals(card.afl())) { failed.add("AFL \u900f\u4f20"); }
        total++; if (card.records() != 1) { failed.add("\u8bb0\u5f55\u8ba1\u6570"); }

        // Command whitelist: reads pass, writes fail.
        total++; if (!PcscService.isReadOnlyIns(0xA4)) { failed.add("SELECT \u53ea\u8bfb\u653e\u884c"); }
        total++; if (!PcscService.isReadOnlyIns(0xB0)) { failed.add("READ BINARY \u53ea\u8bfb\u653e\u884c"); }
        total++; if (!PcscService.isReadOnlyIns(0xB2)) { failed.add("READ RECORD \u53ea\u8bfb\u653e\u884c"); }
        total++; if (!PcscService.isReadOnlyIns(0xCA)) { failed.add("GET DATA \u53ea\u8bfb\u653e\u884c"); }
        total++; if (PcscService.isReadOnlyIns(0xD6)) { failed.add("UPDATE BINARY \u88ab\u62d2\u7edd"); }
        total++; if (PcscService.isReadOnlyIns(0x0E)) { failed.add("ERASE BINARY \u88ab\u62d2\u7edd"); }
        total++; if (PcscService.isReadOnlyIns(0xDA)) { failed.add("PUT DATA \u88ab\u62d2\u7edd"); }

        // Phone bridge host normalization and JSON parsing.
        total++;
        // normalizeHost is expected to drop the scheme, port and trailing slash, leaving only the
        // host address.
        if (!"192.168.43.1".equals(PhoneBridgeClient.normalizeHost("http://192.168.43.1:8848/"))) {
            failed.add("\u6865\u63a5\u5730\u5740\u5f52\u4e00\u5316");
        }
        total++;
        // parseObject returns every value as a String, so the JSON boolean true must read back as
        // "true" and the escaped \n as a real newline; scannedAt is not checked.
        Map<String, String> bridgeResult = PhoneBridgeClient.parseObject(
                "{\"ok\":true,\"title\":\"\u4ea4\u901a\u5361\",\"text\":\"a\\nb\",\"scannedAt\":123}");
        if (!"true".equals(bridgeResult.get("ok")) || !"\u4ea4\u901a\u5361".equals(bridgeResult.get("title"))
                || !"a\nb".equals(bridgeResult.get("text"))) {
            failed.add("\u6865\u63a5 JSON \u89e3\u6790");
        }

        // Exit code 0 when every check passed, otherwise 1 after printing the failed count over
        // total and each failed label.
        if (failed.isEmpty()) {
            System.out.println("SELFTEST OK \u00b7 " + total + " \u9879\u68c0\u67e5\u901a\u8fc7");
            return 0;
        }
        System.out.println("SELFTEST FAILED \u00b7 " + failed.size() + "/" + total + " \u9879\u5931\u8d25");
        for (String item : failed) {
            System.out.println("  - " + item);
        }
        return 1;
    }

    /** Runs and returns whether an operation throws IllegalArgumentException. */
    private static boolean throwsIllegal(Runnable runnable) {
        // Only IllegalArgumentException counts as the expected failure; any other RuntimeException
        // propagates and aborts the self-test.
        try {
            runnable.run();
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    /** Applies the system look and feel and opens the window on the EDT. */
    private static void startGui() {
        // Any exception here is swallowed, and because the font defaults share this try, they are
        // skipped too if the look and feel fails; the window still opens either way.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Apply the UI font to common components.
            UIManager.put("Label.font", UI);
            UIManager.put("Button.font", UI);
            UIManager.put("ComboBox.font", UI);
            UIManager.put("TextField.font", UI);
            UIManager.put("TextArea.font", UI);
            UIManager.put("List.font", UI);
        } catch (Exception ignored) {
        }
        // The window is built and shown on the event dispatch thread, where all of its Swing work
        // is meant to run.
        SwingUtilities.invokeLater(() -> new ReaderWindow().show());
    }

    /** Checks a standalone switch such as "--read". */
    private static boolean has(String[] args, String flag) {
        // Only whole tokens match, so "--reader" would not be taken for "--read".
        for (String a : args) {
            if (flag.equals(a)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the optional argument after a switch, or null when absent/followed by another switch. */
    private static String argumentOf(String[] args, String flag) {
        for (int i = 0; i < args.length; i++) {
            if (flag.equals(args[i])) {
                // Only tokens starting with "--" count as switches here; a single-dash token such
                // as "-h" would be taken as the argument.
                return (i + 1 < args.length && !args[i + 1].startsWith("--")) ? args[i + 1] : null;
            }
        }
        return null;
    }

    /** Returns the exception message, or its class name when the message is blank. */
    private static String friendly(Throwable e) {
        // Used for every user-facing failure message; for example a NullPointerException with no
        // message is shown as its simple class name.
        String m = e.getMessage();
        return m == null || m.isBlank() ? e.getClass().getSimpleName() : m;
    }

    /** Main desktop window. */
    private static final class ReaderWindow {
        /** Top-level application frame. */
        private final JFrame frame = new JFrame(WINDOW_TITLE);
        /** Reader dropdown model. */
        private final DefaultComboBoxModel<PcscService.TerminalInfo> terminalModel = new DefaultComboBoxModel<>();
        /** Reader dropdown widget. */
        private final JComboBox<PcscService.TerminalInfo> terminalBox = new JComboBox<>(terminalModel);
        /** Card application list model. */
        private final DefaultListModel<EmvCard.AppEntry> appModel = new DefaultListModel<>();
        /** Card application list widget. */
        private final JList<EmvCard.AppEntry> appList = new JList<>(appModel);
        /** Public-data summary area. */
        private final JTextArea summaryArea = new JTextArea();
        /** APDU console log area. */
        private final JTextArea logArea = new JTextArea();
        /** APDU input box prefilled with PPSE SELECT. */
        private final JTextField apduField = new JTextField("00A404000E325041592E5359532E444446303100");
        /** ATR label in the reader card. */
        private final JLabel atrLabel = new JLabel("ATR\uff1a-");
        /** Protocol label in the reader card. */
        private final JLabel protocolLabel = new JLabel("\u534f\u8bae\uff1a-");
        /** Footer status label. */
        private final JLabel statusLabel = new JLabel("\u5c31\u7eea");
        /**
         * Hint under the reader card; refreshTerminals rewrites it when no reader is found or
         * enumeration fails.
         */
        private final JLabel readerHint = new JLabel("\u9700\u8981 PC/SC \u8bfb\u5361\u5668");

        /** Rounded refresh button. */
        private final JButton refreshButton = new PillButton("刷新", false);
        /** Rounded reader connect/disconnect button. */
        private final JButton connectButton = new PillButton("连接", true);
        /** Rounded card-read button. */
        private final JButton readButton = new PillButton("读取卡片", true);
        /** Rounded APDU send button. */
        private final JButton sendButton = new PillButton("发送 APDU", true);

        /** Card presence timer that detects pulling the card during an active connection. */
        private final Timer presenceTimer;

        /** Main horizontal split pane. */
        private JSplitPane mainSplit;
        /** Right vertical split: summary card + APDU console. */
        private JSplitPane rightSplit;

        /** Current Session; null means disconnected. */
        private PcscService.Session session;
        /** Last read result; null before reading. */
        private PcscService.ReadResult lastResult;

        /**
         * Order matters: buildContent assigns mainSplit and rightSplit, which show() uses later,
         * and refreshTerminals runs last so the combo box and buttons it updates already exist.
         */
        ReaderWindow() {
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setMinimumSize(new Dimension(840, 580));
            // Default size, clamped to the current screen work area and centered in it.
            Rectangle workArea = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            int preferredWidth = 920;
            int preferredHeight = 680;
            // Width is the smaller of 920 and the work area minus 160, but never under 840; a
            // 1366-wide work area gives min(920, 1206) = 920, a 900-wide one gives 840.
            int width = Math.min(preferredWidth, Math.max(840, workArea.width - 160));
            // Height follows the same rule, min(680, max(580, h − 120)); a 760-high work area
            // yields 640.
            int height = Math.min(preferredHeight, Math.max(580, workArea.height - 120));
            // Centering offsets are added to the work area origin, so a taskbar on the top or left
            // edge shifts the window accordingly.
            frame.setBounds(
                    workArea.x + (workArea.width - width) / 2,
                    workArea.y + (workArea.height - height) / 2,
                    width,
                    height);
            frame.setContentPane(buildContent());
            frame.setIconImage(buildIcon());

            // Events with getValueIsAdjusting true are skipped, so the summary is rebuilt once per
            // settled selection rather than during a drag.
            appList.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    renderSummary();
                }
            });

            // Fires every 1200 ms on the event thread; checkPresence returns immediately while no
            // session is open.
            presenceTimer = new Timer(1200, e -> checkPresence());
            presenceTimer.start();
            // The first scan runs in a background worker, so the constructor returns before any
            // reader is listed.
            refreshTerminals();
        }

        /** Shows the window and applies split ratios after the components have real bounds. */
        void show() {
            frame.setVisible(true);
            // Proportional divider locations only take effect once the split panes have real
            // sizes, so they are set on a later event-thread pass after the frame becomes visible.
            SwingUtilities.invokeLater(() -> {
                if (mainSplit != null) {
                    mainSplit.setDividerLocation(0.30);
                }
                if (rightSplit != null) {
                    rightSplit.setDividerLocation(0.55);
                }
            });
        }

        /** Builds the root window layout and split pane. */
        private JPanel buildContent() {
            JPanel root = new JPanel(new BorderLayout());
            root.setBackground(BG);
            root.add(buildHeader(), BorderLayout.NORTH);

            // buildRight also stores rightSplit as a side effect while this call assigns
            // mainSplit.
            mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildLeft(), buildRight());
            mainSplit.setBorder(BorderFactory.createEmptyBorder(0, 16, 12, 16));
            mainSplit.setDividerSize(12);
            // Resize weight 0.28 gives the left column 28% of any extra width when the window
            // grows; its initial 30% share comes from show().
            mainSplit.setResizeWeight(0.28);
            mainSplit.setContinuousLayout(true);
            mainSplit.setBackground(BG);
            root.add(mainSplit, BorderLayout.CENTER);

            root.add(buildFooter(), BorderLayout.SOUTH);
            return root;
        }

        /** Builds the top brand header with mark and privacy badges. */
        private JPanel buildHeader() {
            JPanel header = new JPanel(new BorderLayout(14, 0)) {
                @Override
                protected void paintComponent(Graphics g) {
                    // The header paints its own horizontal gradient and is non-opaque, so the
                    // later super call draws no background over it.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setPaint(new GradientPaint(0, 0, new Color(247, 250, 246), getWidth(), 0, ACCENT_SOFT));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                    super.paintComponent(g);
                }
            };
            header.setOpaque(false);
            header.setBorder(BorderFactory.createEmptyBorder(16, 22, 14, 22));

            JPanel brand = new JPanel(new BorderLayout(12, 0));
            brand.setOpaque(false);
            JLabel mark = new JLabel(brandMark(42));
            mark.setVerticalAlignment(SwingConstants.CENTER);
            brand.add(mark, BorderLayout.WEST);

            JPanel texts = new JPanel();
            texts.setOpaque(false);
            texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
            JLabel title = new JLabel(TITLE);
            title.setFont(new Font("Microsoft YaHei UI", Font.BOLD, 24));
            title.setForeground(TEXT);
            JLabel subtitle = new JLabel("Windows " + EDITION + " " + PcscService.VERSION + " \u00b7 \u628a\u5361\u653e\u5230\u8bfb\u5361\u5668\u4e0a\uff0c\u8bfb\u53d6\u82af\u7247\u516c\u5f00\u4fe1\u606f");
            subtitle.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 12));
            subtitle.setForeground(MUTED);
            texts.add(title);
            texts.add(Box.createVerticalStrut(3));
            texts.add(subtitle);
            brand.add(texts, BorderLayout.CENTER);
            header.add(brand, BorderLayout.WEST);

            JPanel badges = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
            badges.setOpaque(false);
            // The phone-bridge button and the edition badge exist only in the dev edition; the
            // last badge's text also depends on PcscService.DEV.
            if (PcscService.DEV) {
                JButton bridge = new PillButton("\u624b\u673a\u8bfb\u5361", true);
                styleButton(bridge, true);
                bridge.addActionListener(e -> showBridgeDialog());
                badges.add(bridge);
                badges.add(badge("开发版", AMBER, AMBER_SOFT));
            }
            badges.add(badge("只读 · 不写卡", OK, ACCENT_SOFT));
            badges.add(badge(PcscService.DEV ? "局域网桥接" : "不联网", new Color(74, 88, 78), new Color(237, 241, 238)));
            header.add(badges, BorderLayout.EAST);
            return header;
        }

        /** Creates one small semantic badge. */
        private JLabel badge(String text, Color fg, Color bg) {
            // Two spaces on each side act as horizontal padding, and a line border in the fill
            // colour adds one pixel all round without a visible edge.
            JLabel b = new JLabel("  " + text + "  ");
            b.setFont(new Font("Microsoft YaHei UI", Font.BOLD, 11));
            b.setForeground(fg);
            b.setOpaque(true);
            b.setBackground(bg);
            b.setBorder(BorderFactory.createLineBorder(bg));
            return b;
        }

        // ------------------------------------------------------------ left column

        /** Left column: reader card and application list. */
        private JPanel buildLeft() {
            JPanel left = new JPanel();
            left.setOpaque(false);
            left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));

            left.add(readerCard());
            left.add(Box.createVerticalStrut(12));

            JPanel appsCard = card("\u5361\u7247\u5e94\u7528");
            appList.setFont(UI);
            appList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            appList.setCellRenderer(new AppRenderer());
            appList.setBackground(CARD);
            appList.setSelectionBackground(ACCENT_SOFT);
            appList.setSelectionForeground(TEXT);
            JScrollPane appScroll = new JScrollPane(appList);
            appScroll.setBorder(BorderFactory.createEmptyBorder());
            appScroll.getViewport().setBackground(CARD);
            appsCard.add(appScroll, BorderLayout.CENTER);
            left.add(appsCard);

            // The minimum width stops the split pane from shrinking the left column below 230 px.
            left.setMinimumSize(new Dimension(230, 0));
            left.setPreferredSize(new Dimension(270, 560));
            return left;
        }

        /** Reader selection card with refresh/connect controls. */
        private JPanel readerCard() {
            JPanel card = card("\u8bfb\u5361\u5668");

            JPanel body = new JPanel();
            body.setOpaque(false);
            body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

            terminalBox.setFont(UI);
            // A 36 px maximum height stops BoxLayout from stretching the combo box vertically
            // while still letting it fill the width.
            terminalBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            terminalBox.setPreferredSize(new Dimension(280, 36));
            terminalBox.setRenderer(new TerminalRenderer());
            body.add(terminalBox);
            body.add(Box.createVerticalStrut(8));

            JPanel row = new JPanel(new GridLayout(1, 2, 8, 0));
            row.setOpaque(false);
            styleButton(refreshButton, false);
            styleButton(connectButton, true);
            refreshButton.addActionListener(this::onRefresh);
            connectButton.addActionListener(this::onConnect);
            row.add(refreshButton);
            row.add(connectButton);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            body.add(row);
            body.add(Box.createVerticalStrut(12));

            atrLabel.setFont(UI);
            atrLabel.setForeground(MUTED);
            protocolLabel.setFont(UI);
            protocolLabel.setForeground(MUTED);
            body.add(atrLabel);
            body.add(Box.createVerticalStrut(4));
            body.add(protocolLabel);
            body.add(Box.createVerticalStrut(10));

            readerHint.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 11));
            readerHint.setForeground(new Color(138, 147, 163));
            readerHint.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(readerHint);

            card.add(body, BorderLayout.CENTER);
            card.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Capping the reader card's height keeps BoxLayout from growing it, so extra vertical
            // space goes to the applications card below.
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 268));
            return card;
        }

        // ----------------------------------------------------------- right column

        /** Right column: top summary and bottom APDU console. */
        private JPanel buildRight() {
            // rightSplit is stored here; show() later places its divider at 55%.
            rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, summaryCard(), consoleCard());
            rightSplit.setBorder(BorderFactory.createEmptyBorder());
            rightSplit.setDividerSize(12);
            rightSplit.setResizeWeight(0.55);
            rightSplit.setContinuousLayout(true);
            rightSplit.setOpaque(false);
            JPanel wrap = new JPanel(new BorderLayout());
            wrap.setOpaque(false);
            wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            wrap.add(rightSplit, BorderLayout.CENTER);
            wrap.setMinimumSize(new Dimension(320, 0));
            return wrap;
        }

        /** Public-data summary card. */
        private JPanel summaryCard() {
            // The read button stays disabled until a connection succeeds in onConnect.
            styleButton(readButton, true);
            readButton.setEnabled(false);
            readButton.addActionListener(this::onRead);
            JPanel card = card("\u5361\u9762\u4fe1\u606f", readButton);

            summaryArea.setEditable(false);
            summaryArea.setLineWrap(true);
            summaryArea.setWrapStyleWord(true);
            summaryArea.setFont(UI);
            summaryArea.setForeground(TEXT);
            summaryArea.setBackground(CARD);
            summaryArea.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 6));
            summaryArea.setText("连接读卡器并放上卡片后，点击「读取卡片」。\n\n"
                    + "本版本读取 EMV/PBOC 支付应用的公开数据：应用列表、卡号（默认掩码）、"
                    + "有效期、电子现金余额与记录数量。不会发起支付，也不会写卡。");

            JScrollPane scroll = new JScrollPane(summaryArea);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.getViewport().setBackground(CARD);
            card.add(scroll, BorderLayout.CENTER);
            return card;
        }

        /** APDU console card. */
        private JPanel consoleCard() {
            JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            right.setOpaque(false);
            JButton ppse = new PillButton("填入 PPSE", false);
            JButton clear = new PillButton("清空日志", false);
            styleButton(ppse, false);
            styleButton(clear, false);
            // Restores the field to the same command it holds at startup.
            ppse.addActionListener(e -> apduField.setText("00A404000E325041592E5359532E444446303100"));
            clear.addActionListener(e -> logArea.setText(""));
            right.add(ppse);
            right.add(clear);

            JPanel card = card("只读 APDU 控制台", right);

            JPanel center = new JPanel(new BorderLayout(8, 8));
            center.setOpaque(false);

            JPanel inputRow = new JPanel(new BorderLayout(8, 0));
            inputRow.setOpaque(false);
            apduField.setFont(MONO);
            apduField.setToolTipText("仅允许 SELECT / READ BINARY / READ RECORD / GET RESPONSE / GET DATA / GPO");
            styleButton(sendButton, true);
            // Disabled until a session opens; onConnect enables it and disconnect turns it off
            // again.
            sendButton.setEnabled(false);
            sendButton.addActionListener(this::onSendApdu);
            inputRow.add(apduField, BorderLayout.CENTER);
            inputRow.add(sendButton, BorderLayout.EAST);
            center.add(inputRow, BorderLayout.NORTH);

            logArea.setEditable(false);
            logArea.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 12));
            logArea.setLineWrap(true);
            logArea.setWrapStyleWord(true);
            logArea.setBackground(INSET);
            logArea.setForeground(new Color(43, 58, 53));
            logArea.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            logArea.setText("只读限制：只允许 SELECT(A4)、READ BINARY(B0)、READ RECORD(B2)、GET RESPONSE(C0)、GET DATA(CA)、GPO(A8)。\n");
            JScrollPane logScroll = new JScrollPane(logArea);
            logScroll.setBorder(BorderFactory.createLineBorder(LINE));
            // Long lines wrap instead of scrolling horizontally.
            logScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // The viewport takes the log's inset colour so the empty space below the last line
            // matches the text area.
            logScroll.getViewport().setBackground(logArea.getBackground());
            center.add(logScroll, BorderLayout.CENTER);

            card.add(center, BorderLayout.CENTER);
            return card;
        }

        /** Bottom status strip. */
        private JPanel buildFooter() {
            JPanel footer = new JPanel(new BorderLayout());
            footer.setOpaque(false);
            footer.setBorder(BorderFactory.createEmptyBorder(0, 22, 10, 22));
            statusLabel.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 12));
            statusLabel.setForeground(MUTED);
            footer.add(statusLabel, BorderLayout.WEST);
            JLabel right = new JLabel("桌面版 · EMV/PBOC 公开数据" + (PcscService.DEV ? " · 手机桥接（只读）" : ""));
            right.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 11));
            right.setForeground(new Color(152, 161, 176));
            footer.add(right, BorderLayout.EAST);
            return footer;
        }

        // ---------------------------------------------------------------- utility components

        /** Creates a card without a header control. */
        private JPanel card(String title) {
            return card(title, null);
        }

        /** Creates a card panel with an optional right-side header control. */
        private JPanel card(String title, Component headerRight) {
            // The card paints its own white rounded rectangle with a one-pixel outline and is
            // non-opaque, so the parent background shows through outside the 16 px corners.
            JPanel card = new JPanel(new BorderLayout(0, 10)) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(CARD);
                    // Width and height minus one keep the right and bottom edges of the outline
                    // inside the component.
                    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
                    g2.setColor(LINE);
                    g2.setStroke(new BasicStroke(1f));
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
                    g2.dispose();
                }
            };
            card.setOpaque(false);
            card.setBorder(BorderFactory.createEmptyBorder(14, 16, 16, 16));
            JLabel label = new JLabel(title);
            label.setFont(UI_BOLD);
            label.setForeground(TEXT);
            JPanel head = new JPanel(new BorderLayout());
            head.setOpaque(false);
            head.add(label, BorderLayout.WEST);
            // The control is wrapped in a FlowLayout panel so it keeps its preferred size instead
            // of being stretched vertically by the BorderLayout EAST slot.
            if (headerRight != null) {
                JPanel hr = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                hr.setOpaque(false);
                hr.add(headerRight);
                head.add(hr, BorderLayout.EAST);
            }
            card.add(head, BorderLayout.NORTH);
            return card;
        }

        /** Applies the primary or secondary button style. */
        private void styleButton(JButton button, boolean primary) {
            // Only PillButton has a variant flag; other buttons just get the font, text colour,
            // focus and cursor changes below.
            if (button instanceof PillButton) {
                ((PillButton) button).setPrimary(primary);
            }
            button.setFont(UI_BOLD);
            button.setForeground(primary ? Color.WHITE : TEXT);
            button.setFocusPainted(false);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        // -------------------------------------------------------------- reader

        /** Refresh button clicked; disconnects if needed and rescans readers. */
        private void onRefresh(ActionEvent event) {
            // Refreshing while connected first closes the session and resets the reader controls
            // through disconnect, then rescans.
            if (session != null) {
                disconnect("已断开读卡器");
            }
            refreshTerminals();
        }

        /** Scans readers in a background thread to avoid blocking the EDT. */
        private void refreshTerminals() {
            // refreshButton stays disabled until done() runs, so two scans cannot overlap.
            setStatus("正在枚举 PC/SC 读卡器…");
            refreshButton.setEnabled(false);
            new SwingWorker<List<PcscService.TerminalInfo>, Void>() {
                @Override
                protected List<PcscService.TerminalInfo> doInBackground() throws Exception {
                    return PcscService.terminals();
                }

                @Override
                protected void done() {
                    refreshButton.setEnabled(true);
                    try {
                        List<PcscService.TerminalInfo> terminals = get();
                        // The model is rebuilt from scratch; DefaultComboBoxModel selects the
                        // first element added, and the loop below may move the selection to a
                        // reader holding a card.
                        terminalModel.removeAllElements();
                        for (PcscService.TerminalInfo terminal : terminals) {
                            terminalModel.addElement(terminal);
                        }
                        // Select the first reader that already contains a card.
                        for (int i = 0; i < terminals.size(); i++) {
                            if (terminals.get(i).cardPresent()) {
                                terminalBox.setSelectedIndex(i);
                                break;
                            }
                        }
                        // Connect is enabled only when at least one reader was found; the failure
                        // branch leaves its state unchanged.
                        connectButton.setEnabled(!terminals.isEmpty());
                        if (terminals.isEmpty()) {
                            setStatus("未发现 PC/SC 读卡器，请插好读卡器后点「刷新」");
                            readerHint.setText("未发现读卡器，请刷新");
                        } else {
                            setStatus("发现 " + terminals.size() + " 台读卡器，选择后点「连接」");
                            readerHint.setText("需要 PC/SC 读卡器");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        // get() wraps the failure from doInBackground, so the cause carries the
                        // real message shown to the user.
                        setStatus("枚举读卡器失败：" + friendly(e.getCause()));
                        readerHint.setText("PC/SC 服务不可用，请检查驱动");
                    }
                }
            }.execute();
        }

        /** Connects to the selected reader off the EDT, or disconnects when already connected. */
        private void onConnect(ActionEvent event) {
            // The connect button doubles as disconnect: with a session open, a click closes it and
            // returns.
            if (session != null) {
                disconnect("已断开读卡器");
                return;
            }
            // The selection is read on the event thread before the worker starts; the background
            // thread only receives the name.
            PcscService.TerminalInfo selected = (PcscService.TerminalInfo) terminalBox.getSelectedItem();
            if (selected == null) {
                setStatus("没有可用的读卡器");
                return;
            }
            setStatus("正在连接 " + selected.name() + "…");
            // Both buttons stay off while connecting; done() re-enables connect in every outcome
            // and read only on success.
            connectButton.setEnabled(false);
            readButton.setEnabled(false);
            new SwingWorker<PcscService.Session, Void>() {
                @Override
                protected PcscService.Session doInBackground() throws Exception {
                    return PcscService.connect(selected.name());
                }

                @Override
                protected void done() {
                    connectButton.setEnabled(true);
                    try {
                        // session is assigned in done() on the event thread, the same thread on
                        // which checkPresence and the click handlers read it.
                        session = get();
                        connectButton.setText("断开");
                        readButton.setEnabled(true);
                        sendButton.setEnabled(true);
                        atrLabel.setText("ATR：" + session.atr());
                        protocolLabel.setText("协议：" + session.protocol());
                        summaryArea.setText("已连接。点击「读取卡片」读取公开数据。");
                        setStatus("已连接 · " + session.terminalName());
                        appendLog("已连接 " + session.terminalName() + " · ATR " + session.atr());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        // A failed connect leaves session null, so the button keeps its connect
                        // label and the next click tries again.
                        String reason = friendly(e.getCause());
                        setStatus("连接失败：" + reason);
                        summaryArea.setText("连接失败：" + reason + "\n\n请确认卡片已放好，或尝试重新插拔读卡器。");
                    }
                }
            }.execute();
        }

        /** Disconnects a card and swaps UI to the disconnected state. */
        private void disconnect(String status) {
            // Works when already disconnected: the null check skips close, and the rest only
            // resets labels, buttons, the application list and the last result.
            if (session != null) {
                session.close();
                session = null;
            }
            connectButton.setText("连接");
            readButton.setEnabled(false);
            sendButton.setEnabled(false);
            atrLabel.setText("ATR：-");
            protocolLabel.setText("协议：-");
            appModel.clear();
            lastResult = null;
            setStatus(status);
        }

        /** Reads the connected card in a background thread. */
        private void onRead(ActionEvent event) {
            // A read can only start with an open session; the button is normally disabled
            // otherwise.
            if (session == null) {
                return;
            }
            readButton.setEnabled(false);
            setStatus("正在读取，请保持卡片在位…");
            // current keeps the worker on the session that was open at click time, even if the
            // field is cleared by a disconnect meanwhile.
            final PcscService.Session current = session;
            new SwingWorker<PcscService.ReadResult, Void>() {
                @Override
                protected PcscService.ReadResult doInBackground() throws Exception {
                    return current.readCard();
                }

                @Override
                protected void done() {
                    // Read is re-enabled only if the session is still open, since disconnect may
                    // have run while the read was in progress.
                    readButton.setEnabled(session != null);
                    try {
                        PcscService.ReadResult result = get();
                        // lastResult is set before the list is refilled so the selection listener
                        // fired by setSelectedIndex below finds the new result in renderSummary.
                        lastResult = result;
                        appModel.clear();
                        for (EmvCard.AppEntry app : result.applications()) {
                            appModel.addElement(app);
                        }
                        appendLog("读取完成 · 应用 " + result.applications().size()
                                + " 个 · 成功读取 " + result.summaries().size() + " 个");
                        for (String warning : result.warnings()) {
                            appendLog("提示：" + warning);
                        }
                        // Selecting the first application triggers renderSummary through the
                        // selection listener; with no applications it is called directly instead.
                        if (!appModel.isEmpty()) {
                            appList.setSelectedIndex(0);
                        } else {
                            renderSummary();
                        }
                        setStatus(result.summaries().isEmpty()
                                ? "读取完成：没有可展示的支付应用"
                                : "读取完成 · " + result.summaries().size() + " 个应用可查看");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        setStatus("读取被中断");
                    } catch (ExecutionException e) {
                        String reason = friendly(e.getCause());
                        setStatus("读取失败：" + reason);
                        summaryArea.setText("读取失败：" + reason);
                    }
                }
            }.execute();
        }

        /** Renders the summary for the currently selected application. */
        private void renderSummary() {
            // Before any read, lastResult is null and the summary area keeps whatever text it
            // already shows.
            if (lastResult == null) {
                return;
            }
            EmvCard.AppEntry selected = appList.getSelectedValue();
            if (selected == null) {
                summaryArea.setText("未选择应用。");
                return;
            }
            EmvCard.Summary match = null;
            // Summaries are matched to the selected application by AID, ignoring letter case, and
            // the first match wins.
            for (EmvCard.Summary summary : lastResult.summaries()) {
                if (summary.aid().equalsIgnoreCase(selected.aid())) {
                    match = summary;
                    break;
                }
            }
            // An application listed on the card but without a summary shows its label, AID and
            // every warning from the read instead.
            if (match == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("应用：").append(selected.label() == null ? "未命名应用" : selected.label()).append('\n');
                sb.append("AID：").append(selected.aid()).append("\n\n");
                sb.append("该应用未能读取公开数据。\n");
                for (String warning : lastResult.warnings()) {
                    sb.append("· ").append(warning).append('\n');
                }
                summaryArea.setText(sb.toString());
                // Resetting the caret to 0 scrolls the area back to the top after its text is
                // replaced.
                summaryArea.setCaretPosition(0);
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (String line : EmvCard.displayLines(match)) {
                sb.append(line).append('\n');
            }
            sb.append('\n').append("说明：只读取芯片公开信息；不会发起支付，也不会写卡。");
            summaryArea.setText(sb.toString());
            summaryArea.setCaretPosition(0);
        }

        // ------------------------------------------------------------ APDU console

        /** Sends the manual hexadecimal APDU in the background. */
        private void onSendApdu(ActionEvent event) {
            if (session == null) {
                return;
            }
            // Surrounding whitespace is trimmed, and empty input is ignored without a log entry.
            final String text = apduField.getText().trim();
            if (text.isEmpty()) {
                return;
            }
            final byte[] command;
            try {
                // Hex.bytes throws IllegalArgumentException for malformed input such as an odd
                // digit count; the message goes to the log and nothing is sent.
                command = Hex.bytes(text);
            } catch (IllegalArgumentException e) {
                appendLog("APDU 格式错误：" + e.getMessage());
                return;
            }
            sendButton.setEnabled(false);
            final PcscService.Session current = session;
            new SwingWorker<PcscService.ApduResult, Void>() {
                @Override
                protected PcscService.ApduResult doInBackground() throws Exception {
                    return current.transmit(command, "手动 APDU");
                }

                @Override
                protected void done() {
                    // Send is re-enabled only if the session is still open when the reply arrives.
                    sendButton.setEnabled(session != null);
                    try {
                        PcscService.ApduResult apdu = get();
                        // The command is logged only once the reply arrives, so the command and
                        // reply lines are appended together in one event-thread pass.
                        appendLog("> " + Hex.string(command));
                        String body = Hex.string(apdu.data());
                        // Replies over 2000 hex characters (1000 bytes) are cut with the full
                        // length appended; a 1500-byte reply shows its first 1000 bytes and the
                        // total 1500.
                        if (body.length() > 2000) {
                            body = body.substring(0, 2000) + "…（共 " + apdu.data().length + " 字节）";
                        }
                        // Empty response data prints a placeholder; the status word is always
                        // shown, with a success marker when ok() is true.
                        appendLog("< " + (body.isEmpty() ? "（无数据）" : body)
                                + "  SW=" + apdu.status() + (apdu.ok() ? " 成功" : ""));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        appendLog("< 失败：" + friendly(e.getCause()));
                    }
                }
            }.execute();
        }

        /** Detects pulling the card during an active connection and cleans UI state. */
        private void checkPresence() {
            // Runs on each timer tick on the event thread; with no session it does nothing.
            if (session == null) {
                return;
            }
            if (!session.isCardPresent()) {
                // disconnect resets the controls and status first, then the summary text is
                // replaced with reconnect instructions.
                disconnect("卡片已离开读卡器，请放回后重新连接");
                summaryArea.setText("卡片已离开读卡器。\n\n请把卡放回读卡器，点击「连接」重新开始读取。");
            }
        }

        // ------------------------------------------------------- phone bridge (dev edition)

        /**
         * Opens the dev-edition dialog that waits for a phone on the LAN to read a card and send back its
         * result text.
         */
        private void showBridgeDialog() {
            // The button that opens this dialog exists only in the dev edition; this check also
            // covers any other caller.
            if (!PcscService.DEV) {
                return;
            }
            // The dialog is modal, so the setVisible call at the end blocks this method until the
            // dialog closes, while workers still update it from done().
            final JDialog dialog = new JDialog(frame, "手机读卡（开发版）", true);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            JPanel root = new JPanel(new BorderLayout(0, 12));
            root.setBackground(BG);
            root.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));

            // Header: brand mark + title + scope.
            JPanel head = new JPanel(new BorderLayout(10, 0));
            head.setOpaque(false);
            head.add(new JLabel(brandMark(38)), BorderLayout.WEST);
            JPanel titles = new JPanel();
            titles.setOpaque(false);
            titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
            JLabel t = new JLabel("用手机当读卡器");
            t.setFont(new Font("Microsoft YaHei UI", Font.BOLD, 18));
            t.setForeground(TEXT);
            JLabel s = new JLabel("手机打开「设置 → 手机读卡桥接」并保持前台，然后填写这里的信息");
            s.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 12));
            s.setForeground(MUTED);
            titles.add(t);
            titles.add(Box.createVerticalStrut(3));
            titles.add(s);
            head.add(titles, BorderLayout.CENTER);
            root.add(head, BorderLayout.NORTH);

            // Body: address + pairing code form and the result area.
            JPanel center = new JPanel(new BorderLayout(0, 10));
            center.setOpaque(false);

            JPanel form = new JPanel(new GridLayout(3, 2, 10, 8));
            form.setOpaque(false);
            final JTextField hostField = new JTextField();
            hostField.setToolTipText("手机页面显示的地址，例如 192.168.43.1");
            // 8848 is both the prefilled port and the default passed to parsePort below.
            final JTextField portField = new JTextField("8848");
            final JTextField tokenField = new JTextField();
            tokenField.setToolTipText("手机页面显示的 8 位配对码");
            form.add(fieldLabel("手机地址"));
            form.add(hostField);
            form.add(fieldLabel("端口"));
            form.add(portField);
            form.add(fieldLabel("配对码"));
            form.add(tokenField);
            center.add(form, BorderLayout.NORTH);

            final JTextArea resultArea = new JTextArea();
            resultArea.setEditable(false);
            resultArea.setLineWrap(true);
            resultArea.setWrapStyleWord(true);
            resultArea.setFont(UI);
            resultArea.setBackground(CARD);
            resultArea.setForeground(TEXT);
            resultArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            resultArea.setText("尚未读取。\n\n用法：手机开启桥接后，把页面上的地址和配对码填到上面，点「等待手机贴卡」，"
                    + "再把卡片贴近手机背面。手机会读取并回传脱敏诊断文本。\n\n"
                    + "边界：电脑只能接收文本，不能发送 APDU 或指定读哪个应用；手机离开桥接页、锁屏或切到后台都会停止监听。");
            JScrollPane resultScroll = new JScrollPane(resultArea);
            resultScroll.setBorder(BorderFactory.createLineBorder(LINE));
            resultScroll.getViewport().setBackground(CARD);
            center.add(resultScroll, BorderLayout.CENTER);

            final JLabel status = new JLabel("填写手机页面上的连接信息");
            status.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 12));
            status.setForeground(MUTED);
            center.add(status, BorderLayout.SOUTH);
            root.add(center, BorderLayout.CENTER);

            // Footer: wait, copy, close.
            JPanel foot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            foot.setOpaque(false);
            final JButton waitButton = new PillButton("等待手机贴卡", true);
            final JButton copyButton = new PillButton("复制结果", false);
            final JButton closeButton = new PillButton("关闭", false);
            styleButton(waitButton, true);
            styleButton(copyButton, false);
            styleButton(closeButton, false);
            copyButton.setEnabled(false);

            // Blank result text is not copied; otherwise the text goes to the system clipboard and
            // the button label changes to confirm it.
            copyButton.addActionListener(e -> {
                String text = resultArea.getText();
                if (text.isBlank()) {
                    return;
                }
                StringSelection clip = new StringSelection(text);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clip, clip);
                copyButton.setText("已复制");
            });
            closeButton.addActionListener(e -> dialog.dispose());
            waitButton.addActionListener(e -> {
                // Host and pairing code must both be non-blank before any network call; the port
                // is parsed with 8848 as its default.
                String host = hostField.getText();
                int port = PhoneBridgeClient.parsePort(portField.getText(), 8848);
                String token = tokenField.getText().trim();
                if (host.isBlank() || token.isBlank()) {
                    status.setText("请填写手机地址与配对码");
                    status.setForeground(AMBER);
                    return;
                }
                // Inputs are locked while waiting so the request in flight matches what the form
                // shows; done() unlocks them and the wait button in every outcome.
                waitButton.setEnabled(false);
                copyButton.setEnabled(false);
                hostField.setEnabled(false);
                portField.setEnabled(false);
                tokenField.setEnabled(false);
                status.setForeground(MUTED);
                status.setText("正在连接手机并等待贴卡（最长 30 秒）…");
                resultArea.setText("等待手机读卡…\n\n请保持手机停留在桥接页面，把卡片贴近手机背面。");
                // host, port and token are effectively final locals captured by the worker, so
                // edits made after this point do not change the request.
                new SwingWorker<PhoneBridgeClient.Result, Void>() {
                    @Override
                    protected PhoneBridgeClient.Result doInBackground() throws Exception {
                        // Wait up to 30 seconds for the phone to read a card.
                        return PhoneBridgeClient.scan(host, port, token, 30);
                    }

                    @Override
                    protected void done() {
                        waitButton.setEnabled(true);
                        hostField.setEnabled(true);
                        portField.setEnabled(true);
                        tokenField.setEnabled(true);
                        try {
                            PhoneBridgeClient.Result r = get();
                            // ok() false is a reply the bridge itself reported and is shown
                            // through reason(); a thrown exception lands in the ExecutionException
                            // branch instead.
                            if (r.ok()) {
                                status.setForeground(OK);
                                status.setText("读取完成 · " + r.title());
                                resultArea.setText(r.text());
                                resultArea.setCaretPosition(0);
                                // Mirror the phone result in the main summary area.
                                summaryArea.setText(r.text());
                                summaryArea.setCaretPosition(0);
                                setStatus("手机读卡完成 · " + r.title());
                                appendLog("手机读卡完成 · " + r.title());
                                // Copy is enabled only after a successful result.
                                copyButton.setEnabled(true);
                            } else {
                                status.setForeground(AMBER);
                                status.setText(r.reason());
                                resultArea.setText(r.reason()
                                        + "\n\n请确认手机桥接仍在运行，且电脑与手机在同一局域网。");
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            status.setText("等待被中断");
                        } catch (ExecutionException e) {
                            String reason = friendly(e.getCause());
                            status.setForeground(AMBER);
                            status.setText("连接失败：" + reason);
                            resultArea.setText("连接失败：" + reason
                                    + "\n\n请确认地址、端口与配对码，并检查 Windows 防火墙是否允许本程序访问局域网。");
                        }
                    }
                }.execute();
            });

            // Added copy, close, wait in a right-aligned row, so the primary wait button sits
            // rightmost.
            foot.add(copyButton);
            foot.add(closeButton);
            foot.add(waitButton);
            root.add(foot, BorderLayout.SOUTH);

            dialog.setContentPane(root);
            dialog.setSize(620, 560);
            dialog.setMinimumSize(new Dimension(520, 480));
            // The dialog is sized before this call, so centering on the main frame uses its final
            // size.
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        }

        /** Creates a small muted form label. */
        private JLabel fieldLabel(String text) {
            JLabel l = new JLabel(text);
            l.setFont(UI);
            l.setForeground(MUTED);
            return l;
        }

        /** Appends one log line and caps the document length to avoid unbounded memory growth. */
        private void appendLog(String text) {
            // Once the document passes 120000 characters the oldest 20000 are removed; at 120050
            // characters the log drops to 100050, possibly cutting the first remaining line
            // mid-way.
            logArea.append(text + "\n");
            if (logArea.getDocument().getLength() > 120000) {
                try {
                    logArea.getDocument().remove(0, 20000);
                } catch (Exception ignored) {
                }
            }
            // Moving the caret to the end scrolls the log to the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        }

        /** Updates the footer status. */
        private void setStatus(String text) {
            statusLabel.setText(text);
        }

        // --------------------------------------------------------------- icon

        /**
         * Draws the window/taskbar icon: deep green square, two small side bars and a white 阅.
         */
        private BufferedImage buildIcon() {
            // The 64 px icon is a deep-green rounded square with two short bars at x 47 to 52,
            // soft green above and gold below.
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(ACCENT_DEEP);
            g.fillRoundRect(0, 0, 64, 64, 18, 18);
            g.setColor(ACCENT_SOFT);
            g.fillRoundRect(47, 12, 6, 15, 3, 3);
            g.setColor(new Color(215, 166, 72));
            g.fillRoundRect(47, 31, 6, 8, 3, 3);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Microsoft YaHei UI", Font.BOLD, 36));
            String singleChar = "阅";
            FontMetrics fm = g.getFontMetrics();
            // The glyph is centered across x 0 to 54 rather than the full 64, which keeps it left
            // of the bars, with its baseline at y 45.
            g.drawString(singleChar, (54 - fm.stringWidth(singleChar)) / 2, 45);
            g.dispose();
            return image;
        }

        /** Draws an inline logo at arbitrary size. */
        private ImageIcon brandMark(int size) {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(ACCENT_DEEP);
            // Corner arc, font size and baseline scale with size: for 42 px the arc is
            // round(13.02) = 13, the font 22 and the baseline y 29; for 38 px they are 12, 20 and
            // 26.
            int r = Math.round(size * 0.31f);
            g.fillRoundRect(0, 0, size, size, r, r);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Microsoft YaHei UI", Font.BOLD, Math.round(size * 0.52f)));
            String singleChar = "阅";
            FontMetrics fm = g.getFontMetrics();
            g.drawString(singleChar, (size - fm.stringWidth(singleChar)) / 2, Math.round(size * 0.69f));
            g.dispose();
            return new ImageIcon(image);
        }

        // ----------------------------------------------------------------- renderers

        /** Reader dropdown cell with a card-present suffix. */
        private final class TerminalRenderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // The default renderer supplies colours and selection state; only the text
                // changes, gaining a suffix when the reader reports a card.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof PcscService.TerminalInfo) {
                    PcscService.TerminalInfo t = (PcscService.TerminalInfo) value;
                    label.setText(t.name() + (t.cardPresent() ? "  ·  有卡" : ""));
                }
                return label;
            }
        }

        /** Card application cell that displays name on the first line and AID dimmed below. */
        private final class AppRenderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof EmvCard.AppEntry) {
                    EmvCard.AppEntry app = (EmvCard.AppEntry) value;
                    // HTML gives two lines in one label: the escaped label in bold, then the AID
                    // in smaller muted text.
                    label.setText("<html><div style='padding:4px 2px'>"
                            + "<b>" + escape(app.label() == null ? "未命名应用" : app.label()) + "</b><br>"
                            + "<span style='color:#5D6B66;font-size:10px'>" + app.aid() + "</span></div></html>");
                    label.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
                }
                return label;
            }

            /** Minimal HTML escaping for a single line inside list rendering. */
            private String escape(String text) {
                // The & is replaced first. Otherwise the & inside the later &lt; and &gt; entities
                // would be escaped again.
                return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            }
        }
    }

    /**
     * Pill button. Primary is brand green with white text, secondary is a light brand wash,
     * and disabled fills are near-white with 1px hairline gray.
     */
    private static final class PillButton extends JButton {
        /** Primary or secondary visual variant. */
        private boolean primary;
        /** Pointer hover state. */
        private boolean hover;
        /**
         * Content fill and opacity are turned off so only paintComponent draws the background, and
         * the mouse listener tracks hover to pick the colours there.
         */
        PillButton(String text, boolean primary) {
            super(text);
            this.primary = primary;
            setContentAreaFilled(false);
            setOpaque(false);
            setFocusPainted(false);
            setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
            setFont(UI_BOLD);
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent event) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent event) { hover = false; repaint(); }
            });
        }

        /** Updates the primary/secondary style state. */
        void setPrimary(boolean primary) {
            this.primary = primary;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // Height is raised to at least 35 px whatever the font metrics give; the width stays
            // as computed by the look and feel.
            size.height = Math.max(35, size.height);
            return size;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Repaints on each enable change so the disabled colours appear at once.
            super.setEnabled(enabled);
            repaint();
        }

        /** Paints the pill shape, border, focus ring, and centered text. */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            // down is true only while the button is pressed and the pointer is still over it; it
            // shares the hover colours.
            boolean down = getModel().isArmed() && getModel().isPressed();
            Color fill;
            Color stroke;
            Color textColor;
            // Colours are chosen by variant, then disabled first, then hover or pressed, then the
            // resting state.
            if (primary) {
                if (!isEnabled()) {
                    fill = new Color(233, 240, 236);
                    stroke = LINE;
                    textColor = new Color(138, 153, 147);
                } else if (hover || down) {
                    fill = ACCENT_DEEP;
                    stroke = ACCENT_DEEP;
                    textColor = Color.WHITE;
                } else {
                    fill = ACCENT;
                    stroke = ACCENT;
                    textColor = Color.WHITE;
                }
            } else if (!isEnabled()) {
                fill = INSET;
                stroke = LINE;
                textColor = new Color(154, 166, 160);
            } else if (hover || down) {
                fill = ACCENT_SOFT;
                stroke = ACCENT;
                textColor = TEXT;
            } else {
                fill = CARD;
                stroke = LINE;
                textColor = TEXT;
            }
            g2.setColor(fill);
            // The fill uses the full size while the outline uses size minus one so the stroke
            // stays inside the bounds.
            g2.fillRoundRect(0, 0, width, height, 11, 11);
            g2.setColor(stroke);
            g2.drawRoundRect(0, 0, width - 1, height - 1, 11, 11);
            // A focus ring in the brand wash is drawn 2 px inside the outline.
            if (hasFocus()) {
                g2.setColor(ACCENT_SOFT);
                g2.drawRoundRect(2, 2, width - 5, height - 5, 9, 9);
            }
            g2.setFont(getFont());
            g2.setColor(textColor);
            FontMetrics fm = g2.getFontMetrics();
            String text = getText();
            // Text is centered: x is half the spare width, and y is the top of a vertically
            // centered line box plus the ascent; height 35 with a 17 px line puts the baseline at
            // 9 plus the ascent.
            g2.drawString(text, (width - fm.stringWidth(text)) / 2, (height - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }
}
