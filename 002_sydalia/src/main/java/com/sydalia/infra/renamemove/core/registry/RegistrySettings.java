package com.sydalia.infra.renamemove.core.registry;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import org.jdom.Element;

/**
 * The registry branch of a server (/registry/servers/NAME) or of an instance
 * (/registry/instances/TECHNOLOGY/SERVER/INSTANCE), read once and written again under another
 * server or instance, as a rename, a move or a cluster join needs.
 */
public class RegistrySettings
{
	private static final String SERVERS = "/registry/servers";
	private static final String INSTANCES = "/registry/instances/";

	/**
	 * The branch as read, kept under its old name; save renames a copy, so the same settings can
	 * be written under any server or instance name.
	 */
	private Element m_settings;

	/**
	 * A server has a branch only when a product made one (storage settings): without it there is
	 * nothing to carry, and nothing is saved.
	 */
	public RegistrySettings(DbServer server) throws PssInternalException
	{
		Element settings = QuickRegistry.getTree(SERVERS + "/" + server.getName(), server.getProxy(), false);
		// A server without a branch gets an empty one named after it, which saveToRegistry then
		// skips. The clone keeps later edits of the registry tree out of these settings.
		m_settings = settings == null ? new Element(server.getName()) : (Element) settings.clone();
	}

	public RegistrySettings(DbInstance instance) throws PssInternalException
	{
		this(QuickRegistry.getTree(getParentPath(instance) + "/" + instance.getName(), instance.getProxy(), true));
	}

	/**
	 * @param settings the branch as {@link #toXml} gave it
	 */
	public RegistrySettings(Element settings)
	{
		m_settings = (Element) settings.clone();
	}

	public Element toXml()
	{
		return (Element) m_settings.clone();
	}

	public void saveToRegistry(DbServer server) throws PssInternalException
	{
		// An empty branch means the server had none; writing it would make a branch that did not
		// exist before.
		if (m_settings.getContentSize() == 0)
			return;
		save(SERVERS, server.getName(), server.getProxy());
	}

	public void saveToRegistry(DbInstance instance) throws PssInternalException
	{
		save(getParentPath(instance), instance.getName(), instance.getProxy());
	}

	private void save(String parentPath, String name, DbProxy proxy) throws PssInternalException
	{
		// Renames a copy, so m_settings keeps its name and can be saved again under another one.
		Element branch = toXml();
		branch.setName(name);
		QuickRegistry.setTree(parentPath, branch, proxy);
	}

	private static String getParentPath(DbInstance instance) throws PssInternalException
	{
		// Instance branches sit under the technology code in lower case, then the server name; the
		// instance name is the last step.
		return INSTANCES + instance.getTechnologyCode().getCode().toLowerCase() + "/" + instance.getServer().getName();
	}
}
