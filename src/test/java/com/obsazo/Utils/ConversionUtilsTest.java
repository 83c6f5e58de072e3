/*
 * Unit tests of ConversionUtils. They cover round trips between arrays and "/"-joined strings,
 * between bytes and lowercase hex or bit strings, and byte-order swaps. They then check the
 * documented results for empty, null, trailing, odd-length and malformed input.
 */
package com.obsazo.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteOrder;

/**
 * The conversions behind the "/"-delimited, hex and bit strings exchanged with Unity.
 */
public class ConversionUtilsTest {

    @Test
    public void convertsBothWays() {
        assertEquals("1/2/3", ConversionUtils.ArrayToString(new Object[]{1, 2, 3}));
        assertArrayEquals(new Long[]{1L, -2L}, ConversionUtils.StringToLongArray("1/-2"));
        assertArrayEquals(new Integer[]{1, 2}, ConversionUtils.StringToIntegerArray("1/2"));
        assertArrayEquals(new Float[]{1.5f, 2f}, ConversionUtils.StringToFloatArray("1.5/2"));
        // Only "true", in any letter case, parses as true; "yes" becomes false rather than
        // failing.
        assertArrayEquals(new Boolean[]{true, true, false}, ConversionUtils.StringToBoolArray("true/TRUE/yes"));

        assertEquals("0aff", ConversionUtils.BytesToString(new byte[]{0x0a, (byte) 0xff}));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, ConversionUtils.StringToBytes("0aFF"));
        // Bits are written most significant first: 0x85 is 1000 0101.
        assertEquals("10000101", ConversionUtils.ByteToBits((byte) 0x85));
        assertEquals("0000000110000000", ConversionUtils.BytesToBits(new byte[]{1, (byte) 0x80}));

        byte[] bytes = {1, 2, 3};
        // LittleToBigEndian reverses the array in place and returns the same object.
        assertSame(bytes, ConversionUtils.LittleToBigEndian(bytes));
        assertArrayEquals(new byte[]{3, 2, 1}, bytes);
        short[] shorts = {0x0102, (short) 0xfffe};
        // 0x0102 splits into 1, 2 big-endian and 2, 1 little-endian; 0xfffe splits into -1, -2.
        assertArrayEquals(new byte[]{1, 2, -1, -2}, ConversionUtils.ShortsToBytes(shorts, ByteOrder.BIG_ENDIAN));
        assertArrayEquals(new byte[]{2, 1, -2, -1}, ConversionUtils.ShortsToBytes(shorts, ByteOrder.LITTLE_ENDIAN));
        assertArrayEquals(shorts, ConversionUtils.BytesToShorts(new byte[]{2, 1, -2, -1}, ByteOrder.LITTLE_ENDIAN));
    }

    @Test
    public void edgeCasesAsDocumented() {
        assertEquals("", ConversionUtils.ArrayToString(new Object[0]));
        assertEquals("null/1", ConversionUtils.ArrayToString(new Object[]{null, 1}));
        // A trailing "/" adds no empty element.
        assertArrayEquals(new Long[]{1L, 2L}, ConversionUtils.StringToLongArray("1/2/"));
        // With three bytes the unpaired last byte is dropped: 1, 2 make 0x0102 big-endian.
        assertArrayEquals(new short[]{0x0102},
                ConversionUtils.BytesToShorts(new byte[]{1, 2, 3}, ByteOrder.BIG_ENDIAN));
        // An empty string is not read as an empty array; parsing it throws.
        assertThrows(NumberFormatException.class, () -> ConversionUtils.StringToLongArray(""));
        // Odd-length hex fails with StringIndexOutOfBoundsException, not a parse error.
        assertThrows(StringIndexOutOfBoundsException.class, () -> ConversionUtils.StringToBytes("abc"));
    }
}
