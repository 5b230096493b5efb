/*
 * Stand-in for SNMPRequestListener of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): what an agent asks of
 * the program for each get and get-next request it receives.
 * Only the members the program calls.
 */
package edu.drexel.gicl.sevy.snmp;

public interface SNMPRequestListener {

    /** Answers a get request: the variable pairs of the response, in the order asked. */
    SNMPSequence processRequest(SNMPPDU requestPDU, String communityName) throws SNMPGetException;

    /** Answers a get-next request: for each OID asked, the pair of the OID that follows it. */
    SNMPSequence processGetNextRequest(SNMPPDU requestPDU, String communityName) throws SNMPGetException;
}
