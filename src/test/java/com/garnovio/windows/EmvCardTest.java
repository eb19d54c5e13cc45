/*
 * Checks EmvCard's decoding on hand-built byte strings, with no reader. The tlv helper writes each
 * element in hex. The summary helper wraps each record in tag 70, parses it with Tlv.parse and
 * hands the records to EmvCard.summarize with a fixed AID and label, so each test varies only the
 * GPO answer and the record tags.
 */
package com.garnovio.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmvCardTest {
    /** One TLV in hex, short-form length. */
    private static String tlv(String tag, String value) {
        // The length is half the hex digit count once spaces are removed. For example, tlv("80",
        // "0080 08010100") gives 80 06 followed by the value with its spaces, which Hex.bytes then
        // drops. Values must stay below 128 bytes to fit this short-form length.
        return tag + String.format("%02X", value.replace(" ", "").length() / 2) + value;
    }

    private static EmvCard.Summary summary(String gpo, String... records) {
        List<List<Tlv.Node>> parsed = new ArrayList<>();
        for (String record : records) {
            parsed.add(Tlv.parse(Hex.bytes(tlv("70", record))));
        }
        // A null gpo is passed on as null, so a test can summarise records alone.
        return EmvCard.summarize("A0000000031010", "VISA", List.of(), parsed,
                gpo == null ? null : Hex.bytes(gpo), new ArrayList<>());
    }

    @Test
    void directoryKeepsPaymentAidsOnceAndSortsByPriority() {
        // A0000000041010 appears twice, with priority 05 and then 02, and only the first entry,
        // priority 5, is expected. The PPSE AID, D2760000850101 and the four-byte A0000000 do not
        // appear at all. The expected order runs priority 1, then 5, then the entry with no
        // priority, and 255 last.
        String directory = tlv("61", tlv("4F", EmvCard.PPSE_AID))
                + tlv("61", tlv("4F", "A0000000041010") + tlv("87", "05"))
                + tlv("61", tlv("4F", "D2760000850101"))
                + tlv("61", tlv("4F", "A0000000031010") + tlv("50", "56495341"))
                + tlv("61", tlv("4F", "A0000000") + tlv("87", "01"))
                + tlv("61", tlv("4F", "A000000025010801") + tlv("87", "FF"))
                + tlv("61", tlv("4F", "A000000333010101") + tlv("87", "01"))
                + tlv("61", tlv("4F", "A0000000041010") + tlv("87", "02"));
        List<EmvCard.AppEntry> apps = EmvCard.parseDirectory(Hex.bytes(tlv("A5", tlv("BF0C", directory))));
        assertEquals(List.of(
                new EmvCard.AppEntry("A000000333010101", null, 1),
                new EmvCard.AppEntry("A0000000041010", null, 5),
                new EmvCard.AppEntry("A0000000031010", "VISA", null),
                new EmvCard.AppEntry("A000000025010801", null, 255)), apps);
    }

    @Test
    void bareAidsCountOnlyWithoutAUsableTemplate() {
        // Two bare 4F tags with no template yield two entries. Once a 61 template is present, a
        // bare 4F beside it is ignored, and an entry without tag 87 has a null priority.
        assertEquals(2, EmvCard.parseDirectory(Hex.bytes(tlv("4F", "A0000000031010") + tlv("4F", "A0000000041010"))).size());
        List<EmvCard.AppEntry> apps = EmvCard.parseDirectory(Hex.bytes(
                tlv("61", tlv("4F", "A000000333010101")) + tlv("4F", "A0000000031010")));
        assertEquals(List.of(new EmvCard.AppEntry("A000000333010101", null, null)), apps);
    }

    @Test
    void pdolDataPadsAndTruncatesEachEntryAndGivesUpPast255Bytes() {
        // Each DOL entry fills exactly its declared length, in order: 2+3+2+2 = 9 bytes, with the
        // unknown DF01 left as zeros. In the second call, three entries of 0x7F = 127 bytes total
        // 381, which is over 255, so the result is an empty array.
        byte[] data = EmvCard.buildPdolData(Hex.bytes("9F6602 9F1A03 9F0902 DF0102"), Hex.bytes("0030"));
        assertEquals("3600" + "015600" + "0030" + "0000", Hex.string(data));
        assertEquals(0, EmvCard.buildPdolData(Hex.bytes("9F027F 9F037F 9F047F"), null).length);
    }

    @Test
    void aflSkipsBadGroupsAndATrailingPart() {
        // The AFL is read in four-byte groups, with the top five bits of the first byte as the
        // SFI. 08010300 is kept as SFI 1, records 1 to 3. Four groups are dropped: 00010100 (SFI
        // 0), 10000100 (first record 0), 18030200 (first record 3 after last record 2) and
        // F8010100 (SFI 31). 20020200 becomes SFI 4, record 2, and the two-byte tail 2801 is
        // ignored.
        List<EmvCard.AflEntry> afl = EmvCard.parseAfl(Hex.bytes(
                "08010300 00010100 10000100 18030200 F8010100 20020200 2801"));
        assertEquals(List.of(new EmvCard.AflEntry(1, 1, 3), new EmvCard.AflEntry(4, 2, 2)), afl);
    }

    @Test
    void track2AndAFormatOneResponseStandInForMissingTags() {
        // Track 2 splits at D: the digits before it are the PAN, and the next four, 2912, give
        // December 2029, whose last day is the expiry. A format-1 GPO answer (tag 80) supplies the
        // AIP as its first two bytes and the AFL as the rest. With only two bytes, neither is set.
        EmvCard.Summary card = summary(tlv("80", "0080 08010100"), tlv("57", "4761739001010119D29122011234567800000F"));
        assertEquals("4761739001010119", card.pan());
        assertEquals("2029-12-31", card.expiry());
        assertEquals("0080", card.aip());
        assertEquals("08010100", card.afl());
        EmvCard.Summary shortFormat = summary(tlv("80", "0080"));
        assertNull(shortFormat.aip());
        assertNull(shortFormat.afl());
    }

    @Test
    void currencyPrefers5F2AThen9F42Then9F51() {
        // 0392, 0978 and 0840 are the ISO 4217 numeric codes for JPY, EUR and USD. With none of
        // the three tags present, the currency is CNY.
        assertEquals("JPY", summary(null, tlv("9F51", "0840") + tlv("9F42", "0978") + tlv("5F2A", "0392")).currency());
        assertEquals("EUR", summary(null, tlv("9F51", "0840") + tlv("9F42", "0978")).currency());
        assertEquals("USD", summary(null, tlv("9F51", "0840")).currency());
        assertEquals("CNY", summary(null, tlv("5A", "4761739001010119")).currency());
    }

    @Test
    void balanceFollowsTheCurrencyExponentUnless9F44GivesOne() {
        // A six-byte 9F79 is read as BCD, so 50 under JPY's exponent 0 shows as 50.00. 9F44 = 02
        // overrides that exponent, giving 0.50. 12345 with exponent 3 is 12.345, shown as 12.34.
        // The four-byte 00000100 comes out as 256, that is, read as binary, and shows as 2.56 with
        // CNY's two decimals.
        assertEquals("50.00 JPY", summary(null, tlv("5F2A", "0392") + tlv("9F79", "000000000050")).balanceText());
        assertEquals("0.50 JPY", summary(null, tlv("5F2A", "0392") + tlv("9F44", "02") + tlv("9F79", "000000000050")).balanceText());
        assertEquals("12.34 CNY", summary(null, tlv("9F44", "03") + tlv("9F79", "000000012345")).balanceText());
        assertEquals("2.56 CNY", summary(null, tlv("9F79", "00000100")).balanceText());
    }

    @Test
    void expiryIsTheLastDayOfTheMonth() {
        // 240215 gives the last day of February 2024, a leap year, so the result is the 29th
        // whatever the day digits say. Month 13 gives null.
        assertEquals("2024-02-29", EmvCard.decodeExpiry(Hex.bytes("240215")));
        assertNull(EmvCard.decodeExpiry(Hex.bytes("241301")));
    }
}
