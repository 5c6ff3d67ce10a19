/*
 * Encodes and decodes Base64 with the standard alphabet and '=' padding, buffering all output in
 * results. Instances keep running state: bits holds up to three pending input bytes when encoding
 * or four 6-bit values when decoding, and count says how many are held. The end of input is a call
 * with a negative length, or for decoding also an '='; it flushes the partial group and sets eof,
 * after which further calls do nothing. Output is taken with avail and readResults, while the
 * static helpers run one pass plus the end call on a fresh instance.
 */
package net.torrevex.partner.ap.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding). The static members encode on one line, with no
 * line breaks; an instance is the streaming codec behind message.filter.Base64OutputStream: input is
 * fed in chunks, a negative length marks its end, and the output is collected with readResults.
 */
public class Base64 {

    /**
     * The index of each character is its 6-bit value.
     */
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);

    /**
     * Reverse table over ASCII: -1 marks every byte outside the alphabet, which decode then skips,
     * such as line breaks and spaces.
     */
    private static final int[] VALUES = new int[128];

    static {
        java.util.Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    /**
     * A lineLength of 0 turns line breaking off, and separator is only read when lineLength is
     * above 0.
     */
    private final int lineLength;
    private final byte[] separator;
    private final ByteArrayOutputStream results = new ByteArrayOutputStream();
    /**
     * Bits held for the current group; count is 0..2 while encoding and 0..3 while decoding,
     * linePos counts the characters on the current output line, and eof blocks further input.
     */
    private int bits;
    private int count;
    private int linePos;
    private boolean eof;

    public Base64() {
        this(0, null);
    }

    /**
     * @param lineLength output line length when encoding, 0 for one line
     * @param separator bytes written after each output line
     */
    public Base64(int lineLength, byte[] separator) {
        this.lineLength = lineLength;
        this.separator = separator;
    }

    public static String encode(byte[] data) {
        // The output is the standard form, for example the two bytes "Ma" give "TWE=".
        return toBase64(data, true);
    }

    /**
     * @param flag no line breaks (the only form used)
     */
    public static String toBase64(byte[] data, boolean flag) {
        Base64 codec = new Base64();
        codec.encode(data, 0, data.length);
        // The negative length is the end marker that flushes the one or two leftover bytes with
        // padding.
        codec.encode(data, 0, -1);
        return new String(codec.results.toByteArray(), StandardCharsets.US_ASCII);
    }

    public void encode(byte[] in, int off, int len) {
        // Calls after the end marker are ignored, so an instance encodes a single stream.
        if (eof) {
            return;
        }
        if (len < 0) {
            eof = true;
            // One leftover byte is shifted to the top of 24 bits and gives two characters plus
            // "==", for example "M" gives "TQ==".
            if (count == 1) {
                bits <<= 16;
                put(ALPHABET[(bits >> 18) & 63]);
                put(ALPHABET[(bits >> 12) & 63]);
                put((byte) '=');
                put((byte) '=');
            } else if (count == 2) {
                // Two leftover bytes give three characters plus "="; for "Ma", bits becomes
                // 0x4D6100, which splits into 19, 22 and 4, i.e. "TWE".
                bits <<= 8;
                put(ALPHABET[(bits >> 18) & 63]);
                put(ALPHABET[(bits >> 12) & 63]);
                put(ALPHABET[(bits >> 6) & 63]);
                put((byte) '=');
            }
            // Ends a partly filled line with the separator; a full line already got one in put, so
            // it is not doubled.
            if (lineLength > 0 && linePos > 0) {
                results.write(separator, 0, separator.length);
            }
            return;
        }
        for (int i = off; i < off + len; i++) {
            // The mask stops negative bytes from sign-extending into bits.
            bits = (bits << 8) | (in[i] & 0xff);
            if (++count == 3) {
                // Three bytes make 24 bits, split high to low into four 6-bit indices.
                put(ALPHABET[(bits >> 18) & 63]);
                put(ALPHABET[(bits >> 12) & 63]);
                put(ALPHABET[(bits >> 6) & 63]);
                put(ALPHABET[bits & 63]);
                bits = 0;
                count = 0;
            }
        }
    }

    public void decode(byte[] in, int off, int len) {
        if (eof) {
            return;
        }
        for (int i = off; i < off + len; i++) {
            // '=' is taken as the end of input: the rest of this chunk and all later calls are
            // ignored.
            if (in[i] == '=') {
                len = -1;
                break;
            }
            // Negative (non-ASCII) bytes and bytes outside the alphabet are skipped without error.
            int v = in[i] >= 0 ? VALUES[in[i]] : -1;
            if (v >= 0) {
                bits = (bits << 6) | v;
                if (++count == 4) {
                    // write(int) keeps only the low 8 bits, so no masking is needed.
                    results.write(bits >> 16);
                    results.write(bits >> 8);
                    results.write(bits);
                    bits = 0;
                    count = 0;
                }
            }
        }
        // Without an '=' in the data, the caller flushes the tail by passing a negative length.
        if (len < 0) {
            eof = true;
            // Two values carry 12 bits and give one byte, dropping 4 padding bits; three values
            // carry 18 bits and give two bytes, dropping 2; a single value yields nothing.
            if (count == 2) {
                results.write(bits >> 4);
            } else if (count == 3) {
                results.write(bits >> 10);
                results.write(bits >> 2);
            }
        }
    }

    public int avail() {
        return results.size();
    }

    /**
     * Hands out up to len bytes from the front and keeps the rest for the next call; it returns 0
     * when nothing is ready.
     */
    public int readResults(byte[] b, int off, int len) {
        byte[] ready = results.toByteArray();
        int n = Math.min(len, ready.length);
        System.arraycopy(ready, 0, b, off, n);
        results.reset();
        results.write(ready, n, ready.length - n);
        return n;
    }

    private void put(byte b) {
        results.write(b);
        // Writes the separator after every lineLength characters and starts the count again.
        if (lineLength > 0 && ++linePos >= lineLength) {
            results.write(separator, 0, separator.length);
            linePos = 0;
        }
    }
}
