/*
 * Checks Tlv's BER-TLV parsing, tree walk, DOL reading and APDU builders on hex written inline.
 */
package com.garnovio.windows;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TlvTest {
    @Test
    void longLengthsAndMultiByteTags() {
        // 9F has all five low tag bits set, so the tag continues into the next byte, giving
        // 0x9F38, and 81 80 is a long length of 128. In DF 81 01, the 81 has its top bit set, so
        // the tag runs on to 01, and 82 01 00 gives a length of 256.
        List<Tlv.Node> nodes = Tlv.parse(Hex.bytes("9F388180" + "00".repeat(128) + "DF8101820100" + "11".repeat(256)));
        assertEquals(2, nodes.size());
        assertEquals(0x9F38, nodes.get(0).tag);
        assertEquals(128, nodes.get(0).value.length);
        assertEquals(0xDF8101, nodes.get(1).tag);
        assertEquals(256, nodes.get(1).value.length);
        // The first tag byte alone says constructed: 9F38 is primitive, BF0C constructed.
        assertFalse(nodes.get(0).isConstructed());
        assertTrue(Tlv.parse(Hex.bytes("BF0C00")).get(0).isConstructed());
    }

    @Test
    void parseStopsAtTruncationAndKeepsTheNodesBeforeIt() {
        // In the first case, 5F24 declares 5 bytes but only 2 remain. In the second, the lone 9F
        // lacks its second tag byte. The length 80 and the four-byte length 84 also end parsing.
        // Every case keeps the 5A before the break.
        assertEquals(1, Tlv.parse(Hex.bytes("5A0112 5F2405 3012")).size());
        assertEquals(1, Tlv.parse(Hex.bytes("5A0112 9F")).size());
        assertEquals(1, Tlv.parse(Hex.bytes("5A0112 5A80 12")).size());
        assertEquals(1, Tlv.parse(Hex.bytes("5A0112 5A8400000001 12")).size());
    }

    @Test
    void walkListsParentsFirstAndTheFirstLeafValueWins() {
        // 6F's 12 bytes hold 84 and A5, with two 50s inside A5, and a third 50 sits at the top
        // level. The walk goes depth-first with parents first, so the first 50 reached carries A.
        // values keeps only leaf tags in first-seen order, so 6F and A5 are absent.
        List<Tlv.Node> nodes = Tlv.parse(Hex.bytes("6F0C 8402A000 A506 500141 500142  500143"));
        assertArrayEquals(new byte[]{'A'}, Tlv.first(nodes, 0x50));
        Map<Integer, byte[]> values = Tlv.values(nodes);
        assertEquals(List.of(0x84, 0x50), List.copyOf(values.keySet()));
        assertArrayEquals(new byte[]{'A'}, values.get(0x50));
        assertFalse(Tlv.walk(nodes).get(0).children.isEmpty());
    }

    @Test
    void dolOffsetsAccumulateAndABadEntryEmptiesTheList() {
        // Offsets add up the lengths before each entry: 9F02 at 0 with 6 bytes, 5F2A at 6 with 2,
        // and 9A at 8.
        List<Tlv.DolEntry> dol = Tlv.parseDol(Hex.bytes("9F0206 5F2A02 9A03"));
        assertEquals(List.of(0x9F02, 0x5F2A, 0x9A), dol.stream().map(entry -> entry.tag).toList());
        assertEquals(List.of(0, 6, 8), dol.stream().map(entry -> entry.offset).toList());
        // A missing length byte, or a long-form 81, empties the whole result rather than giving a
        // partial list.
        assertTrue(Tlv.parseDol(Hex.bytes("9F0206 5F2A")).isEmpty());
        assertTrue(Tlv.parseDol(Hex.bytes("9F0206 9F0381")).isEmpty());
    }

    @Test
    void commandBuildersEncodeAndCheckTheirFields() {
        // The 17-byte AID in the next line is refused.
        assertEquals("00A4040007A000000003101000", Hex.string(Tlv.selectAid("A0000000031010")));
        assertThrows(IllegalArgumentException.class, () -> Tlv.selectAid("A0".repeat(17)));
        // P2 is the SFI times eight plus 4: 2 × 8 + 4 = 20 = 0x14. SFI 31 and record 0 are both
        // refused.
        assertEquals("00B2021400", Hex.string(Tlv.readRecord(2, 2)));
        assertThrows(IllegalArgumentException.class, () -> Tlv.readRecord(31, 1));
        assertThrows(IllegalArgumentException.class, () -> Tlv.readRecord(1, 0));
    }
}
