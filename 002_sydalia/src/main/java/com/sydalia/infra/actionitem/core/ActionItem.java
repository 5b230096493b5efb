package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.actionitem.core.registry.ActionItemRegistry;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistryEntry;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.StandaloneScript;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.actionitem.ActionItemData;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedList;

/**
 * Something a user must do by hand after a setup, an update or a check (restart a server, run a
 * script, ...), told by its resource message, for an installation and optionally one of its
 * instances. The origin column holds the origin's code, or for an update the update id (any
 * An item made during a setup for a component installation finds its installation row only when
 * it is added, after the setup committed it. The id of the update an item comes from is kept
 * among its setup parameters, as RELATED_ID.
 */
public class ActionItem
{
	/** the setup parameter that holds the id of the update the item comes from */
	public static final String RELATED_ID = "action-item-related-id";

	/** the fields of an item's row, as {@link #getFieldValue} reads them */
	public static final String[] FIELDS = { "id", "server", "instance", "origin", "status", "time", "text" };

	/**
	 * add and delete may replace this row with the one already stored for the same installation,
	 * instance and resource.
	 */
	private DbActionItem m_dbActionItem;
	/**
	 * Set only by the setup constructor. It is cleared once resolved, so the installation is
	 * looked up at most once.
	 */
	private ComponentInstallation m_componentInstallation = null;
	/**
	 * Kept in memory only and never stored with the row.
	 */
	private boolean m_addedByDependency = false;

	/**
	 * @param relatedId the id of the update the item comes from, or null
	 * @param parameters the parameters of the action, or null
	 */
	public ActionItem(DbInstallation installation, DbInstance instance, ActionItemOrigin origin, String relatedId, UiMessage resource, Parameters parameters) throws PssInternalException
	{
		m_dbActionItem = new DbActionItem();
		m_dbActionItem.setInstallation(installation);
		m_dbActionItem.setInstance(instance);
		m_dbActionItem.setCompleted(false);
		m_dbActionItem.setOrigin(origin.getCode());
		m_dbActionItem.setResource(resource);
		// A null parameters argument gives an empty set, so RELATED_ID always has somewhere to go.
		Parameters itemParameters = parameters == null ? new Parameters() : parameters.deepClone();
		if (relatedId != null)
		{
			// filterByUpdate finds an update's items by this parameter.
			itemParameters.setParameter(RELATED_ID, relatedId);
		}
		m_dbActionItem.setParameters(itemParameters);
	}

	/**
	 * An item raised while a setup installs, edits or uninstalls the component; its origin is the
	 * component's mode, its parameters the setup's. A component being uninstalled is looked up at
	 * once, while its installation and instance are still recorded.
	 */
	public ActionItem(ComponentInstallation installation, SetupProcess process, UiMessage resource) throws PssInternalException
	{
		// Installation and instance stay null here until the component is resolved.
		this(null, null, ActionItemOrigin.produce(installation.getMode().getCode()), null, resource, process.getParameters());
		m_componentInstallation = installation;
		if (installation.getMode() instanceof SetupModeUninstall)
			resolveComponentInstallation();
	}

	public ActionItem(DbActionItem dbActionItem)
	{
		m_dbActionItem = dbActionItem;
	}

	/**
	 * Stores the item, unless a pending item with the same installation, instance and resource is
	 * stored already.
	 */
	public void add() throws PssInternalException
	{
		// A setup item gets its installation only now, after the setup has committed it.
		resolveComponentInstallation();
		if (m_dbActionItem.getInstallation() == null)
		{
			throw new InfraException(null, "action item " + getResource() + " has no installation");
		}
		// Duplicates are matched on installation, instance, resource and pending state. The item
		// then refers to the stored row, so getId returns that row's id.
		DbActionItem existing = DbActionItem.loadByInstallationInstanceResourceAndCompleted(m_dbActionItem.getInstallation(), m_dbActionItem.getInstance(), getResource(), false, false);
		if (existing != null)
		{
			m_dbActionItem = existing;
			return;
		}
		// Only a new row gets an update time. An existing duplicate keeps the time it already has.
		m_dbActionItem.setUpdateTime(System.currentTimeMillis());
		m_dbActionItem.add();
	}

	private void resolveComponentInstallation() throws PssInternalException
	{
		if (m_componentInstallation == null)
		{
			return;
		}
		m_dbActionItem.setInstallation(m_componentInstallation.getDbInstallation(false, true));
		if (m_componentInstallation instanceof ComponentInstallationPerInstance)
		{
			m_dbActionItem.setInstance(((ComponentInstallationPerInstance) m_componentInstallation).getDbInstance(false, true));
		}
		// Cleared so that later getters do not look the installation up again.
		m_componentInstallation = null;
	}

	/**
	 * What the item asks is done (by the user given, or automatically): the item is done and
	 * leaves the table, as {@link ActionItems#invokePerformed} does for a user's list.
	 */
	public void performed(boolean auto, int userId, GuiApi guiApi, UiLanguage language, boolean async, boolean scheduleInstallRt)
			throws PssInternalException
	{
		delete();
	}

	/**
	 * An item that a setup built but did not store itself (one installer adds it, another removes
	 * it) deletes the pending item stored for its installation, instance and resource.
	 */
	public void delete() throws PssInternalException
	{
		resolveComponentInstallation();
		// An item that was built but never stored has no row under its id. In that case the
		// pending row with the same installation, instance and resource is the one deleted.
		if (DbActionItem.loadById(getId(), false) == null)
		{
			m_dbActionItem = DbActionItem.loadByInstallationInstanceResourceAndCompleted(m_dbActionItem.getInstallation(), m_dbActionItem.getInstance(), getResource(), false, true);
		}
		m_dbActionItem.delete();
	}

	public int getId()
	{
		return m_dbActionItem.getId();
	}

	public UiMessage getResource() throws PssInternalException
	{
		return m_dbActionItem.getResource();
	}

	/**
	 * @return the item as an agent holds it: its resource and whether it blocks the agents' start
	 */
	public ActionItemData getData() throws PssInternalException
	{
		return new ActionItemData(getResource(), isBlocking());
	}

	public DbActionItem getDbActionItem()
	{
		return m_dbActionItem;
	}

	public DbInstallation getDbInstallation() throws PssInternalException
	{
		resolveComponentInstallation();
		return m_dbActionItem.getInstallation();
	}

	public DbInstance getDbInstance() throws PssInternalException
	{
		resolveComponentInstallation();
		return m_dbActionItem.getInstance();
	}

	public Parameters getParameters() throws PssInternalException
	{
		return m_dbActionItem.getParameters();
	}

	public ActionItemOrigin getOrigin() throws PssInternalException
	{
		return ActionItemOrigin.produce(m_dbActionItem.getOrigin());
	}

	public void setOrigin(ActionItemOrigin origin) throws PssInternalException
	{
		m_dbActionItem.setOrigin(origin.getCode());
	}

	public boolean isPending() throws PssInternalException
	{
		return !m_dbActionItem.getCompleted();
	}

	/**
	 * @return whether the item's action blocks the start of the agents (the registry's
	 *         block-start of its resource)
	 */
	public boolean isBlocking() throws PssInternalException
	{
		// The registry entry is looked up by the resource's code.
		return ActionItemRegistry.getInstance().getEntry(getResource().getCode()).getBlockStart();
	}

	/**
	 * @return DONE when completed, ERROR when its action failed, else WAIT
	 */
	public ActionItemStatus getStatus() throws PssInternalException
	{
		// Completion takes precedence over an error. A completed item is DONE even if it carries
		// an error.
		if (m_dbActionItem.getCompleted())
		{
			return ActionItemStatus.DONE;
		}
		if (m_dbActionItem.getErrorResource() != null)
		{
			return ActionItemStatus.ERROR;
		}
		return ActionItemStatus.WAIT;
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// An item's instance, when it has one, gives the technology. Otherwise the installation
		// type does.
		if (getDbInstance() != null)
		{
			return getDbInstance().getTechnologyCode();
		}
		return getDbInstallation().getType().getTechnologyCode();
	}

	public String getDisplayServer() throws PssInternalException
	{
		return getDbInstallation().getServer().getName();
	}

	public String getDisplayInstance() throws PssInternalException
	{
		return getDbInstance() == null ? "" : getDbInstance().getName();
	}

	public String getDisplayTime() throws PssInternalException
	{
		return PsDateFormat.formatGMT(m_dbActionItem.getUpdateTime());
	}

	public int getProxyId() throws PssInternalException
	{
		return getDbInstallation().getServer().getProxy().getId();
	}

	public String getDisplayProxy() throws PssInternalException
	{
		return getDbInstallation().getServer().getProxy().getAlias();
	}

	public String getDisplayStatus(UiLanguage language) throws PssInternalException
	{
		return getStatus().getResourceText(language);
	}

	public String getDisplayOrigin(UiLanguage language) throws PssInternalException
	{
		return getOrigin().getResourceText(language);
	}

	/**
	 * @return the text of the error of the item's action, or "" when it did not fail
	 */
	public String getDisplayError(UiLanguage language) throws PssInternalException
	{
		UiMessage error = m_dbActionItem.getErrorResource();
		return error == null ? "" : error.getTextSafe(language, true);
	}

	/**
	 * @return the item's text as html, as the user sees it
	 */
	public String getHtml(UiLanguage language, UserPermissionsManager user) throws PssInternalException
	{
		return getDisplayText(language, true);
	}

	/**
	 * @return true when both items ask for the same action on the same installation and instance,
	 *         whatever update issued them
	 */
	public boolean isMatchByAllWithoutUpdate(ActionItem other) throws PssInternalException
	{
		if (getDbInstallation().getId() != other.getDbInstallation().getId())
		{
			return false;
		}
		// Id 0 stands for "no instance", so two items without an instance match each other.
		int instance = getDbInstance() == null ? 0 : getDbInstance().getId();
		int otherInstance = other.getDbInstance() == null ? 0 : other.getDbInstance().getId();
		// Resource codes are compared as ints, so == compares their values.
		return instance == otherInstance && getResource().getCode() == other.getResource().getCode();
	}

	public String getDisplayText(UiLanguage language, boolean isHtml) throws PssInternalException
	{
		return getResource().getTextSafe(language, isHtml);
	}

	/**
	 * @return the item as the table holds it now
	 */
	public ActionItem reload() throws PssInternalException
	{
		return new ActionItem(DbActionItem.loadById(getId(), true));
	}

	public void setAddedByDependency(boolean addedByDependency)
	{
		m_addedByDependency = addedByDependency;
	}

	public boolean isAddedByDependency()
	{
		return m_addedByDependency;
	}

	/**
	 * Runs a script of this item on the server of its installation (or on the alias given) and
	 * returns it once finished: the stdin holds the parameters of the item's message (such as the
	 * command line that in-cli-handler runs) and of its setup, the extra parameters, the user (as
	 * login-user-id), the language and the action asked for, then the additional stdin lines.
	 *
	 * @param runOnBa run on the collector the alias routes to rather than on the target
	 * @param alias the target, or null for the server of the item's installation
	 * @param action the "action" line of the stdin
	 * @param stdinIsXml the stdin is sent as xml
	 * @param addStdin lines added to the stdin as they are, or null
	 * @param expectedTimeSeconds the time the progress shows, 0 for the default
	 * @param timeoutMilliseconds the time the script may run
	 * @param extraParameters parameters added to the stdin, or null
	 */
	public Script runScript(boolean runOnBa, int userId, GuiApi guiApi, UiLanguage language, String serviceId, String alias, String action,
			boolean stdinIsXml, String addStdin, int expectedTimeSeconds, int timeoutMilliseconds, Parameters extraParameters) throws PssInternalException
	{
		ScriptInput stdin = new ScriptInput();
		// The stdin order is: the message's parameters, then the item's, then the extra ones.
		// After those come user, language, action and the added lines. Null sets are skipped.
		for (Parameters parameters : new Parameters[] { getResource().getParameters(), getParameters(), extraParameters })
		{
			if (parameters == null)
				continue;
			for (String name : parameters.getOrdered())
				stdin.addLineDirect(name, parameters);
		}
		stdin.addLine("login-user-id", userId);
		stdin.addLine("language", language.getCode());
		stdin.addLine("action", action);
		if (addStdin != null)
			stdin.addLineWithoutValue(addStdin);
		// By default the script targets the installation's server, addressed by its id, e.g.
		// "/server_id/12".
		String target = alias != null ? alias : "/server_id/" + getDbInstallation().getServer().getId();
		Script script = new StandaloneScript(guiApi, serviceId, stdin, target, runOnBa);
		script.setStdinIsXml(stdinIsXml);
		// Zero or a negative value keeps the script's own expected time.
		if (expectedTimeSeconds > 0)
			script.setExpectedTimeSeconds(expectedTimeSeconds);
		script.setTimeoutMilliseconds(timeoutMilliseconds);
		// The script is returned after invoke, so callers can read its outcome.
		script.invoke();
		return script;
	}

	/**
	 * @param name one of {@link #FIELDS}
	 * @param user the viewer (the item shows the same fields to every user who may view it)
	 */
	public String getFieldValue(UiLanguage language, String name, UserPermissionsManager user) throws PssInternalException
	{
		// The names must be those of FIELDS. Any other name throws.
		if (name.equals("id"))
			return Integer.toString(getId());
		if (name.equals("server"))
			return getDisplayServer();
		if (name.equals("instance"))
			return getDisplayInstance();
		if (name.equals("origin"))
			return getOrigin().getCode();
		if (name.equals("status"))
			return getStatus().getCode();
		if (name.equals("time"))
			return getDisplayTime();
		if (name.equals("text"))
			return getDisplayText(language, false);
		throw new InfraException(null, "unknown action item field " + name);
	}

	/**
	 * @return server, instance, text and id: items of a server and instance sort together
	 */
	public String getSortString(UiLanguage language) throws PssInternalException
	{
		// For example "srv1/inst1/Restart the server/42". Items of the same server and instance
		// come next to each other, and the id keeps equal texts apart.
		return getDisplayServer() + "/" + getDisplayInstance() + "/" + getDisplayText(language, false) + "/" + getId();
	}

	/**
	 * @return the items of the list that this item's action requires first: those of the
	 *         registry's same-installation dependencies on this item's installation, and those of
	 *         its global dependencies anywhere
	 */
	public ActionItems getRequiredActions(ActionItems items) throws PssInternalException
	{
		ActionItemRegistryEntry entry = ActionItemRegistry.getInstance().getEntry(getResource().getCode());
		// the registry leaves a kind of dependency null when it lists none
		LinkedList<Integer> global = entry.getDependenciesGlobal();
		LinkedList<Integer> same = entry.getDependenciesSame();
		ActionItems required = new ActionItems();
		for (ActionItem item : items.getItems())
		{
			// This is an identity check. Another object for the same row is not skipped.
			if (item == this)
				continue;
			Integer resource = Integer.valueOf(item.getResource().getCode());
			// A global dependency matches an item on any installation. A same-installation
			// dependency matches only an item on this item's installation.
			if ((global != null && global.contains(resource))
					|| (same != null && same.contains(resource) && item.getDbInstallation().getId() == getDbInstallation().getId()))
				required.add(item);
		}
		return required;
	}

	public String toString()
	{
		// Exceptions are caught so that toString never throws.
		try
		{
			return "action item " + getResource() + " origin " + m_dbActionItem.getOrigin();
		}
		catch (PssInternalException e)
		{
			return "action item (" + e.getMessage() + ")";
		}
	}
}
