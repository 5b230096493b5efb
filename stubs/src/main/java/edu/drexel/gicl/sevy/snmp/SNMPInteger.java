/*
 * Stand-in for SNMPInteger of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP INTEGER.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPInteger extends SNMPObject {

    private long m_value;

    public SNMPInteger(long value) {
        m_value = value;
    }

    public long getValue() {
        return m_value;
    }

    protected byte[] getBEREncoding() {
        return encode(0x02, integerContent(m_value));
    }
}
