/*
 * Tests PcscService.Session's APDU handling against ScriptedCard, an in-memory Card. Its basic
 * channel records each command in hex and answers with the next queued response, or 9000 once the
 * queue is empty. The session helper wraps it in a terminal that always reports a card, so
 * transmit, the exchange log and the read-only refusal all run without a reader. The last test
 * instead reads a card without a PPSE from the virtual reader in slot 1, driving the whole
 * readCard path.
 */
package com.garnovio.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

class PcscServiceTest {
    /** A card that answers from a script and remembers every command that reached it. */
    private static final class ScriptedCard extends Card {
        /**
         * Answers are consumed front to back, so a test adds them all before transmitting.
         */
        final Deque<String> answers = new ArrayDeque<>();
        final List<String> received = new ArrayList<>();

        private final CardChannel channel = new CardChannel() {
            @Override public Card getCard() { return ScriptedCard.this; }
            @Override public int getChannelNumber() { return 0; }
            @Override public ResponseAPDU transmit(CommandAPDU command) {
                received.add(Hex.string(command.getBytes()));
                // An empty queue answers plain 9000, so tests that only count commands need no
                // script.
                return new ResponseAPDU(Hex.bytes(answers.isEmpty() ? "9000" : answers.poll()));
            }
            @Override public int transmit(ByteBuffer command, ByteBuffer response) { throw new UnsupportedOperationException(); }
            @Override public void close() { }
        };

        /**
         * The ATR and protocol are fixed values. Logical channels, control commands and buffer
         * transmits throw, so any use of them fails the test.
         */
        @Override public ATR getATR() { return new ATR(Hex.bytes("3B80800101")); }
        @Override public String getProtocol() { return "T=1"; }
        @Override public CardChannel getBasicChannel() { return channel; }
        @Override public CardChannel openLogicalChannel() { throw new UnsupportedOperationException(); }
        @Override public void beginExclusive() { }
        @Override public void endExclusive() { }
        @Override public byte[] transmitControlCommand(int code, byte[] command) { throw new UnsupportedOperationException(); }
        @Override public void disconnect(boolean reset) { }
    }

    private static PcscService.Session session(ScriptedCard card) {
        CardTerminal terminal = new CardTerminal() {
            @Override public String getName() { return "scripted"; }
            @Override public Card connect(String protocol) { return card; }
            @Override public boolean isCardPresent() { return true; }
            @Override public boolean waitForCardPresent(long timeout) { return true; }
            @Override public boolean waitForCardAbsent(long timeout) { return false; }
        };
        // The Session is built directly from this terminal and card, bypassing
        // PcscService.connect.
        return new PcscService.Session(terminal, card);
    }

    @Test
    void wrongLengthIsResentOnceWithTheLengthTheCardAsksFor() throws Exception {
        ScriptedCard card = new ScriptedCard();
        // The 6C03 answer asks for Le 03, so the command is resent once with its last byte changed
        // to 03, and the AA sent with 6C03 is discarded. The log keeps one entry: the original
        // command, the final answer and SW 9000.
        card.answers.addAll(List.of("AA6C03", "0102039000"));
        PcscService.Session session = session(card);
        PcscService.ApduResult result = session.transmit(Hex.bytes("00B2010C00"), "read");
        assertEquals(List.of("00B2010C00", "00B2010C03"), card.received);
        assertEquals("010203", Hex.string(result.data()));
        assertEquals(List.of(new PcscService.Exchange("00B2010C00", "0102039000", 0x9000, "read")), session.exchanges());
    }

    @Test
    void moreDataIsFetchedWithGetResponseAndJoined() throws Exception {
        ScriptedCard card = new ScriptedCard();
        // Each 61xx answer says how many bytes are still waiting. 6102 brings GET RESPONSE with Le
        // 02, then 6101 brings one with Le 01, and the data parts 0102, 0304 and 05 are joined in
        // order.
        card.answers.addAll(List.of("01026102", "03046101", "059000"));
        PcscService.Session session = session(card);
        PcscService.ApduResult result = session.transmit(Hex.bytes("00A4040007A000000003101000"), null);
        assertEquals(List.of("00A4040007A000000003101000", "00C0000002", "00C0000001"), card.received);
        assertEquals("0102030405", Hex.string(result.data()));
        assertTrue(result.ok());
        assertEquals("GET RESPONSE", session.exchanges().get(0).note());
    }

    @Test
    void aWriteInstructionNeverReachesTheCard() {
        ScriptedCard card = new ScriptedCard();
        PcscService.Session session = session(card);
        // INS D6 is refused before transmitting, so the card receives nothing and the log stays
        // empty.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> session.transmit(Hex.bytes("00D6000001FF"), null));
        assertTrue(refused.getMessage().startsWith("只读限制：INS D6 被拒绝"), refused.getMessage());
        assertTrue(card.received.isEmpty());
        assertTrue(session.exchanges().isEmpty());
    }

    @Test
    void theLogKeepsTheLatest240Exchanges() throws Exception {
        PcscService.Session session = session(new ScriptedCard());
        // This makes 241 exchanges in all. The first, 00B2010C00, falls out, and all 240 kept
        // entries are later commands.
        session.transmit(Hex.bytes("00B2010C00"), null);
        for (int i = 0; i < 240; i++) {
            session.transmit(Hex.bytes("00B2020C00"), null);
        }
        assertEquals(240, session.exchanges().size());
        assertEquals("00B2020C00", session.exchanges().get(0).command());
    }

    @Test
    void withoutAPpseTheKnownAidsAreProbedAndTheOneFoundIsRead() throws Exception {
        // probe-card.txt offers no payment application through the PPSE, so readCard probes known
        // AIDs instead. The Mastercard AID is the one that answers; its label is marked as probed
        // and the first warning records the PPSE failure.
        Process card = StandIns.insertCard("src/test/resources/probe-card.txt", 1);
        try (PcscService.Session session = PcscService.connect(StandIns.reader(1))) {
            PcscService.ReadResult result = session.readCard();
            assertEquals(List.of(new EmvCard.AppEntry("A0000000041010", "Mastercard（探测）", 5)), result.applications());
            assertTrue(result.warnings().get(0).startsWith("PPSE 无响应或没有支付应用"), result.warnings().toString());
            EmvCard.Summary summary = result.summaries().get(0);
            assertEquals("MASTERCARD", summary.label());
            assertEquals("5413330089010434", summary.pan());
            assertEquals("2030-11-30", summary.expiry());
            assertEquals(1, summary.records());
        } finally {
            StandIns.removeCard(card, 1);
        }
    }
}
