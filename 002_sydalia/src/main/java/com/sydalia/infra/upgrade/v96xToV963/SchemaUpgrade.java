/*
 * Runs the database side of the 9.6.3 upgrade for one proxy. It first feeds generated input into
 * the schema installer. It then stamps every installation on that proxy's unmonitored servers with
 * version 9.6.3.000. Only when the main infrastructure installation is present does it go on to
 * clean the infra database, re-home role permissions whose proxy no longer exists, and register
 * remote installation types, product types and per-server remote installations. doWork fixes this
 * order, and m_isMain decides what the MainThread flag is set back to once the schema installer
 * has run.
 */
package com.sydalia.infra.upgrade.v96xToV963;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.cli.drivers.general.DriverCleanInfraDb;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.UpdateConsts;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.dbms.install.SchemaInstaller;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Document;
import org.jdom.Element;

public class SchemaUpgrade
{
	/**
	 * Proxy whose servers are scanned for unmonitored ones, and whose main infrastructure
	 * installation decides whether the later steps run.
	 */
	private DbProxy m_proxy;
	/**
	 * Value put back into MainThread after the schema installer runs; when false,
	 * getSchemaScriptStdin also clears that flag before building the input.
	 */
	private boolean m_isMain;

	public SchemaUpgrade(DbProxy item, boolean isMain)
	{
		m_proxy=item;
		m_isMain = isMain;
	}

	/**
	 * The schema script and the unmonitored-server stamping run on every proxy. The cleanup, role
	 * and remote-installation steps run only past the main-installation check below.
	 */
	public void doWork() throws PssInternalException
	{
		runSchemaUpgradeScript();
		upgradeUnmonitoredServers();
		if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(m_proxy)) return;
		DriverCleanInfraDb.clean();
		updateRolesPerProxy();
		handleThinUpgrade();
	}

	/**
	 * Returns false at once for a non-SQL Server environment. Otherwise it asks the
	 * pw-dbms-connections service on that proxy for USE_PARTITIONS and returns the negation, so a
	 * reply of true gives false. Communication failures propagate to the caller.
	 */
	public static boolean isSqlServerStandard(DbProxy proxy) throws PssInternalException , CommunicationException
	{
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(proxy);
		if (!proxyConfiguration.isSqlServerEnvironment()) return false;
		UpgradeScriptV963.log("checking node "+proxy.getAlias()+" for sql standard");
		ClientRequestor requestor = new ClientRequestor("pw-dbms-connections","/proxy/"+proxy.getId());
		// The request root only carries one parameter child naming the setting to read back.
		Element params = new Element("dummy");
		params.setAttribute("id","dummy");
		params.addContent(new Element("parameter").setText("USE_PARTITIONS"));
		ClientData clientData = new ClientData(new Document(params));
		clientData = requestor.sendAndReceive(clientData);
		Element result = clientData.getReturnedXml().getRootElement();
		boolean usingPartitions = XmlUtility.getChildTextMandatoryAsBoolean(result,"USE_PARTITIONS");
		return !usingPartitions;
	}

	/**
	 * Installation types are added before the product types that pair a product with them. Then
	 * each server holding a J2EE remote installation gets the insight, web and .NET remote
	 * installations, and J2EE remote vendors are renamed last.
	 */
	private void handleThinUpgrade() throws PssInternalException
	{
		addInstallationType(RegisteredProductWeb.INSTALLATION_REMOTE,RegisteredProductWeb.TECHNOLOGY_WEB);
		addInstallationType(RegisteredProductDotNet.INSTALLATION_REMOTE,RegisteredProductDotNet.TECHNOLOGY_DOTNET);
		addInstallationType(RegisteredProductInsight.INSTALLATION_REMOTE,RegisteredProductInsight.TECHNOLOGY_OS);
		addProductType(RegisteredProductWeb.PRODUCT_CODE,RegisteredProductWeb.INSTALLATION_REMOTE);
		addProductType(RegisteredProductDotNet.PRODUCT_CODE,RegisteredProductDotNet.INSTALLATION_REMOTE);
		addProductType(RegisteredProductInsight.PRODUCT_CODE,RegisteredProductInsight.INSTALLATION_REMOTE);
		for (DbInstallation item : DbInstallations.loadByTypeGlobal(RegisteredProductJ2ee.INSTALLATION_REMOTE, true))
		{
			addRemoteToSsl(item.getServer(),RegisteredProductInsight.TYPE_REMOTE);
			addRemoteToSsl(item.getServer(),RegisteredProductWeb.TYPE_REMOTE);
			addRemoteToSsl(item.getServer(),RegisteredProductDotNet.TYPE_REMOTE);
		}
		updateJ2eeRemoteVendor();
	}

	/**
	 * Does nothing if the product/installation pair already exists, so a rerun adds no duplicates.
	 * New rows are created without IVP and with JRE.
	 */
	private void addProductType(ProductCode productCode, InstallationCode installationCode) throws PssInternalException
	{
		DbProductInstallationType dbProductInstallationType = DbProductInstallationType.loadByProductAndType(productCode, installationCode, false);
		if (dbProductInstallationType!=null) return;
		dbProductInstallationType = new DbProductInstallationType(productCode,installationCode,true);
		dbProductInstallationType.setUseIvp(false);
		dbProductInstallationType.setUseJre(true);
		dbProductInstallationType.add();
	}

	/**
	 * Skips codes that already exist. New remote types are marked as neither agent nor
	 * per-instance and are tied to the given technology.
	 */
	private void addInstallationType(InstallationCode installationCode, TechnologyCode technologyCode) throws PssInternalException
	{
		DbInstallationType dbInstallationType = DbInstallationType.loadByCode(installationCode,false);
		if (dbInstallationType!=null) return;
		UpgradeScriptV963.log("add remote installation type "+installationCode.toString());
		dbInstallationType = new DbInstallationType(installationCode, true);
		dbInstallationType.setIsAgent(false);
		dbInstallationType.setPerInstance(false);
		dbInstallationType.setTechnology(technologyCode);
		dbInstallationType.add();
	}

	/**
	 * The installer reads its stdin from the generated string and writes to an in-memory UTF-8
	 * buffer. The MainThread flag is cleared for the run and always restored to m_isMain in the
	 * finally block. A failure is held back until the output has been logged; on success the
	 * output is handed to Script.parseResult.
	 */
	private void runSchemaUpgradeScript() throws PssInternalException
	{
		String schemaInput = getSchemaScriptStdin();
		InputStream indata = new EnhancedString(schemaInput).getInputStream();
		DynamicBufferOutputStream outputStream = new DynamicBufferOutputStream();
		PrintStream outdata = new EnhancedOutputStream (outputStream).getUtf8PrintStream();
		InfraException exception = null;
		MainThread.setMainThread(false);
		try
		{
			new SchemaInstaller(indata,outdata).upgradeSchema();
		}
		catch (Exception e)
		{
			// Wrapping instead of throwing here lets the stream be closed and the installer output
			// logged before the failure is raised below.
			exception = new InfraException(e,"schema script failed");
		}
		finally
		{
			MainThread.setMainThread(m_isMain);
		}
		// Closing flushes the print stream so getResultString sees the full output.
		outdata.close();
		String stdout = outputStream.getResultString();
		UpgradeScriptV963.log("output from schema:\n"+stdout);
		if (exception!=null) throw exception;
		Script.parseResult(stdout);
	}

	/**
	 * Builds the installer input for the local proxy taken from PmdbManager, not for m_proxy. It
	 * uses DBMS type "IN", sub-product "BEFORE_" plus the bare version, and an empty upgrade mode.
	 * The log receives the separate log form of the input rather than the returned string.
	 */
	private String getSchemaScriptStdin() throws PssInternalException
	{
		if (!m_isMain) MainThread.setMainThread(false);
		int proxyId = PmdbManager.getLocalProxyId();
		DbProxy dbProxy = new DbProxy(proxyId,false);
		// A parentless process object only serves to carry the detected-proxy-id parameter into
		// the script-input builder.
		SetupProcessDummy parentProcess = new SetupProcessDummy(null);
		parentProcess.getParameters().setParameter("detected-proxy-id",proxyId);
		DbmsParameters dbmsParameters = new DbmsParameters(dbProxy);
		String schemaScriptDbmsType = "IN";
		String schemaScriptSubProduct = "BEFORE_"+UpdateConsts.VERSION_BARE;
		String schemaScriptUpgradeMode = "";
		ScriptInput scriptInput = SchemaInstallScript.getScriptInput(parentProcess, dbmsParameters, schemaScriptDbmsType, schemaScriptSubProduct, schemaScriptUpgradeMode);
		String input = scriptInput.getInputForScript();
		UpgradeScriptV963.log("stdin for script is:\n"+scriptInput.getInputForLog());
		return input;
	}

	// add records for remote of all services to infra ssl
	private void addRemoteToSsl(DbServer dbServer,ComponentInstallationType type) throws PssInternalException
	{
		// Already installed on the server means nothing is added, so rerunning the upgrade is
		// harmless.
		if (type.isInstalled(dbServer, true)) return;
		new EntityInstallation(dbServer,type).add();
	}

	private void updateJ2eeRemoteVendor() throws PssInternalException
	{
		for (DbInstance instance : DbInstances.loadByTechnologyOnAllProxies(RegisteredProductJ2ee.TECHNOLOGY_J2EE, true))
		{
			// Only the exact vendor "J2eeRemote" becomes "Remote", so a second pass finds nothing
			// to change.
			if (!instance.getVendor().equals("J2eeRemote")) continue;
			instance.setVendor("Remote");
			instance.update();
		}
	}

	private void updateRolesPerProxy() throws PssInternalException
	{
		UpgradeScriptV963.log("updating roles per proxy");
		// Proxies are loaded once and shared by every permission check below.
		DbProxies proxies = DbProxies.loadAll(false);
		for (DbRolePermission rolePermission : DbRolesPermissions.loadAll())
		{
			updateRolesPerProxy(proxies,rolePermission);
		}
	}

	/**
	 * Leaves alone permissions whose proxy context is "*" or names an existing proxy. Any other
	 * permission gets a copy with the corrected context when one is found, and the original is
	 * deleted either way. Example: context proxy 7, existing proxies 1 and 2, environment context
	 * belonging to proxy 2 gives a new permission for proxy 2 and removes the old one.
	 */
	private void updateRolesPerProxy(DbProxies proxies, DbRolePermission rolePermission) throws PssInternalException
	{
		PermissionResourceContext context = new PermissionResourceContext(rolePermission.getContextString());
		if (context.getProxyContext().equals("*")) return;
		int proxyId = Integer.parseInt(context.getProxyContext());
		for (DbProxy dbProxy : proxies)
		{
			if (dbProxy.getId()==proxyId) return;
		}

		String newProxyId = getCorrectProxyContext(context, proxies);
		if (newProxyId!=null)
		{
			context.setProxyContext(newProxyId);
			DbRolePermission newRolePermission = new DbRolePermission(rolePermission.getRole(),rolePermission.getPermissionType(),rolePermission.getPermissionOperation(),context.getKey(),true);
			newRolePermission.add();
		}
		// Deletion also happens when no proxy could be determined, so such permissions are dropped
		// rather than kept pointing at a missing proxy.
		rolePermission.delete();
	}

	/**
	 * A single existing proxy always wins. Otherwise a set technology context gives "*". After
	 * that the first non-"*" among environment, app tier and instance picks its owning proxy, with
	 * null when the referenced record is missing. If all are "*", the result is "*".
	 */
	private String getCorrectProxyContext(PermissionResourceContext context, DbProxies proxies) throws PssInternalException
	{
		if (proxies.size()==1) return Integer.toString(proxies.getFirst().getId());
		if (!context.getTechnologyCodeContext().equals("*")) return "*";
		if (!context.getEnvironmentNameContext().equals("*"))
		{
			DbEnvironment environment = DbEnvironment.loadByName(context.getEnvironmentNameContext(), false);
			if (environment==null) return null;
			return Integer.toString(environment.getProxy().getId());
		}
		if (!context.getApptierContextValue().equals("*"))
		{
			int apptierId = Integer.parseInt(context.getApptierContextValue());
			DbAppTier tier = DbAppTier.loadById(apptierId,false);
			if (tier==null) return null;
			return Integer.toString(tier.getProxy().getId());
		}
		if (!context.getInstanceIdContext().equals("*"))
		{
			int instanceId = Integer.parseInt(context.getInstanceIdContext());
			DbInstance instance = DbInstance.loadById(instanceId, false);
			if (instance==null) return null;
			return Integer.toString(instance.getProxy().getId());
		}
		return "*";
	}
	// make sure installations of unmonitored servers are updated
	private void upgradeUnmonitoredServers() throws PssInternalException
	{
		UpgradeScriptV963.log("updating unmonitored servers");
		for (DbServer dbServer : DbServers.loadByProxy(m_proxy, true, true))
		{
			// Monitored servers are skipped; only unmonitored ones get their installations
			// restamped.
			if (dbServer.getMonitored()) continue;
			upgradeUnmonitoredServer(dbServer);
		}
	}

	private void upgradeUnmonitoredServer(DbServer dbServer) throws PssInternalException
	{
		for (DbInstallation dbInstallation : dbServer.getInstallations(true))
		{
			dbInstallation.setVersion("9.6.3.000");
			dbInstallation.update();
		}
	}


}
