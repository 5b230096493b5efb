/*
 * Checks that QueryStringParms splits a client's ampersand-separated KEY=VALUE header into typed
 * getters, and that a literal "null" or an absent number reads as not given.
 */
package com.sydalia.infra.communication.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QueryStringParmsTest {

	@Test
	void theClientsHeaderIsRead() {
		QueryStringParms parms = new QueryStringParms("MSGCODE=in-ping-pong&TARGET=/main&COMPRESS=false&CRYPT=true&XMLLEN=120"
			+ "&VERSION=9.6.3.000&CLIENT_IP=host1&CLIENT_PRODUCT=IN&CRYPT_ID=7&TIMEOUT=30000");
		assertEquals("in-ping-pong", parms.getMsgCode());
		assertEquals("/main", parms.getTargetServer());
		assertTrue(parms.isEncryptionOn());
		assertEquals(120, parms.getXmlLen());
		assertEquals(30000, parms.getTimeout());
		assertEquals("host1", parms.getClientHost());
		assertEquals("7", parms.getCryptId());
	}

	@Test
	void anUnsetTargetOrNumberCountsAsNotGiven() {
		// TARGET is the literal text null and becomes a real null; XMLLEN and TIMEOUT are absent
		// and read as 0; CRYPT=false turns encryption off.
		QueryStringParms parms = new QueryStringParms("MSGCODE=in-target-router&TARGET=null&CRYPT=false");
		assertNull(parms.getTargetServer());
		assertFalse(parms.isEncryptionOn());
		assertEquals(0, parms.getXmlLen());
		assertEquals(0, parms.getTimeout());
	}
}
