package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.actionitem.core.dependency.DependencyNode;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistry;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistryEntry;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashSet;
import java.io.PrintStream;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * A list of action items: those a job issued, or those read from the table, filtered by what
 * they concern.
 */
public class ActionItems {
	/**
	 * Names the XML file that holds the named queries used by load.
	 */
	private static final String QUERIES_FILE = "in_db_action_items.xml";
	/**
	 * toXml writes these element names and getItemsIds reads them.
	 */
	public static final String ROOT = "action-items";
	public static final String ITEM = "action-item-id";

	/**
	 * List order matters: dependenciesSort and getExpandedDependencies replace it with an order by
	 * dependencies.
	 */
	private LinkedList<ActionItem> m_items = new LinkedList<ActionItem>();

	public ActionItems() {
	}

	/**
	 * The items whose ids the element lists, read from the table.
	 */
	public ActionItems(Element xml) throws PssInternalException {
		// Every child counts, whatever its name, and its trimmed text must be a numeric id, else
		// NumberFormatException.
		for (Element item : XmlUtility.getChildren(xml))
			m_items.add(new ActionItem(DbActionItem.loadById(Integer.parseInt(item.getTextTrim()), true)));
	}

	/**
	 * @return the ids that a request lists, as the {@link #ITEM} children of its {@link #ROOT}
	 *         element (or of the request itself)
	 */
	public static LinkedList<Integer> getItemsIds(Element request) {
		// The ids are read from the ROOT child when there is one, else straight from the request.
		Element root = request.getChild(ROOT) == null ? request : request.getChild(ROOT);
		LinkedList<Integer> ids = new LinkedList<Integer>();
		for (Object item : root.getChildren(ITEM))
			ids.add(Integer.valueOf(((Element) item).getTextTrim()));
		return ids;
	}

	/**
	 * The user has done by hand what each item asks: the items are done and leave the table. The
	 * batch mode, screen, language, user and request flag are those of the caller's request.
	 */
	public void invokePerformed(boolean batchMode, GuiApi guiApi, UiLanguage language, int userId, boolean fromRequest)
			throws PssInternalException {
		// Items are deleted in list order. A failure stops the loop, and the items already deleted
		// stay deleted.
		for (ActionItem item : m_items)
			item.delete();
	}

	/**
	 * @param mandatory the request must list the items (as {@link #getItemsIds} reads them);
	 *        otherwise a request without items gives every pending item
	 * @return the items of the request that the user may view
	 */
	public static ActionItems getItemsByRequest(Element request, boolean mandatory, UserPermissionsManager user)
			throws PssInternalException {
		LinkedList<Integer> ids = getItemsIds(request);
		if (ids.isEmpty() && mandatory)
			throw new InfraException(null, "no action items in the request");
		// With no ids and not mandatory, every pending item is taken. Listed ids are loaded
		// whether or not they are completed.
		ActionItems items = ids.isEmpty() ? getPendingItems() : new ActionItems();
		for (Integer id : ids)
			items.add(new ActionItem(DbActionItem.loadById(id.intValue(), true)));
		// Items on proxies the user may not view are dropped silently, without an error.
		return items.filterByUser(user);
	}

	/**
	 * Runs the run script of each item that has one (the others are skipped), and records in the
	 * screen's session the items that the scripts report as added. The batch mode is the
	 * caller's.
	 */
	public void invokeExecute(boolean batchMode, GuiApi guiApi, UiLanguage language, int userId, Parameters parameters)
			throws PssInternalException {
		for (ActionItem item : m_items) {
			ActionItemRegistryEntry entry = ActionItemRegistry.getInstance().getEntry(item.getResource().getCode());
			// Items whose registry entry has no run script are skipped.
			if (entry.getScriptRun() == null)
				continue;
			// Each item runs on its target, not the collector, with action "run" and a plain-text
			// stdin. The expected time is the default, and the timeout and added stdin come from
			// the registry.
			Script script = item.runScript(false, userId, guiApi, language, entry.getScriptRun(), entry.getScriptRunAlias(), "run", false,
					entry.getScriptRunAddStdin(), 0, entry.getScriptRunTimeout(), parameters);
			ExecuteAddedActionItems.addItems(guiApi, script);
		}
	}

	/**
	 * Orders the items so that each comes after the items it requires, among these items.
	 */
	public void dependenciesSort(UiLanguage language) throws PssInternalException {
		// Only these items are considered. Required items that are outside the list are not added.
		m_items = sortByDependencies(language, this).m_items;
	}

	/**
	 * @return these items and the pending items they require, each after the items it requires
	 */
	public ActionItems getExpandedDependencies(UiLanguage language) throws PssInternalException {
		ActionItems allPending = new ActionItems();
		allPending.add(this);
		// Pending items from the table are added only if no item here has the same id.
		for (ActionItem item : getPendingItems().m_items)
			if (!containsId(item.getId()))
				allPending.add(item);
		return sortByDependencies(language, allPending);
	}

	private ActionItems sortByDependencies(UiLanguage language, ActionItems allPending) throws PssInternalException {
		DependencyNode root = new DependencyNode(null, language);
		ActionItems toExpand = new ActionItems();
		toExpand.add(this);
		// The loop ends only once handle has taken every item off toExpand.
		while (toExpand.getSize() > 0)
			root.handle(toExpand.m_items.getFirst(), toExpand, allPending);
		return root.getSortedList();
	}

	private static ActionItems load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		ActionItems items = new ActionItems();
		while (query.skipToNextRow())
			items.add(new ActionItem(new DbActionItem(query.getCurrentRowValues(), "")));
		return items;
	}

	/**
	 * @return every item of the table
	 */
	public static ActionItems getAllItems() throws PssInternalException {
		return load("GetActionItems", new QuickBind());
	}

	/**
	 * @return the items of the table not completed yet
	 */
	public static ActionItems getPendingItems() throws PssInternalException {
		QuickBind bind = new QuickBind();
		// Binds false to the completed column.
		bind.add(false);
		return load("GetActionItemsByCompleted", bind);
	}

	/**
	 * @return the items of the table not completed yet that ask for the resource's action
	 */
	public static ActionItems getPendingItems(int resourceId) throws PssInternalException {
		// All pending items are loaded, then filtered in memory.
		return getPendingItems().filterByResourceId(resourceId);
	}

	// ------------------------------------------------------------------ content

	public void add(ActionItem item) {
		m_items.add(item);
	}

	public void add(ActionItems items) {
		m_items.addAll(items.m_items);
	}

	/**
	 * @param addedByDependency marks the items as added because others depend on them
	 * @param onlyNew skips the items that the list holds already
	 */
	public void add(ActionItem item, boolean addedByDependency, boolean onlyNew) {
		// Duplicates are detected by id. The dependency flag is set only on an item that is
		// actually added.
		if (onlyNew && containsId(item.getId()))
			return;
		item.setAddedByDependency(addedByDependency);
		m_items.add(item);
	}

	/**
	 * @param onlyNew skips the items that the list holds already
	 */
	public void add(ActionItems items, boolean onlyNew) {
		for (ActionItem item : items.m_items) {
			// The check runs against the growing list, so repeated ids within items are also added
			// only once.
			if (!onlyNew || !containsId(item.getId()))
				m_items.add(item);
		}
	}

	public void remove(ActionItems items) {
		for (ActionItem item : items.m_items)
			removeId(item.getId());
	}

	private boolean containsId(int id) {
		for (ActionItem item : m_items)
			if (item.getId() == id)
				return true;
		return false;
	}

	private void removeId(int id) {
		// The loop walks a copy so that removing does not disturb it. Every item with the id is
		// removed.
		for (ActionItem item : new LinkedList<ActionItem>(m_items))
			if (item.getId() == id)
				m_items.remove(item);
	}

	/**
	 * Returns the list itself, so changes made through it change this list.
	 */
	public LinkedList<ActionItem> getItems() {
		return m_items;
	}

	public int getSize() {
		return m_items.size();
	}

	public LinkedList<Integer> getInstancesIds() throws PssInternalException {
		LinkedList<Integer> ids = new LinkedList<Integer>();
		for (ActionItem item : m_items)
			if (item.getDbInstance() != null && !ids.contains(item.getDbInstance().getId()))
				ids.add(item.getDbInstance().getId());
		return ids;
	}

	/**
	 * @return the list as the table holds its items now
	 */
	public ActionItems reload() throws PssInternalException {
		ActionItems result = new ActionItems();
		for (ActionItem item : m_items)
			result.add(item.reload());
		return result;
	}

	public String getTextOldFormat(UiLanguage language, boolean compact) throws PssInternalException {
		StringBuffer text = new StringBuffer();
		for (ActionItem item : m_items)
			text.append(item.getDisplayText(language, compact)).append("\n");
		return text.toString();
	}

	// ------------------------------------------------------------------ table

	public void invokeAdd() throws PssInternalException {
		for (ActionItem item : m_items)
			item.add();
	}

	public void invokeDelete() throws PssInternalException {
		for (ActionItem item : m_items)
			item.delete();
	}

	/**
	 * Removes the items from the table for good, not only marking them deleted.
	 */
	public void invokePurge() throws PssInternalException {
		for (ActionItem item : m_items)
			item.getDbActionItem().delete(false);
	}

	/**
	 * Sets a setup parameter of every item, as the table will hold it.
	 */
	public void setSetupParameter(String name, boolean value) throws PssInternalException {
		for (ActionItem item : m_items) {
			// The changed parameters are set back on the row so it holds the new value.
			Parameters parameters = item.getParameters();
			parameters.setParameter(name, value);
			item.getDbActionItem().setParameters(parameters);
		}
	}

	// ------------------------------------------------------------------ filters

	private interface Condition {
		boolean matches(ActionItem item) throws PssInternalException;
	}

	/**
	 * Matching items keep their order. Every filter gives a new list and leaves this one as it is.
	 */
	private ActionItems filter(Condition condition) throws PssInternalException {
		ActionItems result = new ActionItems();
		for (ActionItem item : m_items)
			if (condition.matches(item))
				result.add(item);
		return result;
	}

	public ActionItems filterByPending(final boolean pending) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.isPending() == pending;
			}
		});
	}

	public ActionItems filterByBlocking(final boolean blocking) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.isBlocking() == blocking;
			}
		});
	}

	public ActionItems filter(final DbInstallation installation) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstallation().getId() == installation.getId();
			}
		});
	}

	public ActionItems filter(final DbInstance instance) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				// Items without an instance never match.
				return item.getDbInstance() != null && item.getDbInstance().getId() == instance.getId();
			}
		});
	}

	public ActionItems filter(final ActionItemOrigin origin, final boolean include) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				// With include false, the result is every item except those of the origin.
				return item.getOrigin().equals(origin) == include;
			}
		});
	}

	public ActionItems filterByOrigin(ActionItemOrigin origin) throws PssInternalException {
		return filter(origin, true);
	}

	public ActionItems filterByStatus(final ActionItemStatus status) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getStatus().equals(status);
			}
		});
	}

	public ActionItems filterByTechnology(final String technologyCode) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				// Items without a technology never match.
				return item.getTechnologyCode() != null && item.getTechnologyCode().getCode().equals(technologyCode);
			}
		});
	}

	/**
	 * @return the items shown on the server: their instance's server, or their installation's
	 */
	public ActionItems filterByDisplayServer(final DbServer server) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				// For an item with an instance, the instance's server counts, not the
				// installation's.
				DbServer itemServer = item.getDbInstance() != null ? item.getDbInstance().getServer() : item.getDbInstallation().getServer();
				return itemServer.getId() == server.getId();
			}
		});
	}

	public ActionItems filterByUser(int userId) throws PssInternalException {
		return filterByUser(new UserPermissionsManager(userId));
	}

	/**
	 * @return the items of the proxies that the user may view
	 */
	public ActionItems filterByUser(final UserPermissionsManager user) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				// Each item is shown only to users with administrate-view on the proxy of its
				// installation's server.
				return user.hasPermission(ResourceTypeProxy.getInstance(), item.getDbInstallation().getServer().getProxy().getId(),
						new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW });
			}
		});
	}

	public ActionItems filterByResourceId(final int resourceId) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getResource().getCode() == resourceId;
			}
		});
	}

	public ActionItems filterByResourceId(Integer resourceId) throws PssInternalException {
		return filterByResourceId(resourceId.intValue());
	}

	public ActionItems filterBySequenceId(final int id) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getId() == id;
			}
		});
	}

	public ActionItems filterBySequenceId(Integer id) throws PssInternalException {
		return filterBySequenceId(id.intValue());
	}

	public ActionItems filterBySetupParameter(final String name, final String value) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				// An item without the parameter never matches. The value must not be null.
				return value.equals(item.getParameters().getParameterValue(name, false));
			}
		});
	}

	/**
	 * @return the items that the update issued
	 */
	public ActionItems filterByUpdate(String updateId) throws PssInternalException {
		return filterBySetupParameter(ActionItem.RELATED_ID, updateId);
	}

	public ActionItems filterByInstallationServer(final DbServer server) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstallation().getServer().getId() == server.getId();
			}
		});
	}

	public ActionItems filterByInstallationId(final int installationId) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstallation().getId() == installationId;
			}
		});
	}

	public ActionItems filterByProxy(final DbProxy proxy) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getProxyId() == proxy.getId();
			}
		});
	}

	/**
	 * @return the items of installations on the servers of the environment
	 */
	public ActionItems filterByEnvironment(DbEnvironment environment) throws PssInternalException {
		final HashSet<Integer> serversIds = new HashSet<Integer>();
		// The environment's server ids are loaded once, before any item is matched.
		for (DbServer server : DbServers.loadByEnvironment(environment))
			serversIds.add(Integer.valueOf(server.getId()));
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return serversIds.contains(Integer.valueOf(item.getDbInstallation().getServer().getId()));
			}
		});
	}

	public ActionItems filterByInstallationProduct(final ProductCode product) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstallation().getProduct().getProductCode().equals(product);
			}
		});
	}

	public ActionItems filterByInstallationType(final InstallationCode installationCode) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstallation().getType().getInstallationCode().equals(installationCode);
			}
		});
	}

	public ActionItems filterByInstanceName(final String instanceName) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstance() != null && item.getDbInstance().getName().equals(instanceName);
			}
		});
	}

	public ActionItems filterByTechnology(TechnologyCode technologyCode) throws PssInternalException {
		return filterByTechnology(technologyCode.getCode());
	}

	/**
	 * @return the items whose resource message has the parameter with the value
	 */
	public ActionItems filterByResourceParameter(final String name, final String value) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return value.equals(item.getResource().getParameters().getParameterValue(name, false));
			}
		});
	}

	public ActionItems filterByResourceParameter(String name, int value) throws PssInternalException {
		return filterByResourceParameter(name, Integer.toString(value));
	}

	public ActionItems filterByResourceParameter(String name, Code value) throws PssInternalException {
		return filterByResourceParameter(name, value.getCode());
	}

	/**
	 * @return the items of installations on the proxy's server of that name
	 */
	public ActionItems filterByInstallationServer(final DbProxy proxy, final String serverName) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return isServer(item.getDbInstallation().getServer(), proxy, serverName);
			}
		});
	}

	/**
	 * @return the items of installations on servers of that name, on any proxy
	 */
	public ActionItems filterByInstallationServerGlobal(final String serverName) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstallation().getServer().getName().equals(serverName);
			}
		});
	}

	/**
	 * @return the items of instances on the proxy's server of that name
	 */
	public ActionItems filterByInstanceServer(final DbProxy proxy, final String serverName) throws PssInternalException {
		return filter(new Condition() {
			public boolean matches(ActionItem item) throws PssInternalException {
				return item.getDbInstance() != null && isServer(item.getDbInstance().getServer(), proxy, serverName);
			}
		});
	}

	private static boolean isServer(DbServer server, DbProxy proxy, String serverName) throws PssInternalException {
		// Server names are unique only per proxy, so both the proxy and the name must match.
		return server.getProxy().getId() == proxy.getId() && server.getName().equals(serverName);
	}

	// ------------------------------------------------------------------ events

	/**
	 * Deletes the items that a setup of their installation in the mode settles: an uninstall
	 * settles the items its install raised, and a reinstall the items of the uninstall whose
	 * registry entry says remove-uninstall-in-reinstall.
	 */
	public void invokeDeletePerEvent(SetupMode mode) throws PssInternalException {
		ActionItemOrigin event = ActionItemOrigin.produce(mode.getCode());
		for (ActionItem item : m_items) {
			ActionItemOrigin origin = item.getOrigin();
			// An uninstall settles the items its install raised.
			if (event.equals(ActionItemOrigin.UNINSTALL) && origin.equals(ActionItemOrigin.INSTALL))
				item.delete();
			else if (event.equals(ActionItemOrigin.INSTALL) && origin.equals(ActionItemOrigin.UNINSTALL)
					&& ActionItemRegistry.getInstance().getEntry(item.getResource().getCode()).getRemoveUninstallInReinstall())
				item.delete();
		}
	}

	// ------------------------------------------------------------------ output

	/**
	 * Keeps the list in the gui's session, under its class, for the requests that follow.
	 */
	public void saveToSession(GuiApi guiApi) throws PssInternalException {
		// The session keeps one list per class, so a later save replaces this one.
		guiApi.getSession().setSessionObjectByClass(this);
	}

	/**
	 * @return the list that saveToSession kept in the session, or null when there is none and it is
	 *         not mandatory
	 */
	public static ActionItems loadFromSession(Session session, boolean mandatory) throws PssInternalException {
		return (ActionItems) session.getSessionObject(ActionItems.class, mandatory);
	}

	/**
	 * @param language the language of the items' texts, or null for their ids alone
	 * @return the ids of the items, as the constructor from an element reads them
	 */
	public Element toXml(UiLanguage language) throws PssInternalException {
		Element root = new Element(ROOT);
		for (ActionItem item : m_items) {
			// The id is the element's text, as the element constructor and getItemsIds read it.
			Element element = new Element(ITEM).setText(Integer.toString(item.getId()));
			if (language != null)
				element.setAttribute("text", item.getDisplayText(language, false));
			root.addContent(element);
		}
		return root;
	}

	/**
	 * Writes the items that the user may view to the file, with their server, instance, origin,
	 * status, time and text.
	 */
	public void list(String fileName, UserPermissionsManager user) throws PssInternalException {
		Element root = new Element(ROOT);
		for (ActionItem item : filterByUser(user).m_items) {
			Element element = new Element("action-item");
			element.addContent(new Element("id").setText(Integer.toString(item.getId())));
			element.addContent(new Element("server").setText(item.getDisplayServer()));
			element.addContent(new Element("instance").setText(item.getDisplayInstance()));
			element.addContent(new Element("origin").setText(item.getOrigin().getCode()));
			element.addContent(new Element("status").setText(item.getStatus().getCode()));
			element.addContent(new Element("time").setText(item.getDisplayTime()));
			// The file always uses the default language.
			element.addContent(new Element("text").setText(item.getDisplayText(UiLanguage.DEFAULT, false)));
			root.addContent(element);
		}
		new XmlPrinter(root).print(fileName);
	}

	/**
	 * Writes the items that the user may view and the request's filter, sort and paging select,
	 * as a rowset.
	 */
	public void list(Element request, PrintStream out, UserPermissionsManager user) throws PssInternalException {
		UiLanguage language = new UiLanguage(request);
		EnhancedList<ActionItem> list = new EnhancedList<ActionItem>(filterByUser(user).m_items, new ActionItemField(language, user));
		// The rows come out already filtered, sorted and paged. The returned info, when not null,
		// is printed after them.
		Element info = list.handleFilterSortAndPaging(request, true, true, true);
		out.print("<rowset>");
		for (ActionItem item : list) {
			Element row = new Element("row").setAttribute("id", Integer.toString(item.getId()));
			for (String field : ActionItem.FIELDS)
				row.addContent(new Element(field).setText(item.getFieldValue(language, field, user)));
			out.print(new XmlPrinter(row).toString());
		}
		if (info != null)
			out.print(new XmlPrinter(info).toString());
		out.print("</rowset>");
	}

	/**
	 * Writes the distinct values of a field of the items that the user may view and the request's
	 * filter selects.
	 */
	public void listByColumnName(PrintStream out, Element request, String columnName, UserPermissionsManager user)
			throws PssInternalException {
		UiLanguage language = new UiLanguage(request);
		EnhancedList<ActionItem> list = new EnhancedList<ActionItem>(filterByUser(user).m_items, new ActionItemField(language, user));
		list.handleFilterSortAndPaging(request, true, false, false);
		list.printList(out, columnName, language, true);
	}

	/**
	 * Writes the text of each item that the user may view as an html list.
	 */
	public void listHtml(UiLanguage language, PrintStream out, UserPermissionsManager user) throws PssInternalException {
		out.print("<html><body><ul>");
		for (ActionItem item : filterByUser(user).m_items)
			out.print("<li>" + item.getDisplayText(language, true) + "</li>");
		out.print("</ul></body></html>");
	}

	/**
	 * Writes a line per item that the user may view: its id, server, instance and text, separated
	 * by tabs.
	 */
	public void listLines(Element request, PrintStream out, UserPermissionsManager user) throws PssInternalException {
		UiLanguage language = new UiLanguage(request);
		for (ActionItem item : filterByUser(user).m_items)
			out.println(item.getId() + "\t" + item.getDisplayServer() + "\t" + item.getDisplayInstance() + "\t"
					+ item.getDisplayText(language, false));
	}
}
