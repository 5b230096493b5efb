package com.sydalia.infra.main.core.attach;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class ProxyVersionInformationTest {

	/**
	 * Wraps the text as response/proxy-version/version, the shape that loadFromXml is given.
	 */
	private static Element response(String version) {
		Element response = new Element("response");
		response.addContent(new Element("proxy-version").addContent(new Element("version").setText(version)));
		return response;
	}

	@Test
	void attachAcceptsOnlyTheSameVersion() throws Exception {
		ProxyVersionInformation main = ProxyVersionInformation.loadFromXml(response("9.6.3.000"));
		assertDoesNotThrow(() -> main.verifySameVersion(ProxyVersionInformation.loadFromXml(response("9.6.3.000")), "px"));
		assertThrows(PssInternalException.class,
				() -> main.verifySameVersion(ProxyVersionInformation.loadFromXml(response("9.6.4.000")), "px"));
	}

}
