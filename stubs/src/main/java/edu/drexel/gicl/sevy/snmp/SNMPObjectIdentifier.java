/*
 * Stand-in for SNMPObjectIdentifier of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP OBJECT IDENTIFIER given in dotted form (1.3.6.1...).
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

import java.io.ByteArrayOutputStream;

public class SNMPObjectIdentifier extends SNMPObject {

    private long[] m_arcs;

    public SNMPObjectIdentifier(String digits) throws SNMPBadValueException {
        String[] parts = digits.trim().split("\\.");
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
