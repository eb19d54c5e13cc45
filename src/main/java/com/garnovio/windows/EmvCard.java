/*
 * Turns raw EMV card responses into a list of payment applications and a readable card summary.
 * parseDirectory extracts applications from a directory response, and knownPaymentApps offers a
 * fixed list to select directly. buildPdolData fills the card's requested data object list with
 * terminal values, and gpoCommand wraps that data in a GET PROCESSING OPTIONS command. parseAfl
 * lists the records to read. summarize merges the tags from the selection response, the GPO reply
 * and the read records into a Summary, which displayLines renders as labelled text lines. All
 * members are static; the only shared state is the SecureRandom used for tag 9F37.
 */
package com.garnovio.windows;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** AID directory parsing, PDOL assembly and card summary logic. */
public final class EmvCard {
    /**
     * Hex AID compared against each upper-cased parsed entry so that it is excluded from the
     * application list.
     */
    public static final String PPSE_AID = "325041592E5359532E4444463031";
    /**
     * One shared generator supplies the four random bytes answered for tag 9F37.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private EmvCard() {}

    /**
     * One selectable application: the AID as hex, an optional label and an optional priority;
     * lower priorities sort first and a null priority counts as 99.
     */
    public record AppEntry(String aid, String label, Integer priority) {}
    /**
     * One AFL entry: the short file identifier and the inclusive first and last record numbers,
     * already range-checked by parseAfl.
     */
    public record AflEntry(int sfi, int start, int end) {}
    /**
     * Result of summarize; decoded fields are null when the card gave no valid value, and
     * balanceMinor is in hundredths of the currency unit whatever the currency's own exponent.
     */
    public record Summary(String aid, String label, String network, String pan, String expiry,
                          String effective, String holder, String country, String currency,
                          Long balanceMinor, String aip, String afl, int records, List<String> warnings) {
        /**
         * Delegates to Hex.maskNumber, so a null PAN yields its placeholder text and a number
         * shorter than ten characters becomes four asterisks.
         */
        public String maskedPan() {
            return Hex.maskNumber(pan);
        }

        /**
         * Prefixes the sign, then prints the absolute value divided by 100 with two decimals and
         * the currency code; for example, -1234 with CNY gives "-12.34 CNY".
         */
        public String balanceText() {
            if (balanceMinor == null) {
                return null;
            }
            String sign = balanceMinor < 0 ? "-" : "";
            long absolute = Math.abs(balanceMinor);
            return String.format(Locale.ROOT, "%s%.2f %s", sign, absolute / 100.0d, currency);
        }
    }

    /**
     * Tries card-listed applications first: each template 61 holding a 5 to 16 byte AID (4F)
     * contributes that AID, its label (50) and the first priority byte (87). Only if none qualify
     * does a second pass take bare 4F values anywhere in the tree. A payload that Tlv.parse
     * rejects with a runtime exception yields an empty list instead of failing.
     */
    public static List<AppEntry> parseDirectory(byte[] payload) {
        List<Tlv.Node> nodes;
        try {
            nodes = Tlv.parse(payload);
        } catch (RuntimeException ignored) {
            return List.of();
        }
        List<AppEntry> apps = new ArrayList<>();
        for (Tlv.Node node : Tlv.walk(nodes)) {
            if (node.tag != 0x61) {
                continue;
            }
            byte[] aid = Tlv.first(node.children, 0x4F);
            if (aid == null || aid.length < 5 || aid.length > 16) {
                continue;
            }
            byte[] label = Tlv.first(node.children, 0x50);
            byte[] priority = Tlv.first(node.children, 0x87);
            // The label keeps printable ASCII only and becomes null when blank; the priority is
            // the unsigned first byte, so 0x81 gives 129.
            apps.add(new AppEntry(Hex.string(aid), label == null ? null : nonBlank(Hex.ascii(label)),
                    priority == null || priority.length == 0 ? null : priority[0] & 0xFF));
        }
        // Fallback for directories that list AIDs outside 61 templates; these entries carry no
        // label or priority.
        if (apps.isEmpty()) {
            List<byte[]> bareAids = new ArrayList<>();
            for (Tlv.Node node : Tlv.walk(nodes)) {
                if (node.tag == 0x4F && node.value.length >= 5 && node.value.length <= 16) {
                    bareAids.add(node.value);
                }
            }
            for (byte[] aid : bareAids) {
                apps.add(new AppEntry(Hex.string(aid), null, null));
            }
        }
        // Keeps the first occurrence of each upper-cased AID and drops the directory AID and any
        // AID outside the payment prefixes.
        List<AppEntry> result = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (AppEntry app : apps) {
            String aid = app.aid().toUpperCase(Locale.ROOT);
            if (aid.equals(PPSE_AID) || !isPaymentAid(aid) || seen.contains(aid)) {
                continue;
            }
            seen.add(aid);
            result.add(app);
        }
        // A missing priority sorts as 99, and List.sort is stable, so equal priorities keep
        // directory order; for example, priorities 2, null, 1 come out as 1, 2, null.
        result.sort((left, right) -> Integer.compare(left.priority() == null ? 99 : left.priority(),
                right.priority() == null ? 99 : right.priority()));
        return result;
    }

    /**
     * Prefix test on the upper-cased hex AID; networkOf maps these same six prefixes to network
     * names.
     */
    private static boolean isPaymentAid(String aid) {
        return aid.startsWith("A000000003") || aid.startsWith("A000000004") ||
                aid.startsWith("A000000025") || aid.startsWith("A000000065") ||
                aid.startsWith("A000000152") || aid.startsWith("A000000333");
    }

    /**
     * Fixed candidate AIDs with display labels, assigned priorities 1 to 8 in list order.
     */
    public static List<AppEntry> knownPaymentApps() {
        return List.of(
                new AppEntry("A000000333010101", "银联借记（探测）", 1),
                new AppEntry("A000000333010102", "银联信用（探测）", 2),
                new AppEntry("A000000333010106", "银联（探测）", 3),
                new AppEntry("A0000000031010", "Visa（探测）", 4),
                new AppEntry("A0000000041010", "Mastercard（探测）", 5),
                new AppEntry("A00000002501", "American Express（探测）", 6),
                new AppEntry("A0000000651010", "JCB（探测）", 7),
                new AppEntry("A0000001523010", "Discover（探测）", 8));
    }

    /**
     * Lays out one terminal value per requested tag in DOL order, each sized to the requested
     * length. For example, a DOL asking for 9F66 (4), 9F02 (6) and 9F37 (4) gives 14 bytes: the
     * 9F66 value, six zero bytes because valueFor has no case for 9F02, then four random bytes. A
     * total of 0 or above 255 returns an empty array.
     */
    public static byte[] buildPdolData(byte[] dol, byte[] appVersion) {
        List<Tlv.DolEntry> entries = Tlv.parseDol(dol);
        int total = 0;
        for (Tlv.DolEntry entry : entries) {
            total += entry.length;
        }
        if (total <= 0 || total > 255) {
            return new byte[0];
        }
        byte[] output = new byte[total];
        int cursor = 0;
        for (Tlv.DolEntry entry : entries) {
            // The output array starts zeroed, so unknown tags (empty value) and values shorter
            // than requested leave zero bytes at the end of their field.
            byte[] value = valueFor(entry.tag, appVersion);
            // Copies only the leading bytes when a value is longer than the requested length.
            System.arraycopy(value, 0, output, cursor, Math.min(entry.length, value.length));
            // Advances by the requested length rather than the value length, so each later field
            // stays at its DOL offset.
            cursor += entry.length;
        }
        return output;
    }

    /** Terminal-side value supplied for a requested PDOL tag. */
    private static byte[] valueFor(int tag, byte[] appVersion) {
        // Every case returns a new array except 9F09, which returns the caller's appVersion array
        // itself when it is exactly two bytes; any other appVersion gives two zero bytes.
        return switch (tag) {
            case 0x5F2A, 0x9F1A -> new byte[]{0x01, 0x56};
            case 0x9F09 -> appVersion != null && appVersion.length == 2 ? appVersion : new byte[2];
            case 0x9F33 -> new byte[]{(byte) 0xE0, (byte) 0xF8, (byte) 0xC8};
            case 0x9F34 -> new byte[]{0x42, 0x03, 0x00};
            case 0x9F35 -> new byte[]{0x22};
            case 0x9F36 -> new byte[]{0x00, 0x01};
            // Drawn again on every call, so each PDOL build gets fresh bytes.
            case 0x9F37 -> {
                byte[] random = new byte[4];
                RANDOM.nextBytes(random);
                yield random;
            }
            case 0x9F40 -> new byte[]{(byte) 0xF0, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01};
            case 0x9F66 -> new byte[]{0x36, 0x00, 0x00, 0x00};
            case 0x9F7A -> new byte[]{0x00};
            default -> new byte[0];
        };
    }

    /**
     * Builds CLA 80, INS A8, then Lc, the 83 tag, the data length, the PDOL data and an optional
     * Le of 00. For example, 14 data bytes give Lc 16 and a 21-byte command, or 22 bytes with Le.
     * pdolData must be non-null.
     */
    public static byte[] gpoCommand(byte[] pdolData, boolean sendLe) {
        int bodyLength = 2 + pdolData.length;
        byte[] apdu = new byte[5 + bodyLength + (sendLe ? 1 : 0)];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0xA8;
        // P1 and P2 at indexes 2 and 3 stay zero from allocation; Lc counts the two-byte 83 header
        // plus the data.
        apdu[4] = (byte) bodyLength;
        apdu[5] = (byte) 0x83;
        apdu[6] = (byte) pdolData.length;
        System.arraycopy(pdolData, 0, apdu, 7, pdolData.length);
        if (sendLe) {
            apdu[apdu.length - 1] = 0x00;
        }
        return apdu;
    }

    /**
     * Splits the value into 4-byte entries: the SFI comes from the top five bits of the first
     * byte, the next two bytes give the first and last records, and the fourth byte is ignored.
     * For example, 08 01 03 00 gives SFI 1, records 1 to 3. Trailing bytes short of a whole entry
     * are dropped, and a null value or one under four bytes gives an empty list.
     */
    public static List<AflEntry> parseAfl(byte[] value) {
        List<AflEntry> result = new ArrayList<>();
        if (value == null || value.length < 4) {
            return result;
        }
        for (int offset = 0; offset + 4 <= value.length; offset += 4) {
            int shortFile = (value[offset] & 0xFF) >>> 3 & 0x1F;
            int first = value[offset + 1] & 0xFF;
            int last = value[offset + 2] & 0xFF;
            // Entries with SFI 0 or 31, first record 0, or first after last are skipped without
            // discarding the rest.
            if (shortFile < 1 || shortFile > 30 || first < 1 || first > last) {
                continue;
            }
            result.add(new AflEntry(shortFile, first, last));
        }
        return result;
    }

    /**
     * True when the map from Tlv.values has any of 5A, 57, 5F24 or 9F79, the tags summarize reads
     * for PAN, expiry and balance.
     */
    public static boolean hasCardData(List<Tlv.Node> nodes) {
        Map<Integer, byte[]> values = Tlv.values(nodes);
        return values.containsKey(0x5A) || values.containsKey(0x57) ||
                values.containsKey(0x5F24) || values.containsKey(0x9F79);
    }

    /**
     * Merges every leaf tag into one map where the first source wins, in the order FCI, GPO reply,
     * then records in list order. PAN and expiry fall back to track 2 data. The currency code is
     * taken from 5F2A, then 9F42, then 9F51. AIP and AFL come from tags 82 and 94, or are split
     * out of a tag 80 reply. activeReadRecords and warnings must be non-null; a GPO payload that
     * fails to parse contributes nothing.
     */
    public static Summary summarize(String selectedAid, String selectedLabel,
                                    List<Tlv.Node> fci, List<List<Tlv.Node>> activeReadRecords,
                                    byte[] gpoPayload, List<String> warnings) {
        Map<Integer, byte[]> values = new LinkedHashMap<>();
        collect(fci, values);
        List<Tlv.Node> gpoNodes = gpoPayload == null ? List.of() : safeParse(gpoPayload);
        collect(gpoNodes, values);
        for (List<Tlv.Node> records : activeReadRecords) {
            collect(records, values);
        }
        // The label is read from the FCI tree rather than the merged map; it falls back to
        // selectedLabel, then to the network name in the Summary.
        String label = asciiTag(fci, 0x50);
        if (label == null) {
            label = selectedLabel;
        }
        String network = networkOf(selectedAid, label);
        String track2 = values.containsKey(0x57) ? decodeTrack2(values.get(0x57)) : null;
        String pan = decodePan(values.get(0x5A));
        if (pan == null && track2 != null) {
            // The track 2 PAN is the text before the first D or = separator, accepted only if it
            // is 12 to 19 digits.
            String candidate = track2.split("[D=]", 2)[0];
            if (candidate.matches("\\d{12,19}")) {
                pan = candidate;
            }
        }
        String expiry = decodeExpiry(values.get(0x5F24));
        if (expiry == null && track2 != null) {
            expiry = expiryFromTrack2(track2);
        }
        String effective = decodeExpiry(values.get(0x5F25));
        String holder = asciiTagFromMap(values, 0x5F20);
        String countryCode = numericCode(bcdOrAscii(values.get(0x5F28)));
        String country = countryName(countryCode);
        String currencyCode = numericCode(bcdOrAscii(values.get(0x5F2A)));
        if (currencyCode == null) {
            currencyCode = numericCode(bcdOrAscii(values.get(0x9F42)));
        }
        if (currencyCode == null) {
            currencyCode = numericCode(bcdOrAscii(values.get(0x9F51)));
        }
        String currency = currencyIso(currencyCode);
        int exponent = defaultExponent(currency);
        // A 9F44 byte overrides the currency default exponent (0 for JPY and KRW, 2 otherwise);
        // decodeBalance clamps it to 0 to 3.
        if (values.containsKey(0x9F44) && values.get(0x9F44).length > 0) {
            exponent = values.get(0x9F44)[0];
        }
        Long balance = decodeBalance(values.get(0x9F79), exponent);
        // The AIP comes from the GPO reply first, then from the FCI.
        byte[] aip = Tlv.first(gpoNodes, 0x82);
        if (aip == null) {
            aip = Tlv.first(fci, 0x82);
        }
        byte[] afl = Tlv.first(gpoNodes, 0x94);
        if (afl == null) {
            // In a tag 80 reply, the first two bytes are the AIP (used only when no 82 was found)
            // and the rest is the AFL; a value of two bytes or fewer yields neither.
            byte[] format1 = Tlv.first(gpoNodes, 0x80);
            if (format1 != null && format1.length > 2) {
                if (aip == null) {
                    aip = new byte[]{format1[0], format1[1]};
                }
                afl = new byte[format1.length - 2];
                System.arraycopy(format1, 2, afl, 0, afl.length);
            }
        }
        // Counts only records that produced at least one node.
        int records = 0;
        for (List<Tlv.Node> record : activeReadRecords) {
            if (!record.isEmpty()) {
                records++;
            }
        }
        return new Summary(selectedAid, label == null ? network : label, network, pan, expiry,
                effective, holder, country, currency, balance,
                aip == null ? null : Hex.string(aip), afl == null ? null : Hex.string(afl),
                records, warnings);
    }

    /**
     * Emits lines in a fixed order. Label, network, AID, PAN (masked or replaced by placeholder
     * text), currency and record count always appear; optional fields appear only when non-null,
     * and each warning gets its own line.
     */
    public static List<String> displayLines(Summary summary) {
        List<String> lines = new ArrayList<>();
        lines.add("应用：" + summary.label());
        lines.add("卡组织：" + summary.network());
        lines.add("AID：" + summary.aid());
        lines.add("卡号：" + (summary.pan() == null ? "芯片未公开" : summary.maskedPan()));
        if (summary.expiry() != null) {
            lines.add("有效期：" + summary.expiry());
        }
        if (summary.effective() != null) {
            lines.add("应用生效：" + summary.effective());
        }
        if (summary.holder() != null) {
            lines.add("持卡人：" + summary.holder());
        }
        if (summary.country() != null) {
            lines.add("发卡国家：" + summary.country());
        }
        lines.add("应用货币：" + summary.currency());
        if (summary.balanceText() != null) {
            lines.add("电子现金余额：" + summary.balanceText());
        }
        if (summary.aip() != null) {
            lines.add("AIP：" + summary.aip());
        }
        if (summary.afl() != null) {
            lines.add("AFL：" + summary.afl());
        }
        lines.add("读取记录：" + summary.records() + " 条");
        for (String warning : summary.warnings()) {
            lines.add("提示：" + warning);
        }
        return lines;
    }

    /**
     * Stores only nodes without children, so templates don't shadow their contents; putIfAbsent
     * keeps the first value of a repeated tag, which sets summarize's precedence.
     */
    private static void collect(List<Tlv.Node> nodes, Map<Integer, byte[]> output) {
        for (Tlv.Node node : Tlv.walk(nodes)) {
            if (node.children.isEmpty()) {
                output.putIfAbsent(node.tag, node.value);
            }
        }
    }

    /**
     * Same failure-to-empty rule as parseDirectory, applied to the GPO payload.
     */
    private static List<Tlv.Node> safeParse(byte[] value) {
        try {
            return Tlv.parse(value);
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * The first matching tag from the tree, as trimmed printable ASCII; null when the tag is
     * absent or its text is blank.
     */
    private static String asciiTag(List<Tlv.Node> nodes, int tag) {
        byte[] value = Tlv.first(nodes, tag);
        return value == null ? null : nonBlank(Hex.ascii(value));
    }

    private static String asciiTagFromMap(Map<Integer, byte[]> values, int tag) {
        return values.containsKey(tag) ? nonBlank(Hex.ascii(values.get(tag))) : null;
    }

    private static String decodePan(byte[] value) {
        if (value == null) {
            return null;
        }
        // Trailing F nibbles pad an odd or short account number.
        String pan = Hex.string(value).replaceAll("F+$", "");
        // Any remaining non-digit nibble, or a length outside 12 to 19, rejects the value; for
        // example, 12 34 56 78 90 12 34 5F gives the 15 digits 123456789012345.
        return pan.matches("\\d{12,19}") ? pan : null;
    }

    /**
     * Turns track 2 data into text: nibbles D and E both become 'D', nibbles A to C and F are
     * dropped. For example, 12 34 D2 51 2F gives "1234D2512".
     */
    private static String decodeTrack2(byte[] value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) {
            int high = b >> 4 & 0x0F;
            int low = b & 0x0F;
            appendTrackNibble(out, high);
            appendTrackNibble(out, low);
        }
        return out.toString();
    }

    private static void appendTrackNibble(StringBuilder out, int nibble) {
        if (nibble <= 9) {
            out.append((char) ('0' + nibble));
        } else if (nibble == 0x0D || nibble == 0x0E) {
            out.append('D');
        }
    }

    /**
     * Reads the first three bytes as YYMMDD BCD, places the year in 2000 to 2099, and returns the
     * last day of that month in ISO form. The day digits are ignored, and February follows leap
     * years. Any non-digit nibble gives null.
     */
    public static String decodeExpiry(byte[] value) {
        if (value == null || value.length < 3) {
            return null;
        }
        String bcd = Hex.bcd(value).substring(0, 6);
        if (!bcd.matches("\\d{6}")) {
            return null;
        }
        try {
            int year = 2000 + Integer.parseInt(bcd.substring(0, 2));
            int month = Integer.parseInt(bcd.substring(2, 4));
            // A month of 00 or above 12 makes LocalDate.of throw, which the catch turns into null.
            return LocalDate.of(year, month, 1).plusMonths(1).minusDays(1).toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Takes YYMM from the four characters after the separator and applies the same end-of-month
     * rule. Math.max picks whichever separator is present, since the missing one's indexOf is -1.
     */
    private static String expiryFromTrack2(String track2) {
        int separator = Math.max(track2.indexOf('D'), track2.indexOf('='));
        if (separator < 0 || track2.length() < separator + 5) {
            return null;
        }
        String yymm = track2.substring(separator + 1, separator + 5);
        if (!yymm.matches("\\d{4}")) {
            return null;
        }
        try {
            return LocalDate.of(2000 + Integer.parseInt(yymm.substring(0, 2)),
                    Integer.parseInt(yymm.substring(2, 4)), 1)
                    .plusMonths(1).minusDays(1).toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Prefers the BCD reading with non-decimal nibbles removed, so 08 40 gives "0840". Only when
     * no nibble is a decimal digit does it fall back to the ASCII text.
     */
    private static String bcdOrAscii(byte[] value) {
        if (value == null) {
            return null;
        }
        String bcd = Hex.bcd(value).replace("?", "");
        return nonBlank(bcd.isEmpty() ? Hex.ascii(value) : bcd);
    }

    /**
     * Keeps digits only and strips leading zeros while more than three remain; only an exact
     * three-digit result is returned. For example, "0840" gives "840", while "12" and "1234" give
     * null.
     */
    private static String numericCode(String value) {
        if (value == null) {
            return null;
        }
        String result = value.replaceAll("\\D", "");
        while (result.length() > 3 && result.startsWith("0")) {
            result = result.substring(1);
        }
        return result.length() == 3 ? result : null;
    }

    /** Converts the raw balance to hundredths of the currency unit. */
    private static Long decodeBalance(byte[] value, int exponent) {
        if (value == null) {
            return null;
        }
        long raw;
        // Six bytes are read as 12 BCD digits, four as an unsigned 32-bit amount, and eight as the
        // unsigned amount in their last four bytes; any other length gives null.
        if (value.length == 6) {
            String digits = Hex.bcd(value);
            if (!digits.matches("\\d{12}")) {
                return null;
            }
            raw = Long.parseLong(digits);
        } else if (value.length == 4) {
            raw = binaryLong(value, 0);
        } else if (value.length == 8) {
            raw = binaryLong(value, 4);
        } else {
            return null;
        }
        // Rescales to two decimals. Exponent 0 multiplies by 100, so 500 becomes 50000; exponent 2
        // leaves the amount unchanged; exponent 3 divides by 10 and truncates, so 12345 becomes
        // 1234.
        int displayExponent = Math.max(0, Math.min(exponent, 3));
        int shift = 2 - displayExponent;
        if (shift >= 0) {
            for (int i = 0; i < shift; i++) {
                raw *= 10L;
            }
            return raw;
        }
        long divisor = 1L;
        for (int i = 0; i < -shift; i++) {
            divisor *= 10L;
        }
        return raw / divisor;
    }

    /**
     * Big-endian unsigned read of four bytes starting at offset; the 0xFFL mask stops sign
     * extension, so FF FF FF FF gives 4294967295.
     */
    private static long binaryLong(byte[] value, int offset) {
        long result = 0L;
        for (int i = offset; i < offset + 4; i++) {
            result = result << 8 | value[i] & 0xFFL;
        }
        return result;
    }

    /**
     * The AID prefix decides the network. Only when no prefix matches does a label containing
     * "unionpay" in any case select UnionPay; otherwise a generic name is returned.
     */
    private static String networkOf(String aid, String label) {
        String upper = aid.toUpperCase(Locale.ROOT);
        if (upper.startsWith("A000000333")) {
            return "中国银联";
        }
        if (upper.startsWith("A000000003")) {
            return "Visa";
        }
        if (upper.startsWith("A000000004")) {
            return "Mastercard";
        }
        if (upper.startsWith("A000000025")) {
            return "American Express";
        }
        if (upper.startsWith("A000000065")) {
            return "JCB";
        }
        if (upper.startsWith("A000000152")) {
            return "Discover";
        }
        return label != null && label.toLowerCase(Locale.ROOT).contains("unionpay") ? "中国银联" : "其他支付应用";
    }

    /**
     * Maps ISO 4217 numeric codes to alphabetic codes; null gives CNY and unknown codes pass
     * through unchanged. The result is therefore never null, which the switch in defaultExponent
     * needs.
     */
    public static String currencyIso(String numericCode) {
        if (numericCode == null) {
            return "CNY";
        }
        return switch (numericCode) {
            case "156" -> "CNY";
            case "344" -> "HKD";
            case "446" -> "MOP";
            case "158" -> "TWD";
            case "840" -> "USD";
            case "978" -> "EUR";
            case "826" -> "GBP";
            case "392" -> "JPY";
            case "410" -> "KRW";
            case "702" -> "SGD";
            case "764" -> "THB";
            case "458" -> "MYR";
            case "036" -> "AUD";
            case "124" -> "CAD";
            case "756" -> "CHF";
            case "643" -> "RUB";
            default -> numericCode;
        };
    }

    /**
     * Only JPY and KRW get exponent 0; every other string, including unmapped numeric codes, gets
     * 2.
     */
    private static int defaultExponent(String currency) {
        return switch (currency) {
            case "JPY", "KRW" -> 0;
            default -> 2;
        };
    }

    /**
     * Names a few ISO 3166 numeric country codes; other codes are returned unchanged and null
     * stays null.
     */
    private static String countryName(String code) {
        if (code == null) {
            return null;
        }
        return switch (code) {
            case "156" -> "中国";
            case "344" -> "中国香港";
            case "446" -> "中国澳门";
            case "158" -> "中国台湾";
            case "840" -> "美国";
            case "826" -> "英国";
            case "392" -> "日本";
            case "410" -> "韩国";
            case "702" -> "新加坡";
            case "764" -> "泰国";
            default -> code;
        };
    }

    /**
     * Blank results become null, so empty labels and holder names count as absent.
     */
    private static String nonBlank(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
