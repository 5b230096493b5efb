/*
 * Stand-in for SNMPv1AgentInterface of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): an SNMP agent on a UDP
 * port. It decodes each get or get-next request, asks its listeners and sends back the GetResponse PDU, with the listener's
 * error status and index when one refuses.
 * Only the members the program calls; the BER encoding is the one SNMP uses.
 */
package edu.drexel.gicl.sevy.snmp;

import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class SNMPv1AgentInterface implements Runnable {

    private DatagramSocket m_socket;

    private PrintStream m_errorStream;

    private List<SNMPRequestListener> m_listeners = new ArrayList<SNMPRequestListener>();

    public SNMPv1AgentInterface(int version, int listeningPort, PrintStream errorStream) throws SocketException {
        m_socket = new DatagramSocket(listeningPort);
        m_errorStream = errorStream;
    }

    public void addRequestListener(SNMPRequestListener listener) {
        m_listeners.add(listener);
    }

    public void startReceiving() {
        Thread receiver = new Thread(this, "SNMP agent on port " + m_socket.getLocalPort());
        receiver.setDaemon(true);
        receiver.start();
    }

    public void stopReceiving() {
        m_socket.close();
    }

    public void run() {
        byte[] buffer = new byte[65535];
        while (!m_socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                m_socket.receive(packet);
                byte[] response = answer(packet.getData(), packet.getLength());
                m_socket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
            } catch (Exception e) {
                if (!m_socket.isClosed()) {
                    m_errorStream.println("SNMP agent: " + e);
                }
            }
        }
    }

    /** Decodes a message (version, community, PDU) and encodes the answer in the same version and community. */
    private byte[] answer(byte[] data, int length) throws SNMPBadValueException {
        byte[] message = new byte[length];
        System.arraycopy(data, 0, message, 0, length);
        SNMPSequence request = (SNMPSequence) SNMPObject.decode(message, new int[1]);
        SNMPInteger version = (SNMPInteger) request.getSNMPObjectAt(0);
        SNMPOctetString community = (SNMPOctetString) request.getSNMPObjectAt(1);
        SNMPSequence pduSequence = (SNMPSequence) request.getSNMPObjectAt(2);
        SNMPPDU pdu = new SNMPPDU(pduSequence.getTag(), (int) ((SNMPInteger) pduSequence.getSNMPObjectAt(0)).getValue(), 0, 0,
                (SNMPSequence) pduSequence.getSNMPObjectAt(3));
        SNMPSequence varList = pdu.getVarBindList();
        int errorStatus = 0;
        int errorIndex = 0;
        try {
            for (int i = 0; i < m_listeners.size(); i++) {
                SNMPRequestListener listener = m_listeners.get(i);
                varList = pdu.getPDUType() == SNMPPDU.GET_NEXT_REQUEST
                        ? listener.processGetNextRequest(pdu, community.toString())
                        : listener.processRequest(pdu, community.toString());
            }
        } catch (SNMPGetException e) {
            varList = pdu.getVarBindList();
            errorStatus = e.getErrorStatus();
            errorIndex = e.getErrorIndex();
        }
        SNMPSequence response = new SNMPSequence();
        response.addSNMPObject(version);
        response.addSNMPObject(community);
        response.addSNMPObject(new SNMPPDU(SNMPPDU.GET_RESPONSE, pdu.getRequestID(), errorStatus, errorIndex, varList));
        return response.getBEREncoding();
    }
}
