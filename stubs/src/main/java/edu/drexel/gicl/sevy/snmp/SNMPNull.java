/*
 * Stand-in for SNMPNull of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): the NULL value that requests carry.
 * Only the members the program calls; the BER encoding is the one SNMP uses.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPNull extends SNMPObject {

    protected byte[] getBEREncoding() {
        return encode(0x05, new byte[0]);
    }
}
