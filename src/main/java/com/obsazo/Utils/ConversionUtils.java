/*
 * Converts between "/"-delimited strings and typed arrays, between bytes and hex or bit strings,
 * and between byte and short arrays in a chosen byte order. Every method is static and keeps no
 * state.
 */
package com.obsazo.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConversionUtils {

    // ***********************************************************************************
    // Convert delimited string To Array and vice-versa
    // ***********************************************************************************

    public static String ArrayToString(Object[] array) {
        // Joins with "/" and adds no trailing separator: {"a", 1, true} gives "a/1/true", an empty
        // array gives "", and a null element appears as "null".
        String result = "";
        boolean isFirst = true;

        for (int i = 0; i < array.length; i++ ) {
            if (isFirst){
                isFirst = false;
                result += array[i];
            } else {
                result += "/" + array[i];
            }
        }

        return result;
    }

    public static Long[] StringToLongArray(String value){
        // An empty input splits to one empty string, which parseLong rejects with
        // NumberFormatException; the same holds for the integer and float versions.
        String[] strArray = value.split("/");
        Long[] array = new Long[strArray.length];

        for (int i = 0; i < strArray.length; i++)
            array[i] = Long.parseLong(strArray[i]);

        return array;
    }

    public static Integer[] StringToIntegerArray(String value){
        String[] strArray = value.split("/");
        Integer[] array = new Integer[strArray.length];

        for (int i = 0; i < strArray.length; i++)
            array[i] = Integer.parseInt(strArray[i]);

        return array;
    }

    public static Float[] StringToFloatArray(String value){
        String[] strArray = value.split("/");
        Float[] array = new Float[strArray.length];

        for (int i = 0; i < strArray.length; i++)
            array[i] = Float.parseFloat(strArray[i]);

        return array;
    }

    public static Boolean[] StringToBoolArray(String value){
        // parseBoolean returns true only for "true" in any letter case, so any other token,
        // including an empty one, becomes false instead of raising an error.
        String[] strArray = value.split("/");
        Boolean[] array = new Boolean[strArray.length];

        for (int i = 0; i < strArray.length; i++)
            array[i] = Boolean.parseBoolean(strArray[i]);

        return array;
    }


    public static String BytesToString(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();

        for (byte byteChar : bytes)
            buffer.append(String.format("%02x", byteChar & 0xFF));

        return buffer.toString();
    }

    public static byte[] StringToBytes(String value){
        int len = value.length();
        // Expects an even length: "0aff" gives {0x0A, (byte)0xFF}. An odd length throws on
        // charAt(i + 1). A non-hex character gets -1 from Character.digit and so produces a wrong
        // byte, not an error.
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4)
                    + Character.digit(value.charAt(i + 1), 16));
        }

        return data;
    }

    public static String ByteToBits(byte data) {

        StringBuilder buffer = new StringBuilder(8);

        for (int bit = 0; bit < 8; bit++) {
            // Shifting left by bit moves each bit into the 0x80 position in turn, so the result
            // reads most significant bit first: 0x05 gives "00000101".
            if (((data << (bit % 8)) & 0x80) == 0) {
                buffer.append('0');
            } else {
                buffer.append('1');
            }
        }

        return buffer.toString();
    }

    public static String BytesToBits(byte[] bytes) {

        StringBuilder buffer = new StringBuilder(bytes.length * 8);

        for (int bit = 0; bit < 8 * bytes.length; bit++) {
            // bit / 8 picks the byte and bit % 8 the position inside it, so {(byte)0x80, 0x01}
            // gives "1000000000000001".
            if (((bytes[bit / 8] << (bit % 8)) & 0x80) == 0) {
                buffer.append('0');
            } else {
                buffer.append('1');
            }
        }

        return buffer.toString();

    }

    public static byte[] LittleToBigEndian(byte[] bytes) {
        // step through the array, swapping first with last, second with
        // second-last, etc to the mid-point.

        int start = 0;
        // Reverses the array in place and returns that same array, so the caller's array changes,
        // and the same swap serves either direction. An empty array leaves end at -1 and skips the
        // loop.
        int end = bytes.length - 1;

        while ( start < end )
        {
            byte temp;

            temp = bytes[start];
            bytes[start] = bytes[end];
            bytes[end] = temp;

            start++;
            end--;
        }

        return bytes;
    }

    // Conversion of short array to byte array...
    public static byte[] ShortsToBytes(short[] shorts, ByteOrder byteOrder){
        // Each short becomes two bytes in the given order: 0x0102 gives {0x01, 0x02} for
        // BIG_ENDIAN and {0x02, 0x01} for LITTLE_ENDIAN.
        byte[] bytes = new byte[shorts.length * 2];
        ByteBuffer.wrap(bytes).order(byteOrder)
                .asShortBuffer()
                .put(shorts);
        return bytes;
    }

    // Conversion of byte array to short array...
    public static short[] BytesToShorts(byte[] bytes, ByteOrder byteOrder){
        // The length is rounded down, so a trailing odd byte is ignored.
        short[] shorts = new short[bytes.length/2];
        ByteBuffer.wrap(bytes).order(byteOrder).asShortBuffer().get(shorts);
        return shorts;
    }

}
