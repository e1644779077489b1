/*
 * Builds standard Base64 text from bytes: a static initializer fills a 64-character alphabet and
 * an ASCII-to-index table, then encodeRange maps each 3-byte group to four alphabet characters and
 * pads a trailing 1 or 2 bytes with '='. encode and encodeString hand whole arrays, or a string's
 * bytes, to encodeRange.
 */
package app.codec2;

/**
 * Base64 encoder.
 */
public final class Base64Codec {

    // Base64 alphabet used for encoding
    private static final char[] BASE64_ALPHABET = new char[64];

    // Decode lookup table (ASCII to value)
    private static final byte[] DECODE_TABLE = new byte[128];

    // Line separator from System property
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    static {
        // Initialize BASE64_ALPHABET: A-Z, a-z, 0-9, + and /
        int idx = 0;
        for (char c = 'A'; c <= 'Z'; c++, idx++) {
            BASE64_ALPHABET[idx] = c;
        }
        for (char c = 'a'; c <= 'z'; c++, idx++) {
            BASE64_ALPHABET[idx] = c;
        }
        for (char c = '0'; c <= '9'; c++, idx++) {
            BASE64_ALPHABET[idx] = c;
        }
        // Indices 0-25 hold A-Z, 26-51 a-z, 52-61 the digits, 62 '+' and 63 '/', so every 6-bit
        // value 0..63 has a character.
        BASE64_ALPHABET[idx++] = '+';
        BASE64_ALPHABET[idx++] = '/';

        // Initialize decode table
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            // -1 marks each ASCII code outside the alphabet; the next loop overwrites the 64 valid
            // codes with their index.
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < BASE64_ALPHABET.length; i++) {
            DECODE_TABLE[BASE64_ALPHABET[i]] = (byte) i;
        }
    }

    public static char[] encode(byte[] input) {
        return encodeRange(input, 0, input.length);
    }

    /**
     * Precondition: input is non-null and start..start+length lies inside it, else an
     * ArrayIndexOutOfBoundsException is thrown; length 0 gives an empty array.
     */
    public static char[] encodeRange(byte[] input, int start, int length) {
        // Output length: 4 chars per started 3-byte group, including '=' padding
        int totalOut = 4 * ((length + 2) / 3);

        int outIdx = 0;

        char[] out = new char[totalOut];
        int i = start;
        int end = start + length;

        // Process full groups
        for (; i + 2 < end; i += 3) {
            // Masking with 0xff turns signed bytes such as -1 into 0..255, so the shifts below
            // take in no sign bits. Example "Man" (77, 97, 110) splits into 19, 22, 5, 46, which
            // is "TWFu".
            int b1 = input[i] & 0xff;
            int b2 = input[i + 1] & 0xff;
            int b3 = input[i + 2] & 0xff;

            int c1 = b1 >>> 2;
            int c2 = ((b1 & 0x3) << 4) | (b2 >>> 4);
            int c3 = ((b2 & 0xf) << 2) | (b3 >>> 6);
            int c4 = b3 & 0x3f;

            out[outIdx++] = BASE64_ALPHABET[c1];
            out[outIdx++] = BASE64_ALPHABET[c2];
            out[outIdx++] = BASE64_ALPHABET[c3];
            out[outIdx++] = BASE64_ALPHABET[c4];
        }

        // Handle remaining 1 or 2 bytes
        int remaining = end - i;
        // One leftover byte gives two characters plus "=="; for example 77 gives 19 and 16,
        // "TQ==". Two leftover bytes give three characters plus one '='.
        if (remaining == 1) {
            int b1 = input[i] & 0xff;
            int c1 = b1 >>> 2;
            int c2 = (b1 & 0x3) << 4;
            out[outIdx++] = BASE64_ALPHABET[c1];
            out[outIdx++] = BASE64_ALPHABET[c2];
            out[outIdx++] = '=';
            out[outIdx++] = '=';
        } else if (remaining == 2) {
            int b1 = input[i] & 0xff;
            int b2 = input[i + 1] & 0xff;

            int c1 = b1 >>> 2;
            int c2 = ((b1 & 0x3) << 4) | (b2 >>> 4);
            int c3 = (b2 & 0xf) << 2;

            out[outIdx++] = BASE64_ALPHABET[c1];
            out[outIdx++] = BASE64_ALPHABET[c2];
            out[outIdx++] = BASE64_ALPHABET[c3];
            out[outIdx++] = '=';
        }

        return out;
    }

    public static String encodeString(String plainText) {
        // getBytes() with no argument uses the platform default charset, which decides the bytes
        // of any non-ASCII text.
        return new String(encode(plainText.getBytes()));
    }

}
