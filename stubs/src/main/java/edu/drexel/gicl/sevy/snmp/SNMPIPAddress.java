/*
 * Stand-in for SNMPIPAddress of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP IpAddress (four bytes).
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPIPAddress extends SNMPObject {

    private byte[] m_address = new byte[4];

    /** Takes the dotted form, e.g. "10.0.0.7". */
    public SNMPIPAddress(String address) throws SNMPBadValueException {
        String[] parts = (address == null) ? new String[0] : address.trim().split("\\.");
        if (parts.length != 4) {
            throw new SNMPBadValueException("Bad IP address: " + address);
        }
        try {
            for (int i = 0; i < 4; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) {
                    throw new SNMPBadValueException("Bad IP address: " + address);
                }
                m_address[i] = (byte) part;
            }
        } catch (NumberFormatException e) {
            throw new SNMPBadValueException("Bad IP address: " + address);
        }
    }

    /** Takes the four bytes of the address. */
    public SNMPIPAddress(byte[] address) throws SNMPBadValueException {
        if (address == null || address.length != 4) {
            throw new SNMPBadValueException("Bad IP address: an IPv4 address has four bytes");
        }
        m_address = address.clone();
    }

    protected byte[] getBEREncoding() {
        return encode(0x40, m_address);
    }
}
