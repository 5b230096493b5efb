/*
 * Seeds the Insight registry subtree for one server, under /registry/products/insight/hosts/
 * followed by the server name, from default XML files copied with RegistryDefaultFile into
 * subpaths on the server's proxy. Both public entry points first run globalDefaults, which creates
 * the host directory and writes general, ipc and collector defaults. They then add the files for a
 * network setup or for one technology code.
 */
package com.sydalia.insight.setup.components;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;

public class InsightRegistryDefaults
{
	private DbServer m_server;
	private String m_registryPathPrefix;
	
	public InsightRegistryDefaults(DbServer server) throws PssInternalException
	{
		m_server = server;
		// The prefix is fixed at construction from the server name; every write in this class goes
		// below it.
		m_registryPathPrefix = "/registry/products/insight/hosts/" + m_server.getName();
	}
	
	public void setTechnologyDefaultsForNetwork() throws PssInternalException
	{
		globalDefaults();

		// This ipc file targets the same /ipc path that globalDefaults has just written, so it is
		// applied after the general ipc defaults.
		new RegistryDefaultFile("network" + File.separator + "ipc.xml").setToRegistry(m_registryPathPrefix + "/ipc", m_server.getProxy());
		new RegistryDefaultFile("network" + File.separator + "poll.xml").setToRegistry(m_registryPathPrefix + "/poll", m_server.getProxy());
		new RegistryDefaultFile("network" + File.separator + "ccs.xml").setToRegistry(m_registryPathPrefix + "/ccs", m_server.getProxy());
	}
	
	/**
	 * Only the first matching technology code writes files; a code matching none of the branches
	 * leaves just the global defaults.
	 */
	public void setTechnologyDefaults(TechnologyCode technologyCode) throws PssInternalException
	{
		globalDefaults();

		// Oracle-related codes come from one product class: TECHNOLOGY_ORACLE here and
		// TECHNOLOGY_OA further down, each with its own file and path.
		if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
			new RegistryDefaultFile("oracle" + File.separator + "oracle.xml").setToRegistry(m_registryPathPrefix + "/oracle", m_server.getProxy());
		else if (technologyCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL))
			new RegistryDefaultFile("sql-server" + File.separator + "issql.xml").setToRegistry(m_registryPathPrefix + "/sql-server", m_server.getProxy());
		else if (technologyCode.equals(RegisteredProductWeb.TECHNOLOGY_WEB))
			new RegistryDefaultFile("web" + File.separator + "isweb.xml").setToRegistry(m_registryPathPrefix + "/web", m_server.getProxy());
		else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_TUXEDO))
			new RegistryDefaultFile("tuxedo" + File.separator + "tuxedo.xml").setToRegistry(m_registryPathPrefix + "/tuxedo", m_server.getProxy());
		else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_OS))
			new RegistryDefaultFile("os" + File.separator + "os.xml").setToRegistry(m_registryPathPrefix + "/os", m_server.getProxy());
		else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_MQ))
		{
			// Mq writes two files: an ipc file, applied after the general ipc defaults at the same
			// path, and its own mq subtree.
			new RegistryDefaultFile("mq" + File.separator + "ipc.xml").setToRegistry(m_registryPathPrefix + "/ipc", m_server.getProxy());
			new RegistryDefaultFile("mq" + File.separator + "mq.xml").setToRegistry(m_registryPathPrefix + "/mq", m_server.getProxy());
		}
		else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_OTHER))
			new RegistryDefaultFile("citrix" + File.separator + "ccs.xml").setToRegistry(m_registryPathPrefix + "/ccs", m_server.getProxy());
		else if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_OA))
			new RegistryDefaultFile("oa" + File.separator + "oa.xml").setToRegistry(m_registryPathPrefix + "/oa", m_server.getProxy());
		else if(technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_VC))
			new RegistryDefaultFile("vcenter-server" + File.separator + "vcenter-server.xml").setToRegistry(m_registryPathPrefix + "/vcenter-server", m_server.getProxy());
		else if(technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_VM))
			new RegistryDefaultFile("virtual-machine" + File.separator + "virtual-machine.xml").setToRegistry(m_registryPathPrefix + "/virtual-machine", m_server.getProxy());
	}
	
	/**
	 * Run first by both public methods, so the host directory exists before any file is written
	 * below it.
	 */
	private void globalDefaults() throws PssInternalException
	{
		RegistryWrapper.createDir(m_registryPathPrefix, m_server.getProxy());
		
		// Only a flavor equal to a new OsFlavorUnix gets the unix general file; every other flavor
		// falls back to the nt file.
		if (m_server.getOsFlavor().equals(new OsFlavorUnix()))
			new RegistryDefaultFile("general" + File.separator + "unix" + File.separator + "general.xml").setToRegistry(m_registryPathPrefix + "/general", m_server.getProxy());
		else
			new RegistryDefaultFile("general" + File.separator + "nt" + File.separator + "general.xml").setToRegistry(m_registryPathPrefix + "/general", m_server.getProxy());
		
		new RegistryDefaultFile("general" + File.separator + "ipc.xml").setToRegistry(m_registryPathPrefix + "/ipc", m_server.getProxy());
		// Collector defaults come from the insight folder whatever the technology.
		new RegistryDefaultFile("insight" + File.separator + "collector.xml").setToRegistry(m_registryPathPrefix + "/collector", m_server.getProxy());
	}
}
