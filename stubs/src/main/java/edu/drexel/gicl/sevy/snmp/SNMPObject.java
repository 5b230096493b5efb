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

    /**
     * Decodes the value that starts at pos[0] and moves pos[0] past it: INTEGER, OCTET STRING, NULL,
     * OBJECT IDENTIFIER, SEQUENCE and the PDUs (tags A0 to A7); another type is kept as its bytes.
     */
    static SNMPObject decode(byte[] buffer, int[] pos) throws SNMPBadValueException {
        try {
            int tag = buffer[pos[0]++] & 0xFF;
            int length = buffer[pos[0]++] & 0xFF;
            if (length > 0x80) {
                int numBytes = length & 0x7F;
                length = 0;
                for (int i = 0; i < numBytes; i++) {
                    length = (length << 8) | (buffer[pos[0]++] & 0xFF);
                }
            }
            int end = pos[0] + length;
            if (end > buffer.length) {
                throw new SNMPBadValueException("Truncated value of tag " + tag);
            }
            byte[] content = new byte[length];
            System.arraycopy(buffer, pos[0], content, 0, length);
            if (tag == 0x30 || (tag >= 0xA0 && tag <= 0xA7)) {
                SNMPSequence sequence = new SNMPSequence(tag);
                while (pos[0] < end) {
                    sequence.addSNMPObject(decode(buffer, pos));
                }
                return sequence;
            }
            pos[0] = end;
            switch (tag) {
            case 0x02:
                long value = content.length > 0 ? content[0] : 0;
                for (int i = 1; i < content.length; i++) {
                    value = (value << 8) | (content[i] & 0xFF);
                }
                return new SNMPInteger(value);
            case 0x05:
                return new SNMPNull();
            case 0x06:
                return SNMPObjectIdentifier.decode(content);
            default:
                return new SNMPOctetString(content);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new SNMPBadValueException("Truncated BER value");
        }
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
