package com.sydalia.infra.upgrade.v96xToV963;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServerVersion;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import org.jdom.Document;
import org.jdom.Element;

public class UpgradeServerInformHandle implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-upgrade-inform";

	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		// The request carries no data, but its input is read to the end before processing.
		new EnhancedInputStream(data.getInputStream()).copyToNull();
		removeOsLoadIfAllServersUpgraded();
		ScriptOutputHandler.reportDone(data.getOutputStream());
	}

	private void removeOsLoadIfAllServersUpgraded() throws PssInternalException
	{
		if (!isAllServersUpgraded()) return;
		for (DbProxy dbProxy : DbProxies.loadAll(true))
		{
			sendRequestRemoveOsLoadProcesses(dbProxy.getId());
		}
	}

	private boolean isAllServersUpgraded() throws PssInternalException
	{
		// Versions come from UpdatesCache rather than from querying each server.
		ServersVersions serversVersions = UpdatesCache.getServersVersions(true);
		UpdateVersion currentVersion = new UpdateVersion("9.6.3.000");
		for (DbServer dbServer : DbServers.loadAll(true,false))
		{
			ServerVersion serverVersion = serversVersions.getServer(dbServer);
			if (serverVersion.getVersion().isLowerThan(currentVersion)) return false;
		}
		return true;
	}

	private void sendRequestRemoveOsLoadProcesses(int proxyId) throws PssInternalException
	{
		// The request body is an empty element and the reply is not examined.
		ClientData cd = new ClientData(new Document(new Element("dummy")));
		ClientRequestor cr=new ClientRequestor("in-remove-os-pw-process","/proxy/"+proxyId);
		cr.sendAndReceive(cd);
	}
}
