/*
 * Plain JUnit tests, with no Android runtime, of the static helpers in Utils: hex conversion both
 * ways, hashing, currency formatting and device id generation.
 */
package com.velderia.cellfie.entry.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void hexToBytesAndBack() {
        // Mixed case is accepted. byteArrayToHexString writes lowercase and bytesToHex writes
        // uppercase.
        byte[] bytes = Utils.hexStringToByteArray("0aFF7f");
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x7f}, bytes);
        assertEquals("0aff7f", Utils.byteArrayToHexString(bytes));
        assertEquals("0AFF7F", Utils.bytesToHex(bytes));
        // an odd trailing digit is dropped; empty or null gives null
        assertArrayEquals(new byte[]{(byte) 0xab}, Utils.hexStringToByteArray("ab1"));
        assertNull(Utils.hexStringToByteArray(""));
        assertNull(Utils.hexStringToByteArray(null));
        // The two encoders differ on an empty array: one gives null, the other "".
        assertNull(Utils.byteArrayToHexString(new byte[0]));
        assertEquals("", Utils.bytesToHex(new byte[0]));
    }

    @Test(expected = NumberFormatException.class)
    public void nonHexPairThrows() {
        Utils.hexStringToByteArray("zz");
    }

    @Test
    public void sha256HashString() {
        // Expected to be 64 lowercase hex characters for the input "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.startHashString("abc"));
    }

    @Test
    public void currencyFormatKeepsTheCurrencysFractionDigits() {
        // Code 840 is expected to format with the US$ symbol and two fraction digits, so 1234.5
        // becomes US$1,234.50.
        assertEquals("US$1,234.50", Utils.setNumberFormatCurrency(840).format(1234.5));
    }

    @Test
    public void deviceIdIsAUuidWithoutDashes() {
        // The id should be 32 characters long with no dashes.
        String id = Utils.setDeviceID();
        assertEquals(32, id.length());
        assertEquals(-1, id.indexOf('-'));
    }
}
