/*
 * Stand-in for SNMPPDU of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): a request or response PDU:
 * request ID, error status, error index and the variable bindings.
 * Only the members the program calls; the BER encoding is the one SNMP uses.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPPDU extends SNMPSequence {

    public static final int GET_REQUEST = 0xA0;
    public static final int GET_NEXT_REQUEST = 0xA1;
    public static final int GET_RESPONSE = 0xA2;

    public SNMPPDU(int pduType, int requestID, int errorStatus, int errorIndex, SNMPSequence varList) {
        super(pduType);
        addSNMPObject(new SNMPInteger(requestID));
        addSNMPObject(new SNMPInteger(errorStatus));
        addSNMPObject(new SNMPInteger(errorIndex));
        addSNMPObject(varList);
    }

    public int getPDUType() {
        return getTag();
    }

    public int getRequestID() {
        return (int) ((SNMPInteger) getSNMPObjectAt(0)).getValue();
    }

    /** The variable pairs: each a sequence of an SNMPObjectIdentifier and a value. */
    public SNMPSequence getVarBindList() {
        return (SNMPSequence) getSNMPObjectAt(3);
    }
}
