/*
 * Stand-in for SNMPSequence of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP SEQUENCE, or another constructed type by its tag.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

import java.util.ArrayList;
import java.util.List;

public class SNMPSequence extends SNMPObject {

    private int m_tag;

    private List<SNMPObject> m_values = new ArrayList<SNMPObject>();

    public SNMPSequence() {
        this(0x30);
    }

    SNMPSequence(int tag) {
        m_tag = tag;
    }

    public void addSNMPObject(SNMPObject value) {
        m_values.add(value);
    }

    List<SNMPObject> getValues() {
        return m_values;
    }

    int getTag() {
        return m_tag;
    }

    public SNMPObject getSNMPObjectAt(int index) {
        return m_values.get(index);
    }

    public int size() {
        return m_values.size();
    }

    protected byte[] getBEREncoding() {
        return encode(m_tag, concat(m_values.toArray(new SNMPObject[m_values.size()])));
    }
}
