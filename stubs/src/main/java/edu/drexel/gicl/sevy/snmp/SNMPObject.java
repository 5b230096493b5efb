/*
 * Stand-in for SNMPObject of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP value, written in BER as tag, length and content.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

import java.io.ByteArrayOutputStream;

public abstract class SNMPObject {

    /** The value's BER encoding: tag, length, content. */
    protected abstract byte[] getBEREncoding();

    /** Encodes tag, length (short form below 128, else long form) and content. */
    static byte[] encode(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 128) {
            out.write(length);
        } else {
            int numBytes = 0;
            for (int l = length; l > 0; l >>= 8) {
                numBytes++;
            }
            out.write(0x80 | numBytes);
            for (int i = numBytes - 1; i >= 0; i--) {
                out.write((length >> (8 * i)) & 0xFF);
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /** The shortest two's complement form of a value, as BER integers take it. */
    static byte[] integerContent(long value) {
        int numBytes = 8;
        while (numBytes > 1) {
            long top = value >> (8 * (numBytes - 1) - 1);
            if (top != 0 && top != -1) {
                break;
            }
            numBytes--;
        }
        byte[] content = new byte[numBytes];
        for (int i = 0; i < numBytes; i++) {
            content[i] = (byte) (value >> (8 * (numBytes - 1 - i)));
        }
        return content;
    }

    /** Joins the encodings of the values, for a sequence's content. */
    static byte[] concat(SNMPObject[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            byte[] encoding = values[i].getBEREncoding();
            out.write(encoding, 0, encoding.length);
        }
        return out.toByteArray();
    }
}
