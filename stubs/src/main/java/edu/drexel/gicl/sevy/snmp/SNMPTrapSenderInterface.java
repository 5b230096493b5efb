/*
 * Stand-in for SNMPTrapSenderInterface of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): sends traps in UDP datagrams: version, community and PDU in one SEQUENCE.
 * Only the members the program calls; the BER encoding is the one SNMP traps use.
 */
package edu.drexel.gicl.sevy.snmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SNMPTrapSenderInterface {

    public static final int SNMP_TRAP_PORT = 162;

    private int m_destinationPort = SNMP_TRAP_PORT;

    private DatagramSocket m_socket;

    public SNMPTrapSenderInterface() throws SocketException {
        m_socket = new DatagramSocket();
    }

    public void setDestinationPort(int port) {
        m_destinationPort = port;
    }

    /** Sends an SNMPv1 trap (message version 0). */
    public void sendTrap(InetAddress hostAddress, String community, SNMPv1TrapPDU pdu) throws IOException {
        send(hostAddress, 0, community, pdu);
    }

    /** Sends an SNMPv2c trap (message version 1). */
    public void sendTrap(InetAddress hostAddress, String community, SNMPv2TrapPDU pdu) throws IOException {
        send(hostAddress, 1, community, pdu);
    }

    private void send(InetAddress hostAddress, int version, String community, SNMPObject pdu) throws IOException {
        SNMPSequence message = new SNMPSequence();
        message.addSNMPObject(new SNMPInteger(version));
        message.addSNMPObject(new SNMPOctetString(community));
        message.addSNMPObject(pdu);
        byte[] encoding = message.getBEREncoding();
        m_socket.send(new DatagramPacket(encoding, encoding.length, hostAddress, m_destinationPort));
    }
}
