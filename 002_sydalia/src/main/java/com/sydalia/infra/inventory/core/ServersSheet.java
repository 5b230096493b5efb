/*
 * Lists servers on a sheet, one row each: the name, eleven server details and the node alias.
 * First it adds every loaded server except the skipped Insight VM case. Then, for each proxy, it
 * collects the app-server hosts recorded in the registry of its SAP instances and adds those not
 * yet listed. The static helpers write the header and details, so the instances sheet can share
 * the same column layout.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Element;

public class ServersSheet extends Sheet
	{
	public ServersSheet(HSSFWorkbook workBook, String sheetName)
		{
		super(workBook, sheetName);
		}

	public void createSheet() throws PssInternalException
		{
		ArrayList<String> row = new ArrayList<String>();
		row.add("Server Name");
		addServerColumnsHeaders(row, "");
		row.add("Node");
		addRow(row);

		// The names added here let addSapServers skip hosts already listed, so a host is not given
		// a second row.
		HashSet<String> added = addServers();
		addSapServers(added);
		}

	private void addSapServers(HashSet<String> added) throws PssInternalException
		{
		for (DbProxy proxy : DbProxies.loadAll(true))
			{
			// A set for each proxy removes duplicate hosts across that proxy's SAP instances,
			// though the same host may still show up again under another proxy.
			HashSet<String> servers = new HashSet<String>();
			for (DbInstance instance : DbInstances.loadByTechnology(proxy, RegisteredProductSap.TECHNOLOGY_SAP, false))
				{
				servers.addAll(getSapServers(instance));
				}
			servers.removeAll(added);
			for (String name : servers)
				{
				ArrayList<String> row = new ArrayList<String>();
				row.add(name);
				// With no DbServer object, updateInventory fills all eleven detail columns with
				// "NA" and then adds this proxy's alias as the node.
				updateInventory(row, null, proxy, false);
				addRow(row);
				}
			}
		}

	private Collection<String> getSapServers(DbInstance instance) throws PssInternalException
		{
		LinkedList<String> servers = new LinkedList<String>();
		// The registry path is the SAP instance path for this server and instance, followed by
		// "/app-servers", and each child element there must hold a "host" text.
		String path = new StringBuffer().append(InstallerInstanceSap.getInstanceRegistryPath(instance.getServer().getName(), instance.getName())).append("/").append("app-servers").toString();
		Element registry = QuickRegistry.getTree(path, instance.getProxy());
		for (Element child : XmlUtility.getChildren(registry))
			{
			String host = XmlUtility.getChildTextMandatory(child, "host");
			servers.add(host);
			}
		return servers;
		}

	// skips servers of type "Other" whose only content is a single Insight VM instance
	private HashSet<String> addServers() throws PssInternalException
		{
		HashSet<String> added = new HashSet<String>();
		for (DbServer server : DbServers.loadAll(false, true))
			{
			// Through short-circuiting, element() is called only once the instance count is known
			// to be exactly 1.
			if (!server.getOsType().equals(FactoryOsType.OTHER) || server.getInstances(false).size() != 1 || server.getInstallations(false).size() != 0 || !server.getInstances(false).element().getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VM))
				{
				ArrayList<String> row = new ArrayList<String>();
				row.add(server.getName());
				updateInventory(row, server, server.getProxy(), false);
				addRow(row);
				added.add(server.getName());
				}
			}
		return added;
		}

	/**
	 * Adds eleven titles in the same order updateInventory fills them; for example prefix "Server
	 * " gives "Server Port" and "Server Folder".
	 */
	public static void addServerColumnsHeaders(ArrayList<String> row, String prefix)
		{
		row.add(prefix + "Port");
		row.add(prefix + "Folder");
		row.add(prefix + "Flavor");
		row.add(prefix + "OS");
		row.add(prefix + "Model");
		row.add(prefix + "CPUs");
		row.add(prefix + "Cores");
		row.add(prefix + "Bits");
		row.add(prefix + "OS Version");
		row.add(prefix + "Consumer");
		row.add(prefix + "SSL");
		}

	/**
	 * Both branches add exactly eleven cells to match addServerColumnsHeaders. Real values appear
	 * only for a non-null server that holds a listener; otherwise every cell is "NA".
	 */
	public static void updateInventory(ArrayList<String> row, DbServer server, DbProxy proxy, boolean instancesView) throws PssInternalException
		{
		if (server != null && RegisteredProductInfrastructure.containsListener(server, false))
			{
			row.add(Integer.toString(server.getPort()));
			row.add(server.getInstallationFolder());
			row.add(server.getOsFlavor().getCode());
			row.add(server.getOsType().getCode());
			row.add(server.getOsHardwareModel());
			row.add(Integer.toString(server.getCpus()));
			row.add(Integer.toString(server.getCores()));
			row.add(Integer.toString(server.getBits()));
			row.add(server.getOsVersion().getRaw());
			row.add(Boolean.toString(server.getConsumer()));
			row.add(Boolean.toString(server.getSsl()));
			}
		else
			{
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			row.add("NA");
			}
		// When instancesView is true the node column is left out, and proxy is not read, so it may
		// be null then.
		if (!instancesView)
			{
			row.add(proxy.getAlias());
			}
		}
	}
