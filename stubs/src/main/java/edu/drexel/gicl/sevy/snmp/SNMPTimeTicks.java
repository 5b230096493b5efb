/*
 * Stand-in for SNMPTimeTicks of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP TimeTicks, hundredths of a second.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPTimeTicks extends SNMPObject {

    private long m_value;

    /** TimeTicks is an unsigned 32-bit count, so a larger value wraps around. */
    public SNMPTimeTicks(long value) {
        m_value = value & 0xFFFFFFFFL;
    }

    protected byte[] getBEREncoding() {
        return encode(0x43, integerContent(m_value));
    }
}
