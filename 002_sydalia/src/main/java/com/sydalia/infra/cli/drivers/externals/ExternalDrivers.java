/*
 * Keeps a process-wide table of ExternalDriver descriptions keyed by action name, and registers
 * each one with a ScriptDriverFactory as a ProductGenericDriver. load builds the table once from
 * the registry tree, taking one driver per action under each product element found under products.
 * add and getDriver work on the static table, so load must have run first; until then the table is
 * null.
 */
package com.sydalia.infra.cli.drivers.externals;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriverFactory;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Hashtable;

import org.jdom.Element;

public class ExternalDrivers
	{
	public static final String REGISTRY_PATH = "/registry/products/infrastructure/cli/";
	private static final String ACTIONS = "actions";
	private static Hashtable<String, ExternalDriver>	m_externalDrivers = null;
	private ScriptDriverFactory							m_driverFactory;
	
	public static synchronized void add(ExternalDriver driver) throws PssInternalException
		{
		m_externalDrivers.put(driver.getName(), driver);
		}

	public static ExternalDriver getDriver(String driverName) throws PssInternalException
		{
		return m_externalDrivers.get(driverName);
		}

	public boolean load() throws PssInternalException
		{
		try
			{
			m_driverFactory = new ScriptDriverFactory();
			
			// The table is created before it is filled, so a failure partway through leaves it
			// non-null and later load calls do not rebuild it. A new factory is still made on
			// every call.
			if (m_externalDrivers == null)
				{
				m_externalDrivers = new Hashtable<String, ExternalDriver>();
				addExternalDrivers();
				}
			
			return true;
			}
		catch (Exception e)
			{
			// Any exception is logged under message id 1000196 and reported as false instead of
			// being thrown.
			CliLogger.getLogger().config("1000196", e);
			return false;
			}
		}

	/**
	 * Rebuilds one driver from its action element. Hashtable.put replaces any entry with the same
	 * name, and the factory registers it through addDriverForce instead of addDriver.
	 */
	public void reloadExternalDriver(Element action) throws PssInternalException
		{
		m_driverFactory = new ScriptDriverFactory();
		Class<ProductGenericDriver> driverClass = ProductGenericDriver.class;
		
		ExternalDriver driver 	=	new ExternalDriver(action);
		
		add(driver);
		m_driverFactory.addDriverForce(driver.getName(), driverClass);
		}
	
	private void addExternalDrivers() throws PssInternalException
		{
		Element root = QuickRegistry.getTree(REGISTRY_PATH);
		root = root.getChild("products");
		if (root == null)
			{
			CliLogger.getLogger().fine("no external drivers");
			return;
			}
		for (Object product : root.getChildren())
			{
			Element productXml = (Element)product;
			addProductDrivers(productXml);
			}
		}

	private void addProductDrivers(Element product) throws PssInternalException
		{
		Element actions = product.getChild(ACTIONS);
		
		if (actions == null)
			return;
		
		for (Element action : XmlUtility.getChildren(actions))
			{
			Class<ProductGenericDriver> driverClass = ProductGenericDriver.class;
			
			try
				{
				ExternalDriver driver 	=	new ExternalDriver(action);
				
				add(driver);
				m_driverFactory.addDriver(driver.getName(), driverClass);
				}
			catch (Exception ex)
				{
				// A failure on one action stops the remaining actions and products, and load turns
				// it into a false result.
				throw new InfraException(ex, "fail to create external driver");
				}
			}
		}
	}
