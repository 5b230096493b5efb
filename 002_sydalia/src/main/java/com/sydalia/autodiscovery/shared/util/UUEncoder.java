package com.sydalia.autodiscovery.shared.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes binary data in the uuencode text form that the Unix uudecode command reads back:
 * "begin 644 NAME", lines of up to 45 bytes (a length character, then 4 characters for each 3
 * bytes, each character 6 bits plus 32 with 0 written as '`'), an empty line and "end".
 */
public class UUEncoder {

    /** The file name that uudecode writes the decoded data to. */
    public static final String BUFFER_NAME = "encoder.buf";

    private static final int LINE_BYTES = 45;

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        out.write(("begin 644 " + BUFFER_NAME + "\n").getBytes("US-ASCII"));
        byte[] line = new byte[LINE_BYTES];
        int length;
        while ((length = readLine(in, line)) > 0) {
            out.write(encodeChar(length));
            for (int i = 0; i < length; i += 3) {
                int b0 = line[i] & 0xFF;
                int b1 = (i + 1 < length) ? line[i + 1] & 0xFF : 0;
                int b2 = (i + 2 < length) ? line[i + 2] & 0xFF : 0;
                out.write(encodeChar(b0 >> 2));
                out.write(encodeChar(((b0 << 4) | (b1 >> 4)) & 0x3F));
                out.write(encodeChar(((b1 << 2) | (b2 >> 6)) & 0x3F));
                out.write(encodeChar(b2 & 0x3F));
            }
            out.write('\n');
        }
        out.write("`\nend\n".getBytes("US-ASCII"));
        out.flush();
    }

    /** Fills the buffer as far as the stream allows and returns the count read. */
    private static int readLine(InputStream in, byte[] line) throws IOException {
        int total = 0;
        while (total < line.length) {
            int n = in.read(line, total, line.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static int encodeChar(int sixBits) {
        return (sixBits == 0) ? '`' : sixBits + 32;
    }
}
