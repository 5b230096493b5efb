/*
 * Stand-in for SNMPGetException of the SNMP package edu.drexel.gicl.sevy.snmp (no registry serves it): a get request that the
 * listener cannot answer; the agent sends its error status and index back.
 * Only the members the program calls.
 */
package edu.drexel.gicl.sevy.snmp;

public class SNMPGetException extends Exception {

    private static final long serialVersionUID = 1L;

    /** SNMP error status noSuchName. */
    public static final int NO_SUCH_NAME = 2;

    private int m_errorIndex;

    private int m_errorStatus;

    /** @param errorIndex the variable pair at fault, counted from 1 */
    public SNMPGetException(String message, int errorIndex, int errorStatus) {
        super(message);
        m_errorIndex = errorIndex;
        m_errorStatus = errorStatus;
    }

    public int getErrorIndex() {
        return m_errorIndex;
    }

    public int getErrorStatus() {
        return m_errorStatus;
    }
}
