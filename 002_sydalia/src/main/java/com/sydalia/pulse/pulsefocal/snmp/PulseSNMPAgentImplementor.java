/*
 * Answers SNMP gets and get-nexts by looking up every requested OID through the i3AlertsSNMPUtil
 * given at construction. refreshSettings must run before startListener, because the agent
 * interface is built from the port and version it reads; without it they stay 0 and null. Both
 * request callbacks go through answer, and stopListenerIfActivated releases the interface so that
 * a later start builds a new one.
 */
package com.sydalia.pulse.pulsefocal.snmp;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.logic.Metric;

import edu.drexel.gicl.sevy.snmp.SNMPBadValueException;
import edu.drexel.gicl.sevy.snmp.SNMPGetException;
import edu.drexel.gicl.sevy.snmp.SNMPObjectIdentifier;
import edu.drexel.gicl.sevy.snmp.SNMPOctetString;
import edu.drexel.gicl.sevy.snmp.SNMPPDU;
import edu.drexel.gicl.sevy.snmp.SNMPRequestListener;
import edu.drexel.gicl.sevy.snmp.SNMPSequence;
import edu.drexel.gicl.sevy.snmp.SNMPVarBindList;
import edu.drexel.gicl.sevy.snmp.SNMPVariablePair;
import edu.drexel.gicl.sevy.snmp.SNMPv1AgentInterface;

import java.net.SocketException;

/**
 * The focal point's SNMP agent: it answers gets and get-nexts of the metrics under the PULSE OID
 * (.1.3.6.1.4.1.2608.1000) on the configured port, through i3AlertsSNMPUtil.
 */
public class PulseSNMPAgentImplementor implements SNMPRequestListener
{
	private i3AlertsSNMPUtil m_alertsSnmpUtil;
	/**
	 * Null until startListener and again after stopListenerIfActivated.
	 */
	private SNMPv1AgentInterface m_agentInterface;
	private int m_port;
	private String m_version;

	public PulseSNMPAgentImplementor(i3AlertsSNMPUtil alertsSnmpUtil)
	{
		m_alertsSnmpUtil = alertsSnmpUtil;
	}

	public synchronized void refreshSettings()
	{
		m_port = m_alertsSnmpUtil.getAgentListeningPort().intValue();
		m_version = m_alertsSnmpUtil.getAgentListeningVersion();
		FocalController.rLogger.fine("SNMP agent settings: port " + m_port + ", version " + m_version);
	}

	public synchronized void startListener(PulseSNMPerrorStream errorStream) throws SocketException
	{
		// the message version: 0 for v1, 1 for the others
		m_agentInterface = new SNMPv1AgentInterface("v1".equals(m_version) ? 0 : 1, m_port, errorStream);
		// The listener is registered before receiving starts, so the first request that arrives
		// already reaches this object.
		m_agentInterface.addRequestListener(this);
		m_agentInterface.startReceiving();
	}

	public synchronized void stopListenerIfActivated()
	{
		if (m_agentInterface != null) {
			m_agentInterface.stopReceiving();
			m_agentInterface = null;
		}
	}

	public SNMPSequence processRequest(SNMPPDU requestPDU, String communityName) throws SNMPGetException
	{
		return answer(requestPDU, false);
	}

	public SNMPSequence processGetNextRequest(SNMPPDU requestPDU, String communityName) throws SNMPGetException
	{
		return answer(requestPDU, true);
	}

	/** Each pair asked gets the value of its OID, or of the OID after it for a get-next. */
	private SNMPSequence answer(SNMPPDU requestPDU, boolean next) throws SNMPGetException
	{
		SNMPSequence varBinds = requestPDU.getVarBindList();
		SNMPVarBindList response = new SNMPVarBindList();
		for (int i = 0; i < varBinds.size(); i++) {
			// Each variable binding is a sequence whose first element is the OID, and the OID's
			// string form is the lookup key.
			String oid = ((SNMPSequence) varBinds.getSNMPObjectAt(i)).getSNMPObjectAt(0).toString();
			try {
				if (!m_alertsSnmpUtil.checkPreciseOid(oid))
					throw new pulseSNMPException(2);
				Metric metric = m_alertsSnmpUtil.getMetric(oid);
				// For a get-next, the metric is found from the requested OID, and the next OID is
				// chosen among that metric's items; the value is then read for the new OID with
				// the same metric.
				if (next)
					oid = m_alertsSnmpUtil.getNextOid(oid, metric.metricItems);
				String value = m_alertsSnmpUtil.getOidValue(oid, metric);
				response.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier(oid), new SNMPOctetString(value)));
			} catch (pulseSNMPException e) {
				// A failure on any pair fails the whole request, and the pairs already answered
				// are dropped. The error index is 1-based, so a failure on the third pair gives
				// index 3.
				throw new SNMPGetException("OID " + oid + ": " + e.getMessage(), i + 1, SNMPGetException.NO_SUCH_NAME);
			} catch (SNMPBadValueException e) {
				throw new SNMPGetException("OID " + oid + ": " + e.getMessage(), i + 1, SNMPGetException.NO_SUCH_NAME);
			} catch (RuntimeException e) {
				// Unchecked failures of the lookups are also reported as NO_SUCH_NAME, with the
				// exception's own text.
				throw new SNMPGetException("OID " + oid + ": " + e, i + 1, SNMPGetException.NO_SUCH_NAME);
			}
		}
		return response;
	}
}
