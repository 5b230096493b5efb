/*
 * Checks how WebServerTypeCode constants are looked up by name and what they report about J2EE
 * loading.
 */
package com.sydalia.web.setup.components.types;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;

class WebServerTypeCodeTest {

	@Test
	void webTypeParameterMatchesIgnoringCase() throws Exception {
		Parameters parameters = new Parameters();
		parameters.setParameter("web-type", "apache");
		// produce reads the web-type parameter, and lowercase apache still returns the very APACHE
		// constant.
		assertSame(WebServerTypeCode.APACHE, WebServerTypeCode.produce(parameters));
		// equals on a constant compares against a name string ignoring case, so iis matches IIS
		// but Apache does not.
		assertTrue(WebServerTypeCode.IIS.equals("iis"));
		assertFalse(WebServerTypeCode.IIS.equals("Apache"));
		// An unknown name such as Tomcat throws rather than returning null.
		assertThrows(PssInternalException.class, () -> WebServerTypeCode.produce("Tomcat"));
	}

	@Test
	void onlyServersInsideAJ2eeServerLoadThroughTheJ2eeLoad() {
		// isOnlyStsLoad is true for WEBLOGIC and false for APACHE. SAP_WAS_J2EE has a J2EE type
		// containing SAP, while IIS has none.
		assertTrue(WebServerTypeCode.WEBLOGIC.isOnlyStsLoad());
		assertTrue(WebServerTypeCode.SAP_WAS_J2EE.getJ2eeType().contains("SAP"));
		assertFalse(WebServerTypeCode.APACHE.isOnlyStsLoad());
		assertNull(WebServerTypeCode.IIS.getJ2eeType());
	}
}
