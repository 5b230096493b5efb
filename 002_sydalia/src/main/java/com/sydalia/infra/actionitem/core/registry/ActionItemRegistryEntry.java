/*
 * Holds the settings of one action-item resource: whether it blocks start, whether to ignore it
 * for agent start, a warning resource, dependency ids, verify and run script descriptors, and an
 * ordered set of required fields. The settings come from a registry XML element layered over
 * product defaults, or from product defaults alone for a dummy entry, and setters can change them.
 * getRequiredFieldsValues takes required values from supplied parameters, or else prompts through
 * GuiApi and then insists that every field is filled. toXmlRegistry turns the state back into XML,
 * which setToRegistry stores under the product's path before refreshing ActionItemRegistry.
 */
package com.sydalia.infra.actionitem.core.registry;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.field.ActionItemRequiredField;
import com.sydalia.infra.actionitem.core.field.ActionItemRequiredFieldConnections;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestPredefinedDialog;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class ActionItemRegistryEntry {
	
	/**
	 * Child element names used in an entry's registry XML, both by the XML constructor and by
	 * toXmlRegistry.
	 */
	public static final String BLOCK_START = "block-start";
	public static final String IGNORE_FOR_AGENT_START = "ignore-for-agent-start";
	private static final String WARN_RESOURCE = "warning-resource-id";
	private static final String DEPENDENCIES = "dependencies";
	private static final String DEPEND_SAME = "depends-same";
	private static final String DEPEND_GLOBAL = "depends-global";
	private static final String RUN_SCRIPT = "run-script";
	private static final String TIMEOUT = "timeout";
	private static final String ALIAS = "alias";
	private static final String VERIFY_SCRIPT = "verify-script";
	private static final String ADD_STDIN = "add-stdin";
	private static final String SERVICE_ID = "service-id";
	public static final String REMOVE_UNINSTALL_IN_REINSTALL = "remove-uninstall-in-reinstall";
	private static final String REQUIRED_FIELDS = "required-fields";
	
	private int m_resourceId;
	/**
	 * Starts true, but both constructors overwrite it with the product default when that product
	 * can be found.
	 */
	private boolean m_blockStart = true;
	private boolean m_ignoreForAgentStart = false;
	/**
	 * Null means no warning resource; toXmlRegistry then leaves out the warning element.
	 */
	private Integer m_warningResourceId = null;
	/**
	 * Created on the first dependency added, so the getters return null rather than an empty list
	 * when there are none.
	 */
	private LinkedList<Integer> m_dependenciesSame = null;
	private LinkedList<Integer> m_dependenciesGlobal = null;
	
	private String m_scriptVerify = null;
	private String m_scriptRun = null;
	private String m_scriptVerifyAddStdin = null;
	private String m_scriptRunAddStdin = null;
	/**
	 * Used when the script element has no timeout child.
	 */
	private int m_scriptVerifyTimeout = 120000;
	private int m_scriptRunTimeout = 120000;
	private String m_scriptVerifyAlias = null;
	private String m_scriptRunAlias = null;
	
	private boolean m_removeUninstallInReinstall = false;
	
	/**
	 * Fields are keyed by name, and the order list keeps their insertion order for display,
	 * prompting and validation; a repeated name replaces the map entry but is listed twice, so
	 * that field is visited twice.
	 */
	private HashMap<String, ActionItemRequiredField> m_requiredFields = new HashMap<String, ActionItemRequiredField>();
	private LinkedList<String> m_requiredFieldsOrder = new LinkedList<String>();
	
	/** create a dummy registry entry */
	public ActionItemRegistryEntry(int resourceId) throws PssInternalException {
		// The product is looked up under the key "t" plus the id, for example "t42"; with no
		// product, the field defaults stay in place.
		m_resourceId = resourceId;
		UiMessageConstants msgs = new UiMessageConstants();
		String product = msgs.getProduct("t"+resourceId);
		if(product == null)
			return;
		ProductsRegistryDefaults defaults = new ProductsRegistryDefaults(product);
		m_blockStart = defaults.getBlockStart();
		m_removeUninstallInReinstall = defaults.getRemoveUninstallInReinstall();
	}
	
	public ActionItemRegistryEntry(Element xml, ProductsRegistryDefaults defaults) throws PssInternalException {
		// The element name carries a one-character prefix before the numeric id, so "t42" gives
		// 42; a name whose remainder is not an integer throws NumberFormatException.
		m_resourceId = Integer.parseInt(xml.getName().substring(1));
		// The product default is applied first, so a block-start child, when present, overrides
		// it.
		m_blockStart = defaults.getBlockStart();
		String block = xml.getChildText(BLOCK_START);
		if(block != null)
			m_blockStart = Boolean.parseBoolean(block);
		
		String ignore = xml.getChildText(IGNORE_FOR_AGENT_START);
		if(ignore != null)
			m_ignoreForAgentStart = Boolean.parseBoolean(ignore);
		
		String warn = xml.getChildText(WARN_RESOURCE);
		// A non-integer value throws NumberFormatException.
		if(warn != null)
			m_warningResourceId = new Integer(warn);
		
		Element dependencies = xml.getChild(DEPENDENCIES);
		if(dependencies != null) {
			// Every depends-same child's text is parsed as an int in document order, and the list
			// exists only if at least one child is found.
			Iterator it = dependencies.getChildren(DEPEND_SAME).iterator();
			while(it.hasNext()) {
				Element sameXml = (Element)it.next();
				if(m_dependenciesSame == null)
					m_dependenciesSame = new LinkedList<Integer>();
				m_dependenciesSame.add(Integer.parseInt(sameXml.getText()));
			}
			it = dependencies.getChildren(DEPEND_GLOBAL).iterator();
			while(it.hasNext()) {
				Element globalXml = (Element)it.next();
				if(m_dependenciesGlobal == null)
					m_dependenciesGlobal = new LinkedList<Integer>();
				m_dependenciesGlobal.add(Integer.parseInt(globalXml.getText()));
			}
		}
		// service-id, add-stdin and alias are each null when absent; only the timeout has a
		// non-null fallback.
		Element verifyScript = xml.getChild(VERIFY_SCRIPT);
		if(verifyScript != null) {
			m_scriptVerify = verifyScript.getChildText(SERVICE_ID);
			m_scriptVerifyAddStdin = verifyScript.getChildText(ADD_STDIN);
			m_scriptVerifyAlias = verifyScript.getChildText(ALIAS);
			String timeout = verifyScript.getChildText(TIMEOUT);
			if(timeout != null)
				m_scriptVerifyTimeout = Integer.parseInt(timeout);
		}
		
		Element runScript = xml.getChild(RUN_SCRIPT);
		if(runScript != null) {
			m_scriptRun = runScript.getChildText(SERVICE_ID);
			m_scriptRunAddStdin = runScript.getChildText(ADD_STDIN);
			m_scriptRunAlias = runScript.getChildText(ALIAS);
			String timeout = runScript.getChildText(TIMEOUT);
			if(timeout != null)
				m_scriptRunTimeout = Integer.parseInt(timeout);
		}
		// Uses the same default-then-override order as block-start.
		m_removeUninstallInReinstall = defaults.getRemoveUninstallInReinstall();
		String remove = xml.getChildText(REMOVE_UNINSTALL_IN_REINSTALL);
		if(remove != null)
			m_removeUninstallInReinstall = Boolean.parseBoolean(remove);
		
		Element requiredFields = xml.getChild(REQUIRED_FIELDS);
		if(requiredFields != null) {
			// Every child of required-fields becomes a field, whatever its element name, kept in
			// document order.
			Iterator it = requiredFields.getChildren().iterator();
			while(it.hasNext()) {
				Element requiredXml = (Element)it.next();
				ActionItemRequiredField field = new ActionItemRequiredField(requiredXml);
				m_requiredFields.put(field.getName(), field);
				m_requiredFieldsOrder.add(field.getName());
			}
		}
	}
	public void addDependencySame(int resourceId) {
		if(m_dependenciesSame == null)
			m_dependenciesSame = new LinkedList<Integer>();
		m_dependenciesSame.add(resourceId);
	}
	public void addDependencyGlobal(int resourceId) {
		if(m_dependenciesGlobal == null)
			m_dependenciesGlobal = new LinkedList<Integer>();
		m_dependenciesGlobal.add(resourceId);
	}
	/**
	 * Returns the stored list itself (possibly null), so changes made by a caller alter this
	 * entry.
	 */
	public LinkedList<Integer> getDependenciesSame() throws PssInternalException {
		return m_dependenciesSame;
	}
	public LinkedList<Integer> getDependenciesGlobal() throws PssInternalException {
		return m_dependenciesGlobal;
	}
	public int getResourceId() {
		return m_resourceId;
	}
	public String getScriptVerify() throws PssInternalException {
		return m_scriptVerify;
	}
	public String getScriptVerifyAlias() throws PssInternalException {
		return m_scriptVerifyAlias;
	}
	public String getScriptRunAlias() throws PssInternalException {
		return m_scriptRunAlias;
	}
	public void setScriptVerify(String serviceId, String addStdin) throws PssInternalException {
		m_scriptVerify = serviceId;
		m_scriptVerifyAddStdin = addStdin;
	}
	public String getScriptRun() throws PssInternalException {
		return m_scriptRun;
	}
	public void setScriptRun(String serviceId, String addStdin) throws PssInternalException {
		m_scriptRun = serviceId;
		m_scriptRunAddStdin = addStdin;
	}
	public String getScriptVerifyAddStdin() throws PssInternalException {
		return m_scriptVerifyAddStdin;
	}
	public String getScriptRunAddStdin() throws PssInternalException {
		return m_scriptRunAddStdin;
	}
	public int getScriptRunTimeout() throws PssInternalException {
		return m_scriptRunTimeout;
	}
	public int getScriptVerifyTimeout() throws PssInternalException {
		return m_scriptVerifyTimeout;
	}	
	public boolean getBlockStart() throws PssInternalException {
		return m_blockStart;
	}
	public void setBlockStart(boolean block) throws PssInternalException {
		m_blockStart = block;
	}
	public boolean getIgnoreForAgentStart() throws PssInternalException {
		return m_ignoreForAgentStart;
	}
	public void setIgnoreForAgentStart(boolean ignore) throws PssInternalException {
		m_ignoreForAgentStart = ignore;
	}
	public boolean getRemoveUninstallInReinstall() throws PssInternalException {
		return m_removeUninstallInReinstall;
	}
	public void setRemoveUninstallInReinstall(boolean remove) throws PssInternalException {
		m_removeUninstallInReinstall = remove;
	}
	public Integer getWarningResource() throws PssInternalException {
		return m_warningResourceId;
	}
	public void setWarningResource(Integer resource) throws PssInternalException {
		m_warningResourceId = resource;
	}
	/**
	 * Joins each field's display text in order, separated by commas, for example "Host,Port"; with
	 * no required fields the result is an empty string.
	 */
	public String getRequiredFields(UiLanguage language) throws PssInternalException {
		String result = "";
		Iterator it = m_requiredFieldsOrder.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			ActionItemRequiredField field = m_requiredFields.get(name);
			if(result.length() > 0)
				result += ",";
			result += field.getDisplay(language);
		}
		return result;
	}
	/**
	 * First tries the existing values without forcing; if every field is present, it returns them.
	 * In batch mode it cannot prompt, so it throws error 11608. Otherwise it asks the user and
	 * then re-checks with force, which throws if any field is still empty.
	 */
	public Parameters getRequiredFieldsValues(boolean batchMode, int userId, ActionItem item, GuiApi api, UiLanguage language, Parameters existingValues) throws PssInternalException {
		// existingValues must not be null, because the helper deep-clones it.
		Parameters parameters = getRequiredFieldsValuesFromExisting(existingValues, false);
		if(parameters != null)
			return parameters;

		if(batchMode) {
			InfraException e = new InfraException(null, "missing fields");
			e.setErrorNumber(11608);
			throw e;
		}
		
		parameters = getRequiredFieldsValuesFromUser(userId, item, api, language, existingValues);
		parameters = getRequiredFieldsValuesFromExisting(parameters, true);
		return parameters;
	}
	
	/** get the required fields values from the existing list.
	 * if the values don't exist, null will be returned */
	private Parameters getRequiredFieldsValuesFromExisting(Parameters existingValuesOriginal, boolean force) throws PssInternalException {
		Parameters existingValues = existingValuesOriginal.deepClone();
		Parameters parameters = new Parameters();
		Iterator it = m_requiredFieldsOrder.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			ActionItemRequiredField field = m_requiredFields.get(name);
			String value = existingValues.getParameterValue(field.getName(), false);
			if(value != null && value.length() != 0) {
				parameters.setParameter(field.getName(), value);
				// Removing the field from the clone keeps it from appearing twice when the
				// leftovers are appended. For example, required [host] with existing {host=a,
				// port=1} gives host=a followed by port=1.
				existingValues.removeParameter(field.getName());
			}
			else {
				if(force) {
					// The message lists the names of all required fields, not just the missing
					// one.
					throw new InfraException(null, "cannot run this action without all required fields: (" + new EnhancedSet(m_requiredFields.keySet()).toNiceString() + ")");
				}
				return null;
			}
		}
		parameters.setParameters(existingValues);
		return parameters;
	}
	
	/** get required fields values from the gui (or server) **/
	private Parameters getRequiredFieldsValuesFromUser(int userId, ActionItem item, GuiApi api, UiLanguage language, Parameters existingValues) throws PssInternalException {
		// build the dialog
		UiMessage uiMessage = new UiMessage(11600);
		UiButtons uiButtons = new UiButtons();
		uiButtons.add(ButtonType.OK);
		uiButtons.add(ButtonType.CANCEL);
		
		// build fields
		Element dialogData = new Element("main");
		Iterator it = m_requiredFieldsOrder.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			ActionItemRequiredField field = m_requiredFields.get(name);
			// Each field builds its own dialog fragment, given the existing values, in the stored
			// order.
			dialogData.addContent(field.getXmlDialog(userId, item, api, language, false, existingValues));
		}
		
		// build and send the request
		if(!GuiApi.isGuiMode(api))
			return new Parameters();
		NotifyRequest userRequest = new NotifyRequestPredefinedDialog(uiButtons, uiMessage, "action-items-fields-specific", dialogData);
		UserResponse response = api.signalUserAction(userRequest, null);
		// Any button other than OK is reported to the api as a process abort.
		if(!response.getButton().equals(ButtonType.OK))
			api.signalProcessAbort(new InfraException(null, "canceled specific parameters"));
		
		// return the parameters
		Parameters result = new Parameters();
		result.setParameters(response.getParameters());
		return result;
	}
	
	/**
	 * Replaces both collections together, so the map and the order list stay consistent; the field
	 * order follows the argument order.
	 */
	public void setRequiredFields(ActionItemRequiredField...fields) throws PssInternalException {
		m_requiredFields = new HashMap<String, ActionItemRequiredField>();
		m_requiredFieldsOrder = new LinkedList<String>();
		for(ActionItemRequiredField field : fields) {
			m_requiredFieldsOrder.add(field.getName());
			m_requiredFields.put(field.getName(), field);
		}
	}
	
	public void setToRegistry(ProductCode product) throws PssInternalException {
		// Entries are stored per product code, under that product's resources node.
		String path = "/registry/products/infrastructure/action-item/products/" + product.getCode();
		// Creates the product directory before writing the subtree.
		QuickRegistry.createDir(path);
		QuickRegistry.setTree(path + "/" + "resources", toXmlRegistry());
		// Refreshes ActionItemRegistry after the write so that it picks up the new XML.
		ActionItemRegistry.refresh();
	}
	
	/**
	 * The three boolean flags are always written. The warning element is written only when it is
	 * set. The dependencies element is always present, with global ids before same ids. A script
	 * element is written only when its service id is non-null, and it holds the service id and
	 * add-stdin but no timeout or alias.
	 */
	public Element toXmlRegistry() throws PssInternalException {
		Element main = new RegistryElement("t" + m_resourceId);
		
		main.addContent(new Element(BLOCK_START).setText(Boolean.toString(m_blockStart)));
		
		main.addContent(new Element(IGNORE_FOR_AGENT_START).setText(Boolean.toString(m_ignoreForAgentStart)));
		
		main.addContent(new Element(REMOVE_UNINSTALL_IN_REINSTALL).setText(Boolean.toString(m_removeUninstallInReinstall)));
		
		if(m_warningResourceId != null)
			main.addContent(new Element(WARN_RESOURCE).setText(m_warningResourceId.toString()));
		
		Element dependencies = new Element(DEPENDENCIES);
		main.addContent(dependencies);
		if(m_dependenciesGlobal != null) {
			Iterator it = m_dependenciesGlobal.iterator();
			while(it.hasNext()) {
				Integer depends = (Integer)it.next();
				dependencies.addContent(new Element(DEPEND_GLOBAL).setText(depends.toString()));
			}
		}
		if(m_dependenciesSame != null) {
			Iterator it = m_dependenciesSame.iterator();
			while(it.hasNext()) {
				Integer depends = (Integer)it.next();
				dependencies.addContent(new Element(DEPEND_SAME).setText(depends.toString()));
			}
		}
		if(m_scriptVerify != null) {
			Element script = new Element(VERIFY_SCRIPT);
			main.addContent(script);
			script.addContent(new Element(SERVICE_ID).setText(m_scriptVerify));
			if(m_scriptVerifyAddStdin != null)
				script.addContent(new Element(ADD_STDIN).setText(m_scriptVerifyAddStdin));
		}
		if(m_scriptRun != null) {
			Element script = new Element(RUN_SCRIPT);
			main.addContent(script);
			script.addContent(new Element(SERVICE_ID).setText(m_scriptRun));
			if(m_scriptRunAddStdin != null)
				script.addContent(new Element(ADD_STDIN).setText(m_scriptRunAddStdin));
		}
		
		if(m_requiredFields.size() > 0) {
			Element fields = new Element(REQUIRED_FIELDS);
			main.addContent(fields);
			// Fields are written in HashMap iteration order, not the order in
			// m_requiredFieldsOrder.
			Iterator it = m_requiredFields.values().iterator();
			while(it.hasNext()) {
				ActionItemRequiredField field = (ActionItemRequiredField)it.next();
				fields.addContent(field.getXmlRegistry());
			}
		}	
		return main;
	}
	
	/**
	 * Registers each required field with the item in connections, in the stored order.
	 */
	public void updateRequiredFields(ActionItemRequiredFieldConnections connections, ActionItem item) throws PssInternalException {
		Iterator it = m_requiredFieldsOrder.iterator();
		while(it.hasNext()) {
			String fieldName = (String)it.next();
			ActionItemRequiredField field = m_requiredFields.get(fieldName);
			connections.add(field, item);
		}
	}
}
