/*
 * Stand-in for SNMPVarBindList of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): the list of variable bindings of a PDU.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPVarBindList extends SNMPSequence {
}
