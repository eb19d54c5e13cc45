/*
 * Parses BER-TLV bytes into trees of nodes, flattens them for tag lookup, reads data object lists
 * into tag, length and offset entries, and builds the byte arrays for SELECT by AID, READ RECORD
 * and GET DATA commands. parse drives parseOne through a shared one-element offset array and
 * recurses through parse for constructed values. walk, first and values then search the resulting
 * list depth first. The command builders hold no state and work independently.
 */
package com.garnovio.windows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small ASN.1 BER/TLV and EMV-command helper.
 */
public final class Tlv {
    private Tlv() {}

    public static final class Node {
        public final int tag;
        public final byte[] value;
        public final List<Node> children;

        Node(int tag, byte[] value, List<Node> children) {
            this.tag = tag;
            this.value = value;
            this.children = children;
        }

        /** The constructed bit is read from the first tag byte, so 9F38 is primitive. */
        public boolean isConstructed() {
            // Shifts a multi-byte tag right until only its leading byte remains, so 0x9F38 becomes
            // 0x9F, whose 0x20 bit is clear.
            int firstByte = tag;
            while ((firstByte & ~0xff) != 0) firstByte >>>= 8;
            return !children.isEmpty() || (firstByte & 0x20) != 0;
        }
    }

    public static final class DolEntry {
        public final int tag;
        public final int length;
        /** Byte offset inside the built TDOL/PDOL data object list. */
        public final int offset;

        DolEntry(int tag, int length, int offset) {
            this.tag = tag;
            this.length = length;
            this.offset = offset;
        }
    }

    public static List<Node> parse(byte[] data) {
        List<Node> nodes = new ArrayList<>();
        // A one-element array lets parseOne advance the caller's position; parsing stops at the
        // first null, so trailing bytes that do not form a whole element are dropped.
        int[] offset = {0};
        while (offset[0] < data.length) {
            Node node = parseOne(data, offset, 0);
            if (node == null) break;
            nodes.add(node);
        }
        return nodes;
    }

    private static Node parseOne(byte[] data, int[] offset, int depth) {
        // At least a tag byte and a length byte must remain.
        if (depth > 8 || offset[0] + 2 > data.length) return null;
        int pos = offset[0];
        int firstByte = data[pos++] & 0xff;
        int tag = firstByte;
        // Low five bits all set mean more tag bytes follow, read while their high bit is set and
        // capped at four bytes in total; 9F 38 yields 0x9F38.
        if ((firstByte & 0x1f) == 0x1f) {
            int parts = 1;
            do {
                if (pos >= data.length || parts >= 4) break;
                int next = data[pos++] & 0xff;
                tag = (tag << 8) | next;
                parts++;
                if ((next & 0x80) == 0) break;
            } while (true);
        }
        if (pos >= data.length) return null;
        int length = data[pos++] & 0xff;
        // Long form: the low seven bits count the length bytes that follow, and only 1 to 3 are
        // accepted; 81 C8 gives length 200.
        if (length >= 0x80) {
            int count = length & 0x7f;
            if (count == 0 || count > 3 || pos + count > data.length) return null;
            length = 0;
            for (int i = 0; i < count; i++) length = (length << 8) | (data[pos++] & 0xff);
        }
        if (length < 0 || pos + length > data.length) return null;
        byte[] value = new byte[length];
        System.arraycopy(data, pos, value, 0, length);
        int next = pos + length;
        // The constructed bit is taken from the first tag byte.
        List<Node> children = (firstByte & 0x20) != 0 && length > 0 ? parse(value) : new ArrayList<>();
        offset[0] = next;
        return new Node(tag, value, children);
    }

    public static List<Node> walk(List<Node> nodes) {
        List<Node> out = new ArrayList<>();
        for (Node node : nodes) {
            out.add(node);
            // Pre-order: each node comes before its descendants.
            if (!node.children.isEmpty()) out.addAll(walk(node.children));
        }
        return out;
    }

    public static byte[] first(List<Node> nodes, int tag) {
        // Returns the value of the first depth-first match, or null if none.
        for (Node node : walk(nodes)) if (node.tag == tag) return node.value;
        return null;
    }

    public static Map<Integer, byte[]> values(List<Node> nodes) {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        for (Node node : walk(nodes)) {
            // Only leaves are kept, the first occurrence of a tag wins, and insertion order is
            // preserved.
            if (node.children.isEmpty()) out.putIfAbsent(node.tag, node.value);
        }
        return out;
    }

    public static List<DolEntry> parseDol(byte[] data) {
        List<DolEntry> out = new ArrayList<>();
        int pos = 0;
        int offset = 0;
        // A DOL holds tags and lengths with no values; offset sums the lengths so far, so 9F02 06
        // then 5F2A 02 gives offsets 0 and 6.
        while (pos < data.length) {
            int tag = data[pos++] & 0xff;
            if ((tag & 0x1f) == 0x1f) {
                do {
                    if (pos >= data.length) break;
                    int next = data[pos++] & 0xff;
                    tag = (tag << 8) | next;
                    if ((next & 0x80) == 0) break;
                } while (true);
            }
            // A tag without its length byte makes the whole result empty.
            if (pos >= data.length) return List.of();
            int length = data[pos++] & 0xff;
            if (length > 0x7f) return List.of(); // Do not guess long lengths in DOLs.
            out.add(new DolEntry(tag, length, offset));
            offset += length;
        }
        return out;
    }

    public static byte[] selectAid(String aidHex) {
        byte[] aid = Hex.bytes(aidHex);
        if (aid.length == 0 || aid.length > 16) {
            throw new IllegalArgumentException("AID 长度必须在 1–16 字节之间");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Command bytes are CLA 00, INS A4, P1 04, P2 00, then Lc, the AID and Le 00.
        out.write(0x00);
        out.write(0xA4);
        out.write(0x04);
        out.write(0x00);
        out.write(aid.length);
        out.writeBytes(aid);
        out.write(0x00);
        return out.toByteArray();
    }

    public static byte[] readRecord(int shortFileIdentifier, int recordNumber) {
        if (shortFileIdentifier < 1 || shortFileIdentifier > 30) {
            throw new IllegalArgumentException("SFI 必须在 1–30 之间");
        }
        if (recordNumber < 1 || recordNumber > 255) {
            throw new IllegalArgumentException("记录号必须在 1–255 之间");
        }
        // P2 holds the SFI in its upper five bits with binary 100 below, so SFI 1 gives 0x0C.
        return new byte[]{0x00, (byte) 0xB2, (byte) recordNumber,
                (byte) ((shortFileIdentifier << 3) | 0x04), 0x00};
    }

    public static byte[] getData(int tag) {
        // Only the low two bytes of tag become P1 and P2, so 0x9F36 gives 9F 36.
        return new byte[]{(byte) 0x80, (byte) 0xCA,
                (byte) ((tag >> 8) & 0xff), (byte) (tag & 0xff), 0x00};
    }

}
