/*
 * Checks Hex's conversions between text and bytes and its masking of card numbers.
 */
package com.garnovio.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HexTest {
    @Test
    void bytesDropsSeparatorsAndRejectsAnOddDigitCount() {
        // Spaces, colons and dashes are dropped and lower-case digits are accepted. A null input
        // gives an empty array.
        assertEquals("00A40400", Hex.string(Hex.bytes(" 00 a4:04-00 ")));
        assertEquals(0, Hex.bytes(null).length);
        assertThrows(IllegalArgumentException.class, () -> Hex.bytes("00A"));
    }

    @Test
    void bcdMarksNonDigitNibblesAndAsciiBlanksUnprintableBytes() {
        // The F nibble of 0xF5 is not a decimal digit, so it shows as "?". The bytes 0x00, 0x01
        // and 0x7F become blanks, and only the blank between A and B remains in the result.
        assertEquals("62?5", Hex.bcd(new byte[]{0x62, (byte) 0xF5}));
        assertEquals("A B", Hex.ascii(new byte[]{0x00, 'A', 0x01, 'B', 0x7F}));
    }

    @Test
    void maskNumberKeepsSixAndFourDigitsAndHidesShortNumbers() {
        // Nine digits are too few to show six plus four, so the whole number becomes "****".
        assertEquals("621700 **** 1234", Hex.maskNumber("6217000000001234"));
        assertEquals("****", Hex.maskNumber("123456789"));
        assertEquals("芯片未公开", Hex.maskNumber(null));
    }
}
