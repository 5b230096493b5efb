package com.sydalia.pulse.pulsefocal.snmp;

/**
 * Thrown when an SNMP request names no known metric: 0 when the metric is not found, 2 when the
 * OID does not parse.
 */
public class pulseSNMPException extends Exception {

	private int m_errorCode;

	/**
	 * The code goes into the message, so code 2 reads "SNMP error 2".
	 */
	public pulseSNMPException(int errorCode) {
		super("SNMP error " + errorCode);
		m_errorCode = errorCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}
}
