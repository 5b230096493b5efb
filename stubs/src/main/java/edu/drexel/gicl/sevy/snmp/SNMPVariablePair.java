/*
 * Stand-in for SNMPVariablePair of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): a variable binding: an object identifier and its value.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPVariablePair extends SNMPSequence {

    public SNMPVariablePair(SNMPObjectIdentifier objectID, SNMPObject value) {
        addSNMPObject(objectID);
        addSNMPObject(value);
    }
}
