/*
 * Stand-in for SNMPv2TrapPDU of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMPv2 Trap-PDU (tag A7), whose bindings begin with sysUpTime.0 and snmpTrapOID.0.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPv2TrapPDU extends SNMPSequence {

    private static final String SYS_UP_TIME_OID = "1.3.6.1.2.1.1.3.0";
    private static final String SNMP_TRAP_OID_OID = "1.3.6.1.6.3.1.1.4.1.0";

    private static int m_nextRequestID = 1;

    public SNMPv2TrapPDU(SNMPTimeTicks sysUptime, SNMPObjectIdentifier snmpTrapOID, SNMPVarBindList varList)
            throws SNMPBadValueException {
        super(0xA7);
        addSNMPObject(new SNMPInteger(nextRequestID()));
        addSNMPObject(new SNMPInteger(0));
        addSNMPObject(new SNMPInteger(0));
        SNMPVarBindList bindings = new SNMPVarBindList();
        bindings.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier(SYS_UP_TIME_OID), sysUptime));
        bindings.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier(SNMP_TRAP_OID_OID), snmpTrapOID));
        if (varList != null) {
            for (SNMPObject binding : varList.getValues()) {
                bindings.addSNMPObject(binding);
            }
        }
        addSNMPObject(bindings);
    }

    private static synchronized int nextRequestID() {
        return m_nextRequestID++;
    }
}
