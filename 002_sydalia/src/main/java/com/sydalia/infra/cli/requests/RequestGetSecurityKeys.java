/*
 * Returns encryption parameters for a named server, together with the BRAND text, to a
 * command-line client. It does this only when the setup registry setting enable-local-server-cli
 * is true. The registry settings are refreshed before every read, so a change to that setting
 * applies to the next request. All output goes into the XML response; getReturnedStream returns
 * null.
 */
package com.sydalia.infra.cli.requests;

import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;

import org.jdom.Element;

/** internal request, used by cli */
public class RequestGetSecurityKeys implements InterfaceRequestXml {

	public final static String REQUEST_TYPE = "get-crypt-keys";
	
	public final static String SERVER = "server";
	
	public void doWork(Element request, Element response) throws Throwable {
		// The check runs before any encryption object is built, so a refused request adds nothing
		// to the response.
		if (!isRemoteServerCliEnabled()){
			PssInternalException e = new PssInternalException("Installing unsecured local server using the CLI is not permitted, \n" +
					"To enable the non secured CLI server installation, set the i3 registry parameter: \n" +
					"/registry/products/infrastructure/setup/settings/enable-local-server-cli to true.");
			e.setErrorNumber(18006);
			throw e;
		}
		// JDOM's getChildText returns null when the server element is absent, and that null is
		// passed on unchanged to ServerCryptFileEncryption.
		String server = request.getChildText(SERVER);
		ServerCryptFileEncryption serverCryptFileEncryption = new ServerCryptFileEncryption(server, "CRYPT_KEY_PLACEHOLDER");
		Element crypt = serverCryptFileEncryption.produceCryptParametersToSetupFile();
		response.addContent(crypt);
		// The brand text comes from the default UiMessageConstants, not from a language chosen by
		// the request.
		response.addContent(new Element("BRAND").setText(new UiMessageConstants().getConstant("BRAND")));
	}
	
	private boolean isRemoteServerCliEnabled() throws PssInternalException{
		SetupRegistrySettings.refresh();
		return SetupRegistrySettings.getInstance().getSettingBoolean("enable-local-server-cli");
	}

	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
