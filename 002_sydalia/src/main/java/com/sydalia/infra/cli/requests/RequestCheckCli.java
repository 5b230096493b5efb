/*
 * Checks that a named action may run against a server known to the sending proxy. The server,
 * version and action texts are read from the request, the proxy and server are loaded, and the
 * script driver chosen for the action applies its script and version rules to that server.
 * realDoWork writes nothing to the response, so the result depends only on whether these calls
 * complete or throw.
 */
package com.sydalia.infra.cli.requests;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.ScriptDriverFactory;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Check that this action is allowed for the given server
 * by the script and version security rules
 */
public class RequestCheckCli extends MainRedirectedRequest {
	public static final String REQUEST_TYPE = "check-cli";
	public static final String SERVER = "server";
	public static final String ACTION = "action";
	public static final String VERSION = "version";
	protected String getRequestType() {return REQUEST_TYPE;}
	protected String getServiceId() {return "in-server-security-handler";}

	/**
	 * sendingProxyId identifies the proxy that sent the request, and the server name is then
	 * resolved within that proxy.
	 */
	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException {
		String serverName = XmlUtility.getChildTextMandatory(request, SERVER);		
		String version = XmlUtility.getChildTextMandatory(request, VERSION);		
		String action = XmlUtility.getChildTextMandatory(request, ACTION);
		
		DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);		
		// The driver is chosen from the action text alone. The version string is parsed into
		// UpdateVersion so the driver can compare it against its rules for this server.
		ScriptDriver driver = (new ScriptDriverFactory()).getDriver(action, false);
		UpdateVersion updateVersion = new UpdateVersion(version);
		driver.checkAllowedByScriptAndVersion(updateVersion, dbServer);
	}
}
