/*
 * Setup-file variant that gets crypt keys by sending a request to the in-server security handler
 * instead of using the inherited loading. It also keeps the brand that comes back in the same
 * response. loadCrypt must run before loadBrand for the fetched brand to be used. Otherwise
 * loadBrand falls back to the inherited lookup.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

public class SetupFileCliServer extends SetupFile {
	/**
	 * Brand taken from the last crypt-key response. It stays null when no request was sent, and
	 * then loadBrand uses the inherited value.
	 */
	private String m_brand = null;

	public SetupFileCliServer(final ServerParameters serverParameters) throws PssInternalException {
		super(serverParameters);
	}

	@Override
	protected Element loadCrypt(final ServerParameters parameters, final SetupProcess process) throws PssInternalException {
		// With secured protocols no request is sent and null is returned, so m_brand stays null.
		if (parameters.getSecuredProtocols()) {
			return null;
		}

		final Element request = new Element("request");
		request.addContent(new Element("server").setText(parameters.getName()));
		final Requestor requestor = new Requestor("in-server-security-handler");
		requestor.addRequest("get-crypt-keys", request);
		requestor.setEncryption(false);
		requestor.setTimeout(300000);
		requestor.sendRequests();
		final Element answer = requestor.getFirstResponse().getChild("crypt");
		m_brand = requestor.getFirstResponse().getChildText("BRAND");
		// The element is detached from the response so it can be returned and attached elsewhere,
		// because a JDOM element can have only one parent.
		answer.detach();
		return answer;

	}

	@Override
	protected String loadBrand() throws PssInternalException {
		if (m_brand != null) {
			return m_brand;
		}

		return super.loadBrand();
	}
}
