/*
 * Talks to smart cards through the javax.smartcardio PC/SC API and reads their payment
 * applications. terminals lists readers, and connect picks one and opens a Session. Every Session
 * command goes through transmit, which checks the instruction byte against a fixed allow-list,
 * follows status-word follow-ups and logs the exchange. readCard drives a full read: select the
 * directory, fall back to probing known AIDs, then for each application select it, run GPO, read
 * the records named by the AFL and pass everything to EmvCard.summarize. The Session owns the
 * connected Card and its log, so it must be closed after use.
 */
package com.garnovio.windows;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Read-only PC/SC workflow. It only sends six fixed ISO 7816-4 instruction bytes:
 * SELECT, READ BINARY, READ RECORD, GET RESPONSE, GET DATA and GPO.
 */
public final class PcscService {
    /**
     * True only when the JVM is started with -Dgarnovio.dev=true, since Boolean.getBoolean is
     * false for an absent property or any other value.
     */
    public static final boolean DEV = Boolean.getBoolean("garnovio.dev");
    /**
     * PhoneBridgeClient also sends this as its User-Agent suffix.
     */
    public static final String VERSION = DEV ? "1.1.0-dev1" : "1.1.0-preview2";

    /**
     * The allow-list that validate checks, so any other instruction is rejected before anything
     * reaches the card.
     */
    private static final Set<Integer> READ_ONLY_INS = Set.of(
            0xA4, 0xB0, 0xB2, 0xC0, 0xCA, 0xA8);

    private PcscService() {
    }

    /**
     * ins is compared as an unsigned 0–255 value, so callers must mask the byte first, as validate
     * does with & 0xFF.
     */
    public static boolean isReadOnlyIns(int ins) {
        return READ_ONLY_INS.contains(ins);
    }

    public record TerminalInfo(String name, boolean cardPresent) {
    }

    /**
     * response holds the data hex with the four status hex digits appended, and note may be null.
     */
    public record Exchange(String command, String response, int sw, String note) {
        public String status() {
            return String.format(Locale.ROOT, "%04X", sw);
        }
    }

    /**
     * data is the concatenation of every chunk that transmit collected, including GET RESPONSE
     * follow-ups.
     */
    public record ApduResult(byte[] data, int sw) {
        public boolean ok() {
            // Only an exact 9000 counts as success, so a 61xx status left after the retry cap
            // reports false.
            return sw == 0x9000;
        }

        public String status() {
            return String.format(Locale.ROOT, "%04X", sw);
        }
    }

    /**
     * exchanges is an immutable snapshot of the session log, taken when the result is built.
     */
    public record ReadResult(String atr, String protocol, List<EmvCard.AppEntry> applications,
                             List<EmvCard.Summary> summaries, List<String> warnings,
                             List<Exchange> exchanges) {
    }

    /**
     * A presence error on one terminal is swallowed so a faulty reader does not stop the listing,
     * but errors from listing the terminals still propagate.
     */
    public static List<TerminalInfo> terminals() throws CardException {
        List<TerminalInfo> result = new ArrayList<>();
        for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list()) {
            boolean present;
            try {
                present = terminal.isCardPresent();
            } catch (CardException ignored) {
                present = false;
            }
            result.add(new TerminalInfo(terminal.getName(), present));
        }
        return result;
    }

    /**
     * With a name, only an exact match is used. With null, the first terminal holding a card wins,
     * and if none holds one the last terminal in the list stays selected.
     */
    public static Session connect(String terminalName) throws CardException {
        List<CardTerminal> all = TerminalFactory.getDefault().terminals().list();
        CardTerminal selected = null;
        for (CardTerminal terminal : all) {
            if (terminalName != null && !terminal.getName().equals(terminalName)) {
                continue;
            }
            selected = terminal;
            if (terminalName != null || terminal.isCardPresent()) {
                break;
            }
        }
        if (selected == null) {
            throw new CardException("未找到读卡器：" + (terminalName == null ? "（无可用设备）" : terminalName));
        }
        if (!selected.isCardPresent()) {
            // Gives a card being tapped or inserted up to 1500 ms; presence is checked again
            // because the wait can end without a card.
            selected.waitForCardPresent(1500);
        }
        if (!selected.isCardPresent()) {
            throw new CardException("读卡器上没有卡片，请把卡放到感应区或插入卡槽");
        }
        Card card = selected.connect("*");
        return new Session(selected, card);
    }

    /**
     * Wraps one connected card over its basic channel; the ATR and protocol are captured once at
     * connect time and reported unchanged in every ReadResult.
     */
    public static final class Session implements AutoCloseable {
        private final CardTerminal terminal;
        private final Card card;
        private final CardChannel channel;
        /**
         * Mutable log shared by all commands on this session; callers only ever receive copies,
         * and it is capped at the 240 most recent pairs.
         */
        private final List<Exchange> exchanges = new ArrayList<>();
        private final String atr;
        private final String protocol;

        Session(CardTerminal terminal, Card card) {
            this.terminal = terminal;
            this.card = card;
            this.channel = card.getBasicChannel();
            this.atr = Hex.string(card.getATR().getBytes());
            this.protocol = card.getProtocol();
        }

        public String atr() {
            return atr;
        }

        public String protocol() {
            return protocol;
        }

        public String terminalName() {
            return terminal.getName();
        }

        public List<Exchange> exchanges() {
            return List.copyOf(exchanges);
        }

        public boolean isCardPresent() {
            try {
                return terminal.isCardPresent();
            } catch (CardException ignored) {
                return false;
            }
        }

        /**
         * Handles two ISO 7816-4 follow-ups: 6Cxx resends the same command once with Le set to xx,
         * and 61xx issues GET RESPONSE for xx bytes up to eight times, appending each chunk. Only
         * one Exchange is logged per call, with the original command and the final status.
         */
        public ApduResult transmit(byte[] command, String note) throws CardException {
            validate(command);
            byte[] current = command;
            byte[] output = new byte[0];
            int sw = 0x6F00;
            boolean triedCorrectLe = false;
            int getResponses = 0;
            while (true) {
                ResponseAPDU response;
                try {
                    response = channel.transmit(new CommandAPDU(current));
                } catch (IllegalArgumentException exception) {
                    throw new CardException("APDU 格式无效：" + exception.getMessage(), exception);
                }
                byte[] data = response.getData();
                output = concat(output, data);
                sw = response.getSW();
                int sw1 = sw >>> 8;
                int sw2 = sw & 0xFF;
                // Example: a command ending in Le 00 and answered 6C1D is resent once with Le 1D.
                // At least five bytes are required so the last byte is an Le that withLe can
                // overwrite, and the flag stops a second 6C from looping.
                if (sw1 == 0x6C && !triedCorrectLe && current.length >= 5) {
                    triedCorrectLe = true;
                    // Drops any data that came with the 6C response, so only the retried reply is
                    // kept.
                    output = truncate(output, data.length);
                    current = withLe(current, sw2);
                    continue;
                }
                // Example: 611A sends 00 C0 00 00 1A and appends its data; after eight such rounds
                // the last 61xx status is returned as is.
                if (sw1 == 0x61 && getResponses < 8) {
                    getResponses++;
                    current = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) sw2};
                    continue;
                }
                break;
            }
            String fullNote = note;
            if (getResponses > 0) {
                // Appends "GET RESPONSE" to the note, or uses it alone when the note is null.
                fullNote = (fullNote == null ? "" : fullNote + " / ") + "GET RESPONSE";
            }
            String display = Hex.string(output) + String.format(Locale.ROOT, "%04X", sw);
            exchanges.add(new Exchange(Hex.string(command), display, sw, fullNote));
            if (exchanges.size() > 240) {
                exchanges.remove(0);
            }
            return new ApduResult(output, sw);
        }

        public ApduResult selectAid(String aid, String note) throws CardException {
            return transmit(Tlv.selectAid(aid), note);
        }

        /**
         * Warnings are collected in order and returned with partial data rather than thrown. Known
         * payment AIDs are probed only when the directory yields nothing. At most six applications
         * are read, and a failure stops the loop only when the card has left the reader.
         */
        public ReadResult readCard() throws CardException {
            ArrayList<String> warnings = new ArrayList<>();
            ArrayList<EmvCard.AppEntry> apps = new ArrayList<>();
            ArrayList<EmvCard.Summary> summaries = new ArrayList<>();

            ApduResult ppse = selectAid(EmvCard.PPSE_AID, "选择 PPSE 2PAY.SYS.DDF01");
            if (ppse.ok()) {
                apps.addAll(EmvCard.parseDirectory(ppse.data()));
            }
            if (apps.isEmpty()) {
                warnings.add("PPSE 无响应或没有支付应用；正在尝试常见支付 AID（顺序探测，只读）");
                // Skips duplicate AIDs in the known list so each one is selected only once.
                Set<String> seen = new LinkedHashSet<>();
                for (EmvCard.AppEntry candidate : EmvCard.knownPaymentApps()) {
                    if (!seen.add(candidate.aid())) {
                        continue;
                    }
                    ApduResult selected = selectAid(candidate.aid(), "探测 " + candidate.label());
                    if (selected.ok()) {
                        apps.add(candidate);
                    }
                }
            }
            if (apps.isEmpty()) {
                warnings.add("未发现可选择的支付应用。该卡可能是纯交通卡、证件或需要专用协议的卡片。");
                // Returns early but still includes the exchange log, so the caller can show what
                // was tried.
                return new ReadResult(atr, protocol, apps, summaries, warnings, exchanges());
            }
            int max = Math.min(apps.size(), 6);
            for (int index = 0; index < max; index++) {
                EmvCard.AppEntry app = apps.get(index);
                try {
                    EmvCard.Summary summary = readApplication(app, warnings);
                    if (summary != null) {
                        summaries.add(summary);
                    }
                } catch (CardException exception) {
                    warnings.add("读取应用 " + app.aid() + " 失败：" + friendly(exception));
                    // A CardException while the card is still present is treated as specific to
                    // that application, so the next application is tried.
                    if (!isCardPresent()) {
                        warnings.add("卡片已离开读卡器，已保留已读取的数据。");
                        break;
                    }
                }
            }
            return new ReadResult(atr, protocol, apps, summaries, warnings, exchanges());
        }

        /**
         * Returns null after a failed SELECT. Otherwise it always returns a summary, even when GPO
         * fails, so partial FCI data is still reported. When the listed records hold no card data,
         * results from a fixed SFI/record probe are appended.
         */
        private EmvCard.Summary readApplication(EmvCard.AppEntry app, List<String> warnings) throws CardException {
            ApduResult selected = selectAid(app.aid(), "选择支付应用 " + app.aid());
            if (!selected.ok()) {
                warnings.add("应用 " + app.aid() + " 选择失败：SW " + selected.status());
                return null;
            }
            List<Tlv.Node> fci;
            try {
                fci = Tlv.parse(selected.data());
            } catch (RuntimeException exception) {
                // An unparseable FCI still lets GPO and the record reads go ahead, as if the card
                // had no PDOL.
                fci = List.of();
                warnings.add("应用 " + app.aid() + " 的 FCI 无法解析");
            }
            byte[] pdolValue = Tlv.first(fci, 0x9F38);
            byte[] appVersion = Tlv.first(fci, 0x9F09);
            byte[] gpoData = null;
            if (pdolValue != null && pdolValue.length > 0) {
                byte[] pdolData = EmvCard.buildPdolData(pdolValue, appVersion);
                // The first GPO sends Le; if it does not return 9000, a second attempt omits Le
                // and uses the same PDOL data.
                ApduResult gpo = transmit(EmvCard.gpoCommand(pdolData, true), "GPO 初始化交易");
                if (!gpo.ok()) {
                    gpo = transmit(EmvCard.gpoCommand(pdolData, false), "GPO（不带 Le）重试");
                }
                if (gpo.ok()) {
                    gpoData = gpo.data();
                } else {
                    warnings.add("GPO 未成功（SW " + gpo.status() + "），仍尝试读取记录");
                }
            } else {
                // With no PDOL, GPO carries empty data, and a failure here adds no warning.
                ApduResult gpo = transmit(EmvCard.gpoCommand(new byte[0], true), "GPO（空 PDOL）");
                if (gpo.ok()) {
                    gpoData = gpo.data();
                }
            }
            List<Tlv.Node> gpoNodes = gpoData == null ? List.of() : safeParse(gpoData);
            byte[] afl = Tlv.first(gpoNodes, 0x94);
            if (afl == null) {
                byte[] format1 = Tlv.first(gpoNodes, 0x80);
                // Example: a six-byte 0x80 value yields a four-byte AFL from bytes 2–5, while a
                // value of two bytes or fewer leaves afl null.
                if (format1 != null && format1.length > 2) {
                    afl = new byte[format1.length - 2];
                    System.arraycopy(format1, 2, afl, 0, afl.length);
                }
            }
            List<List<Tlv.Node>> records = readRecords(afl);
            // Probing also runs when records were read but none passes EmvCard.hasCardData; probed
            // records follow the AFL ones.
            if (records.isEmpty() || records.stream().noneMatch(EmvCard::hasCardData)) {
                records.addAll(probeRecords());
            }
            return EmvCard.summarize(app.aid(), app.label(), fci, records, gpoData, warnings);
        }

        /**
         * Walks each SFI/record range from the parsed AFL in order, stopping after 24 successful
         * reads in total. A failing status ends only the current range, and unparseable records
         * are kept as empty lists.
         */
        private List<List<Tlv.Node>> readRecords(byte[] afl) throws CardException {
            ArrayList<List<Tlv.Node>> records = new ArrayList<>();
            int count = 0;
            for (EmvCard.AflEntry entry : EmvCard.parseAfl(afl)) {
                for (int record = entry.start(); record <= entry.end(); record++) {
                    if (count >= 24) {
                        return records;
                    }
                    ApduResult read = transmit(Tlv.readRecord(entry.sfi(), record),
                            "读记录 SFI " + entry.sfi() + " #" + record);
                    if (!read.ok()) {
                        break;
                    }
                    records.add(safeParse(read.data()));
                    count++;
                }
            }
            return records;
        }

        /**
         * Tries SFIs 1–10 with records 1–4 each, counting every attempt so that at most 20 READ
         * RECORD commands are sent. A failing status moves on to the next SFI, and the first
         * record with card data ends the probe, so the result holds at most one record.
         */
        private List<List<Tlv.Node>> probeRecords() throws CardException {
            ArrayList<List<Tlv.Node>> records = new ArrayList<>();
            int count = 0;
            for (int sfi = 1; sfi <= 10 && count < 20; sfi++) {
                for (int record = 1; record <= 4 && count < 20; record++) {
                    count++;
                    ApduResult read = transmit(Tlv.readRecord(sfi, record), "探测记录 SFI " + sfi + " #" + record);
                    if (!read.ok()) {
                        break;
                    }
                    List<Tlv.Node> nodes = safeParse(read.data());
                    if (EmvCard.hasCardData(nodes)) {
                        records.add(nodes);
                        return records;
                    }
                }
            }
            return records;
        }

        @Override
        public void close() {
            try {
                // false asks smartcardio not to reset the card on disconnect; errors are ignored
                // so close never throws.
                card.disconnect(false);
            } catch (CardException ignored) {
            }
        }

        /**
         * The upper limit of 261 bytes is the largest short APDU: four header bytes, Lc, 255 data
         * bytes and Le. INS is read from offset 1.
         */
        private static void validate(byte[] command) {
            if (command == null || command.length < 4) {
                throw new IllegalArgumentException("APDU 至少需要 4 字节");
            }
            if (command.length > 261) {
                throw new IllegalArgumentException("仅支持短 APDU（不超过 261 字节）");
            }
            int ins = command[1] & 0xFF;
            if (!isReadOnlyIns(ins)) {
                throw new IllegalArgumentException(String.format(
                        Locale.ROOT,
                        "只读限制：INS %02X 被拒绝。桌面版只允许 SELECT(A4)、READ BINARY(B0)、READ RECORD(B2)、GET RESPONSE(C0)、GET DATA(CA) 与 GPO(A8)。",
                        ins));
            }
        }

        private static byte[] withLe(byte[] command, int le) {
            // Cloned so the caller's array, which is also the command that gets logged, is left
            // unchanged.
            byte[] next = command.clone();
            next[next.length - 1] = (byte) le;
            return next;
        }

        private static byte[] concat(byte[] left, byte[] right) {
            byte[] result = new byte[left.length + right.length];
            System.arraycopy(left, 0, result, 0, left.length);
            System.arraycopy(right, 0, result, left.length, right.length);
            return result;
        }

        /**
         * Removes count bytes from the end; a non-positive count returns the same array, and a
         * count larger than the array gives an empty one.
         */
        private static byte[] truncate(byte[] value, int count) {
            if (count <= 0) {
                return value;
            }
            byte[] next = new byte[Math.max(0, value.length - count)];
            System.arraycopy(value, 0, next, 0, next.length);
            return next;
        }

        /**
         * Any RuntimeException from Tlv.parse becomes an empty list, so one bad record never
         * aborts the read.
         */
        private static List<Tlv.Node> safeParse(byte[] data) {
            try {
                return Tlv.parse(data);
            } catch (RuntimeException ignored) {
                return List.of();
            }
        }

        private static String friendly(CardException exception) {
            String message = exception.getMessage();
            // Falls back to a generic message when the exception has none, so every warning
            // carries text.
            return message == null || message.isBlank() ? "读卡器通信失败" : message;
        }
    }
}
