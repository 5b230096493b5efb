/*
 * Stand-in for SNMPOctetString of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP OCTET STRING.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

import java.io.UnsupportedEncodingException;

public class SNMPOctetString extends SNMPObject {

    private byte[] m_value;

    public SNMPOctetString(String value) {
        try {
            m_value = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    SNMPOctetString(byte[] value) {
        m_value = value;
    }

    public String toString() {
        try {
            return new String(m_value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected byte[] getBEREncoding() {
        return encode(0x04, m_value);
    }
}
