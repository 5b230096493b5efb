/*
 * Upgrades the infrastructure database for one proxy. First it runs the schema installer's
 * upgrade, fed with generated stdin, unless the proxy uses SQL Server without partitions. Next it
 * stamps every installation on the proxy's unmonitored servers with a fixed version. Only where
 * the main infrastructure is installed does it go on to clean the infra DB, repoint role
 * permissions whose proxy no longer exists, and register the remote installation and product
 * types. The main-thread flag is switched around the installer run and restored to m_isMain
 * afterwards.
 */
package com.sydalia.infra.upgrade.v96xToV961;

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
    * Proxy whose schema, servers and main-install check this upgrade works on.
    */
   private DbProxy m_proxy;
   /**
    * Value the main-thread flag is restored to after the schema installer runs.
    */
   private boolean m_isMain;
   
   public SchemaUpgrade (DbProxy proxy, boolean isMain)
   {
      m_proxy = proxy; 
      m_isMain = isMain;
   }

   /**
    * The schema script and the unmonitored-server stamping run for every proxy; the return below
    * limits the remaining steps to a proxy where the main infrastructure type is installed.
    */
   public void doWork () throws PssInternalException
   {
      runSchemaUpgradeScript();
      
      upgradeUnmonitoredServers();
      
      if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(m_proxy) )
         return;
      
      DriverCleanInfraDb.clean();
      
      updateRolesPerProxy();
      
      handleThinUpgrade();
   }
   
   /**
    * Returns false at once for a non-SQL Server environment. Otherwise it asks the proxy's
    * "pw-dbms-connections" service, at path "/proxy/<id>", for the USE_PARTITIONS parameter. It
    * returns true only when partitions are off, e.g. a reply of false gives true.
    */
   public static boolean isSqlServerStandard (DbProxy proxy) throws PssInternalException, CommunicationException
   {
      if (!new ProxyConfiguration(proxy).isSqlServerEnvironment())
          return false;
      
      UpgradeScriptV961.log(new StringBuffer().append("checking node ").append(proxy.getAlias()).append(" for sql standard").toString());
      
      ClientRequestor requestor = new ClientRequestor("pw-dbms-connections", new StringBuffer().append("/proxy/").append(proxy.getId()).toString());
      
      // The request document is a "dummy" element whose single "parameter" child names the one
      // value wanted back.
      Element data = new Element("dummy");
      data.setAttribute("id", "dummy");
      data.addContent(new Element("parameter").setText("USE_PARTITIONS") );
      ClientData clientData = new ClientData(new Document(data));
      
      clientData = requestor.sendAndReceive(clientData);
      
      Element result = clientData.getReturnedXml().getRootElement();
      // A missing USE_PARTITIONS child in the reply makes this mandatory lookup fail instead of
      // defaulting.
      boolean usingPartitions = XmlUtility.getChildTextMandatoryAsBoolean(result, "USE_PARTITIONS");
      return !usingPartitions;
   }

   /**
    * Registers the remote installation types and product types for Web, DotNet and Insight. It
    * adds those three remote installations on every server that has a J2EE remote installation.
    * Last, it renames the J2EE "J2eeRemote" vendor.
    */
   private void handleThinUpgrade () throws PssInternalException
   {
      addInstallationType(RegisteredProductWeb.INSTALLATION_REMOTE, RegisteredProductWeb.TECHNOLOGY_WEB);
      
      addInstallationType(RegisteredProductDotNet.INSTALLATION_REMOTE, RegisteredProductDotNet.TECHNOLOGY_DOTNET);
      
      addInstallationType(RegisteredProductInsight.INSTALLATION_REMOTE, RegisteredProductInsight.TECHNOLOGY_OS);
      
      addProductType(RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_REMOTE);
      addProductType(RegisteredProductDotNet.PRODUCT_CODE, RegisteredProductDotNet.INSTALLATION_REMOTE);
      addProductType(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_REMOTE);
      
      // For each J2EE remote installation, its server receives the three remote installation types
      // it does not already have.
      for (DbInstallation installation : DbInstallations.loadByTypeGlobal(RegisteredProductJ2ee.INSTALLATION_REMOTE, true ) )
      {
         addRemoteToSsl(installation.getServer(), RegisteredProductInsight.TYPE_REMOTE);
         addRemoteToSsl(installation.getServer(), RegisteredProductWeb.TYPE_REMOTE);
         addRemoteToSsl(installation.getServer(), RegisteredProductDotNet.TYPE_REMOTE);
      }
      
      updateJ2eeRemoteVendor();
   }

   /**
    * Does nothing when the product/installation pairing already exists, so a repeated upgrade adds
    * no duplicates. A new pairing is stored with IVP off and JRE on.
    */
   private void addProductType (ProductCode productCode, InstallationCode installationCode) throws PssInternalException
   {
      DbProductInstallationType type = DbProductInstallationType.loadByProductAndType(productCode, installationCode, false);
      if (type != null)
         return;
      
      type = new DbProductInstallationType(productCode, installationCode, true);
      type.setUseIvp(false);
      type.setUseJre(true);
      type.add();
   }

   /**
    * Does nothing if the code is already defined. Otherwise it adds a type that is not an agent,
    * not per instance, and bound to the given technology.
    */
   private void addInstallationType (InstallationCode installationCode, TechnologyCode technologyCode) throws PssInternalException
   {
      DbInstallationType type = DbInstallationType.loadByCode(installationCode, false);
      if (type != null)
         return;
      
      UpgradeScriptV961.log(new StringBuffer().append("add remote installation type ").append(installationCode.toString()).toString());
      
      type = new DbInstallationType(installationCode, true);
      type.setIsAgent(false);
      type.setPerInstance(false);
      type.setTechnology(technologyCode);
      type.add();
   }

   /**
    * Builds the installer's stdin as a string and captures its output in a growing buffer through
    * a UTF-8 print stream. It runs the upgrade and logs the output. Only then does it rethrow any
    * failure or parse the output as a script result.
    */
   private void runSchemaUpgradeScript () throws PssInternalException
   {
      // On SQL Server without partitions the schema script is skipped entirely; the later steps
      // still run.
      if (isSqlServerStandard(m_proxy))
         return;
      
      InputStream in = new EnhancedString(getSchemaScriptStdin()).getInputStream();
      DynamicBufferOutputStream out = new DynamicBufferOutputStream();
      PrintStream print = new EnhancedOutputStream(out).getUtf8PrintStream();
      
      // An installer failure is held here so the output can still be closed and logged before it
      // is thrown.
      InfraException error = null;
      // The main thread flag is off while the installer runs, and the finally block sets it back
      // to this run's value, even when the installer fails.
      MainThread.setMainThread(false);
      try
      {
         new SchemaInstaller(in, print).upgradeSchema();
      }
      catch(Exception e)
      {
         error = new InfraException(e, "schema script failed");
      }
      finally
      {
         MainThread.setMainThread(m_isMain);
      }
      
      // Closing the print stream first flushes everything written into the buffer before it is
      // read.
      print.close();
      String stdout = out.getResultString();
      
      UpgradeScriptV961.log(new StringBuffer().append("output from schema:\n").append(stdout).toString());
      
      if (error != null)
         throw error;
      
      // Runs only when the installer did not throw; parseResult reads the captured output as the
      // script's result.
      Script.parseResult(stdout);
   }

   /**
    * Assembles the installer input for schema code "IN". It uses the local proxy id taken from
    * PmdbManager, not m_proxy, placed as "detected-proxy-id" on a dummy setup process. The old
    * DDML folder is "BEFORE_" plus the bare version, and the new folder is empty. It logs the
    * input's log form but returns the script form.
    */
   private String getSchemaScriptStdin () throws PssInternalException
   {
      // On a non-main node the flag is cleared before the DB lookups below.
      if (!m_isMain)
         MainThread.setMainThread(false);
      
      int proxyId = PmdbManager.getLocalProxyId();
      DbProxy proxy = new DbProxy(proxyId, false);
      SetupProcessDummy process = new SetupProcessDummy(null);
      process.getParameters().setParameter("detected-proxy-id", proxyId);
      DbmsParameters parameters = new DbmsParameters(proxy);
      String schemaCode = "IN";
      String oldDdmlsFolder = new StringBuffer().append("BEFORE_").append(UpdateConsts.VERSION_BARE).toString();
      String newDdmlsFolder = "";
      
      ScriptInput input = SchemaInstallScript.getScriptInput(process, parameters, schemaCode, oldDdmlsFolder, newDdmlsFolder);
      String result = input.getInputForScript();
      
      UpgradeScriptV961.log(new StringBuffer().append("stdin for script is:\n").append(input.getInputForLog()).toString());
      return result;
   }

   /**
    * Adds the installation only when the server does not already have that type, keeping the step
    * repeatable.
    */
   private void addRemoteToSsl (DbServer server, ComponentInstallationType type) throws PssInternalException
   {
      if (type.isInstalled(server, true))
         return;
      
      new EntityInstallation(server, type).add();
   }
   
   /**
    * Only instances whose vendor is exactly "J2eeRemote" are touched; each is renamed "Remote" and
    * saved one by one.
    */
   private void updateJ2eeRemoteVendor () throws PssInternalException
   {
      for (DbInstance instance : DbInstances.loadByTechnologyOnAllProxies(RegisteredProductJ2ee.TECHNOLOGY_J2EE, true) )
      {
         if (!instance.getVendor().equals("J2eeRemote"))
            continue;
         
         instance.setVendor("Remote");
         instance.update();
      }
   }
   
   /**
    * Loads every proxy once and checks each stored role permission against that list.
    */
   private void updateRolesPerProxy () throws PssInternalException
   {
      UpgradeScriptV961.log("updating roles per proxy");
      
      DbProxies allProxies = DbProxies.loadAll(false);
      
      for (DbRolePermission dbRolePermission : DbRolesPermissions.loadAll() )
         updateRolesPerProxy(allProxies, dbRolePermission);
   }
   /**
    * A wildcard proxy context, or one naming a proxy in the list, is left alone. Otherwise the
    * permission is replaced by a copy with a recomputed proxy context, or only dropped when none
    * can be found.
    */
   private void updateRolesPerProxy (DbProxies allProxies, DbRolePermission rolePermission) throws PssInternalException
   {
      PermissionResourceContext context = new PermissionResourceContext(rolePermission.getContextString());
      if (context.getProxyContext().equals("*"))
         return;
      
      // The proxy context must be numeric at this point, since "*" has already returned; other
      // text makes parseInt throw.
      int proxyId = Integer.parseInt(context.getProxyContext());
      for (DbProxy proxy : allProxies)
         if (proxy.getId() == proxyId)
            return;
      
      String proxyContext = getCorrectProxyContext(context, allProxies); 
      if (proxyContext != null)
      {
         context.setProxyContext(proxyContext);
      
         DbRolePermission newRolePermission = new DbRolePermission(
            rolePermission.getRole(),
            rolePermission.getPermissionType(),
            rolePermission.getPermissionOperation(),
            context.getKey(),
            true);
         newRolePermission.add();
      }
      
      // Reached for every unknown proxy, so the old row is removed whether or not a replacement
      // was added.
      rolePermission.delete();
   }
   /**
    * The first non-wildcard field, in this order, decides the new context. For example, with
    * proxies 1 and 2, technology "*" and environment "Prod" on proxy 2, the result is "2". A named
    * environment, tier or instance that cannot be loaded gives null. A single proxy always wins:
    * with only proxy 5, the result is "5".
    */
   private String getCorrectProxyContext (PermissionResourceContext context, DbProxies allProxies) throws PssInternalException
   {
      if (allProxies.size() == 1)
         return Integer.toString(allProxies.getFirst().getId());
      
      // A specific technology maps to all proxies rather than to one.
      if (!context.getTechnologyCodeContext().equals("*"))
         return "*";
      
      if (!context.getEnvironmentNameContext().equals("*"))
      {
         DbEnvironment environment = DbEnvironment.loadByName(context.getEnvironmentNameContext(), false);
         if (environment == null)
            return null;
         return Integer.toString(environment.getProxy().getId());
      }
      
      if (!context.getApptierContextValue().equals("*"))
      {
         int tierId = Integer.parseInt(context.getApptierContextValue());
         DbAppTier tier = DbAppTier.loadById(tierId, false);
         if (tier == null)
            return null;
         return Integer.toString(tier.getProxy().getId());
      }
      
      if (!context.getInstanceIdContext().equals("*"))
      {
         int instanceId = Integer.parseInt(context.getInstanceIdContext());
         DbInstance instance = DbInstance.loadById(instanceId, false);
         if (instance == null)
            return null;
         return Integer.toString(instance.getProxy().getId());
      }
      
      // With every narrower field a wildcard, the permission is widened to all proxies.
      return "*";
   }

   /**
    * Loads the servers of this proxy and passes on only the unmonitored ones.
    */
   private void upgradeUnmonitoredServers () throws PssInternalException
   {
      UpgradeScriptV961.log("updating unmonitored servers");
      
      for (DbServer dbServer : DbServers.loadByProxy(m_proxy, true, true) )
      {
         if (dbServer.getMonitored())
            continue;
         
         upgradeUnmonitoredServer(dbServer);
      }
   }
   /**
    * Every installation on the server gets the fixed version string and is saved individually.
    */
   private void upgradeUnmonitoredServer (DbServer dbServer) throws PssInternalException
   {
      for (DbInstallation dbInstallation : dbServer.getInstallations(true) )
      {
         dbInstallation.setVersion("9.6.3.000");
         dbInstallation.update();
      }
   }
}
