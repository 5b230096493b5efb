/*
 * Stand-in for SNMPObjectIdentifier of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP OBJECT IDENTIFIER given in dotted form (1.3.6.1...).
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

import java.io.ByteArrayOutputStream;

public class SNMPObjectIdentifier extends SNMPObject {

    private long[] m_arcs;

    public SNMPObjectIdentifier(String digits) throws SNMPBadValueException {
        // a leading dot, as in .1.3.6.1, is allowed
        String trimmed = digits.trim();
        String[] parts = (trimmed.startsWith(".") ? trimmed.substring(1) : trimmed).split("\\.");
        if (parts.length < 2) {
            throw new SNMPBadValueException("Bad object identifier: " + digits);
        }
        m_arcs = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                m_arcs[i] = Long.parseLong(parts[i]);
                if (m_arcs[i] < 0) {
                    throw new SNMPBadValueException("Bad object identifier: " + digits);
                }
            }
        } catch (NumberFormatException e) {
            throw new SNMPBadValueException("Bad object identifier: " + digits);
        }
        if (m_arcs[0] > 2 || (m_arcs[0] < 2 && m_arcs[1] > 39)) {
            throw new SNMPBadValueException("Bad object identifier: " + digits);
        }
    }

    SNMPObjectIdentifier(long[] arcs) {
        m_arcs = arcs;
    }

    /** The dotted form, with a leading dot: .1.3.6.1... */
    public String toString() {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < m_arcs.length; i++) {
            digits.append('.').append(m_arcs[i]);
        }
        return digits.toString();
    }

    /** Decodes the content of an OBJECT IDENTIFIER. */
    static SNMPObjectIdentifier decode(byte[] content) {
        java.util.List<Long> arcs = new java.util.ArrayList<Long>();
        long value = 0;
        for (int i = 0; i < content.length; i++) {
            value = (value << 7) | (content[i] & 0x7F);
            if ((content[i] & 0x80) == 0) {
                if (arcs.isEmpty()) {
                    long first = Math.min(value / 40, 2);
                    arcs.add(first);
                    arcs.add(value - 40 * first);
                } else {
                    arcs.add(value);
                }
                value = 0;
            }
        }
        long[] result = new long[arcs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = arcs.get(i);
        }
        return new SNMPObjectIdentifier(result);
    }

    /** The first two arcs are one number, 40 * first + second; each number goes in base 128. */
    protected byte[] getBEREncoding() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBase128(out, m_arcs[0] * 40 + m_arcs[1]);
        for (int i = 2; i < m_arcs.length; i++) {
            writeBase128(out, m_arcs[i]);
        }
        return encode(0x06, out.toByteArray());
    }

    private static void writeBase128(ByteArrayOutputStream out, long value) {
        int numGroups = 1;
        while ((value >> (7 * numGroups)) != 0) {
            numGroups++;
        }
        for (int i = numGroups - 1; i >= 0; i--) {
            int group = (int) ((value >> (7 * i)) & 0x7F);
            out.write(i == 0 ? group : group | 0x80);
        }
    }
}
