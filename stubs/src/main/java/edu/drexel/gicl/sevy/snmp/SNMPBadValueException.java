/*
 * Stand-in for SNMPBadValueException of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): a value that does not fit its SNMP type.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPBadValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public SNMPBadValueException(String message) {
        super(message);
    }
}
