/*
 * Stand-in for SNMPv1TrapPDU of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMPv1 Trap-PDU (tag A4): enterprise, agent address, generic and specific trap, time stamp, bindings.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPv1TrapPDU extends SNMPSequence {

    public SNMPv1TrapPDU(SNMPObjectIdentifier enterpriseOID, SNMPIPAddress agentAddress, int genericTrap,
            int specificTrap, SNMPTimeTicks timestamp, SNMPVarBindList varList) {
        super(0xA4);
        addSNMPObject(enterpriseOID);
        addSNMPObject(agentAddress);
        addSNMPObject(new SNMPInteger(genericTrap));
        addSNMPObject(new SNMPInteger(specificTrap));
        addSNMPObject(timestamp);
        addSNMPObject(varList);
    }
}
