/*
 * Encodes bytes as Base64 text and decodes it back. Flags choose padding, wrapping at 76
 * characters, CR LF line ends and the URL-safe alphabet. encode sizes the buffer with
 * maxOutputSize and runs a single finishing pass. Encoder and Decoder keep partial groups between
 * process calls, and each call overwrites output from index 0, so callers must read outputSize
 * bytes before the next call.
 */
package oz.toto.framework.util;

/**
 * Base64 encoder and decoder that work in pieces: each call of process hands in more input and
 * leaves a partial group for the next call, and finish ends the data.
 */
public class Base64Coder {
    public static final int DEFAULT = 0;
    /** Leaves out the '=' padding at the end. */
    public static final int NO_PADDING = 1;
    /** Writes all output on one line. */
    public static final int NO_WRAP = 2;
    /** Ends lines with CR LF instead of LF. */
    public static final int CRLF = 4;
    /** Uses '-' and '_' in place of '+' and '/'. */
    public static final int URL_SAFE = 8;
    /** Base64OutputStream leaves the wrapped stream open on close. */
    public static final int NO_CLOSE = 16;

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String ALPHABET_URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    /** Characters on one line, when wrapping. */
    private static final int LINE_LENGTH = 76;

    public static String encode(byte[] input, int flags) {
        Encoder encoder = new Encoder(flags, null);
        // maxOutputSize bounds the output including padding and line ends, so process never writes
        // past the buffer.
        encoder.output = new byte[encoder.maxOutputSize(input.length)];
        encoder.process(input, 0, input.length, true);
        // For the bytes of abc with DEFAULT flags, the result is YWJj followed by a line feed,
        // because wrapping also ends the last line.
        return new String(encoder.output, 0, encoder.outputSize, java.nio.charset.StandardCharsets.US_ASCII);
    }

    public static abstract class Coder {
        public byte[] output;
        public int outputSize;

        /**
         * Processes len bytes of input into output, which must hold maxOutputSize(len) bytes.
         * Returns false when the input is not valid.
         */
        public abstract boolean process(byte[] input, int offset, int len, boolean finish);

        public abstract int maxOutputSize(int len);
    }

    public static class Encoder extends Coder {
        private final byte[] alphabet;
        private final boolean padding;
        private final boolean wrap;
        private final boolean crlf;
        /**
         * Holds up to two bytes that did not fill a group of three, waiting for the next call.
         */
        private final byte[] tail = new byte[2];
        private int tailLength = 0;
        private int lineLength = 0;

        public Encoder(int flags, byte[] output) {
            this.output = output;
            alphabet = ((flags & URL_SAFE) == 0 ? ALPHABET : ALPHABET_URL).getBytes();
            padding = (flags & NO_PADDING) == 0;
            wrap = (flags & NO_WRAP) == 0;
            crlf = (flags & CRLF) != 0;
        }

        public int maxOutputSize(int len) {
            // Rounds the input plus any held bytes up to whole groups of four characters. Wrapping
            // adds one line end per full line plus one: 3 bytes give 4 characters + 1 = 5.
            int chars = (len + tailLength + 2) / 3 * 4;
            return wrap ? chars + ((lineLength + chars) / LINE_LENGTH + 1) * (crlf ? 2 : 1) : chars;
        }

        public boolean process(byte[] input, int offset, int len, boolean finish) {
            outputSize = 0;
            int end = offset + len;
            // Takes three bytes per pass, using held tail bytes first, so groups carry on across
            // calls.
            while (tailLength + end - offset >= 3) {
                int b0 = tailLength > 0 ? tail[0] : input[offset++];
                int b1 = tailLength > 1 ? tail[1] : input[offset++];
                int b2 = input[offset++];
                tailLength = 0;
                // Bytes are masked to 0 to 255 before packing into 24 bits, since Java bytes are
                // signed.
                int bits = ((b0 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b2 & 0xff);
                putGroup(bits, 4);
            }
            while (offset < end)
                tail[tailLength++] = input[offset++];
            // At the end, 1 leftover byte writes 2 characters and 2 bytes write 3, each padded to
            // 4 with = unless NO_PADDING; the byte a (0x61) gives YQ==.
            if (finish) {
                if (tailLength == 1) {
                    putGroup((tail[0] & 0xff) << 16, 2);
                } else if (tailLength == 2) {
                    putGroup(((tail[0] & 0xff) << 16) | ((tail[1] & 0xff) << 8), 3);
                }
                tailLength = 0;
                // A final partial line also gets a line end, but an empty one does not.
                if (wrap && lineLength > 0) {
                    newLine();
                }
            }
            return true;
        }

        private void putGroup(int bits, int chars) {
            for (int i = 0; i < 4; i++) {
                // Character i takes six bits, starting at bit 18 and moving down to bit 0.
                if (i < chars)
                    output[outputSize++] = alphabet[(bits >> (18 - 6 * i)) & 0x3f];
                else if (padding)
                    output[outputSize++] = '=';
            }
            // Each group counts as four characters toward the line, even without padding.
            lineLength += 4;
            if (wrap && lineLength >= LINE_LENGTH) {
                newLine();
            }
        }

        private void newLine() {
            if (crlf)
                output[outputSize++] = '\r';
            output[outputSize++] = '\n';
            lineLength = 0;
        }
    }

    public static class Decoder extends Coder {
        /**
         * Maps each byte value to its 6-bit value, or to -1 for bytes outside the chosen alphabet.
         */
        private final int[] values = new int[256];
        private int bits = 0;
        private int count = 0;
        private boolean ended = false;

        public Decoder(int flags, byte[] output) {
            this.output = output;
            String alphabet = (flags & URL_SAFE) == 0 ? ALPHABET : ALPHABET_URL;
            java.util.Arrays.fill(values, -1);
            for (int i = 0; i < 64; i++)
                values[alphabet.charAt(i)] = i;
        }

        public int maxOutputSize(int len) {
            // Every four characters give three bytes; the extra 3 covers the partial group written
            // at finish.
            return (len + count) * 3 / 4 + 3;
        }

        public boolean process(byte[] input, int offset, int len, boolean finish) {
            outputSize = 0;
            for (int i = offset; i < offset + len; i++) {
                int c = input[i] & 0xff;
                // Whitespace is skipped anywhere. = marks the end, after which any alphabet
                // character makes the input invalid.
                if (c == '\n' || c == '\r' || c == ' ' || c == '\t')
                    continue;
                if (c == '=') {
                    ended = true;
                    continue;
                }
                int value = values[c];
                if (value < 0 || ended)
                    return false;
                bits = (bits << 6) | value;
                // Four characters hold 24 bits, written as three bytes, high byte first.
                if (++count == 4) {
                    output[outputSize++] = (byte) (bits >> 16);
                    output[outputSize++] = (byte) (bits >> 8);
                    output[outputSize++] = (byte) bits;
                    bits = 0;
                    count = 0;
                }
            }
            if (finish) {
                // One leftover character carries only six bits, less than a byte, so it is
                // invalid. Two characters give 1 byte and three give 2, dropping the unused low
                // bits: YQ packs to 1552, and shifting right by 4 gives 0x61.
                if (count == 1)
                    return false;
                if (count == 2) {
                    output[outputSize++] = (byte) (bits >> 4);
                } else if (count == 3) {
                    output[outputSize++] = (byte) (bits >> 10);
                    output[outputSize++] = (byte) (bits >> 2);
                }
                bits = 0;
                count = 0;
            }
            return true;
        }
    }
}
