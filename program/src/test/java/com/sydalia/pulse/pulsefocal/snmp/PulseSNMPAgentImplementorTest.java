/*
 * Checks the SNMP agent's answers from the metrics Nodes holds: node 7 gets a red CPU Usage sample
 * and a green Free Memory sample once, before any test. Each test builds a request of variables
 * with null values and reads the answer's pairs back as OID=value text.
 */
package com.sydalia.pulse.pulsefocal.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.pulse.pulsefocal.logic.Nodes;
import com.sydalia.pulse.pulsefocal.logic.PulseFocalTestNodes;

import edu.drexel.gicl.sevy.snmp.SNMPGetException;
import edu.drexel.gicl.sevy.snmp.SNMPNull;
import edu.drexel.gicl.sevy.snmp.SNMPObjectIdentifier;
import edu.drexel.gicl.sevy.snmp.SNMPPDU;
import edu.drexel.gicl.sevy.snmp.SNMPSequence;
import edu.drexel.gicl.sevy.snmp.SNMPVarBindList;
import edu.drexel.gicl.sevy.snmp.SNMPVariablePair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PulseSNMPAgentImplementorTest {

	/**
	 * Prefix of a metric's OIDs: the metric id and a field number follow it, e.g. METRIC +
	 * 20901.1.
	 */
	private static final String METRIC = ".1.3.6.1.4.1.2608.1000.8.1.1.5.";

	private static PulseSNMPAgentImplementor agent;

	@BeforeAll
	static void sampledNode() throws Exception {
		PulseFocalTestNodes.startLogger();
		Nodes.updateSample(PulseFocalTestNodes.sample("7", "20901", "CPU Usage", "2", "97.456"));
		Nodes.updateSample(PulseFocalTestNodes.sample("7", "20902", "Free Memory", "0", "512"));
		// Built once, after node 7's samples are in Nodes.
		agent = new PulseSNMPAgentImplementor(new i3AlertsSNMPUtil(null));
	}

	private static SNMPPDU request(int type, String... oids) throws Exception {
		SNMPVarBindList varBinds = new SNMPVarBindList();
		for (String oid : oids)
			varBinds.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier(oid), new SNMPNull()));
		// Request id 42 with error status and index 0; each variable gets an SNMP null as its
		// value, as a get carries.
		return new SNMPPDU(type, 42, 0, 0, varBinds);
	}

	/**
	 * Renders the pair at index as its OID, an equals sign and its value.
	 */
	private static String pair(SNMPSequence response, int index) {
		SNMPSequence pair = (SNMPSequence) response.getSNMPObjectAt(index);
		return pair.getSNMPObjectAt(0) + "=" + pair.getSNMPObjectAt(1);
	}

	@Test
	void answersGetsOfTheSampledMetrics() throws Exception {
		// Field 1 gives the level text, field 0 the value, 97.456 expected as 97.45, so cut rather
		// than rounded to two decimals, and field 7 the metric's name.
		SNMPSequence response = agent.processRequest(
				request(SNMPPDU.GET_REQUEST, METRIC + "20901.1", METRIC + "20901.0", METRIC + "20902.7"), "public");
		assertEquals(METRIC + "20901.1=Critical", pair(response, 0));
		assertEquals(METRIC + "20901.0=97.45", pair(response, 1));
		assertEquals(METRIC + "20902.7=Free Memory", pair(response, 2));
	}

	@Test
	void getNextWalksToTheFollowingField() throws Exception {
		// From field 3 the next one is field 4, which holds 90, the sample's critical threshold.
		SNMPSequence response = agent.processGetNextRequest(request(SNMPPDU.GET_NEXT_REQUEST, METRIC + "20901.3"), "public");
		assertEquals(METRIC + "20901.4=90", pair(response, 0));
	}

	@Test
	void refusesOidsOutsideThePulseMibWithTheirIndex() throws Exception {
		// The second variable lies outside the prefix, so the whole get fails with index 2,
		// counting from 1, and NO_SUCH_NAME.
		SNMPGetException e = assertThrows(SNMPGetException.class, () -> agent.processRequest(
				request(SNMPPDU.GET_REQUEST, METRIC + "20901.1", ".1.3.6.1.2.1.1.1.0"), "public"));
		assertEquals(2, e.getErrorIndex());
		assertEquals(SNMPGetException.NO_SUCH_NAME, e.getErrorStatus());
	}
}
