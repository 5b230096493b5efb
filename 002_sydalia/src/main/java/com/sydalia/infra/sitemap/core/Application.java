/*
 * Models one application in the site map together with its tiers, which are kept by tier id. The
 * load methods take result rows as column maps. load checks the user's permission and then copies
 * the application columns and registers the row's tier. loadInstance, loadOa and loadConnection
 * pass further rows to the matching tier, and loadOs, loadVm and the network check turn on flags
 * that are never turned off again. getParameters builds the parameter set once and caches it, and
 * that set feeds the XML rows and the printed output. updateInstanceTier adds an instance to a
 * tier or updates it there, and creates the tier when adding to one that does not exist yet.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.ObjectWithParametersAndExtensionInterface;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

public class Application implements Comparable, ObjectWithParametersAndExtensionInterface {

	/**
	 * Error number that updateInstanceTier sets when an instance being added already belongs to a
	 * tier of this application.
	 */
	public static final int ERROR_ALREADY_EXISTS = 11131;
  public static final String ENVIRONMENT = "environment"; // environment tag

	/**
	 * Column names that are read from source rows and reused as parameter names in getParameters.
	 */
	public static final String ID = "ENV_ID", ID_IN_PROXY = "ENV_ID_IN_PROXY", NAME = "ENV_NAME";
	private static final String TID = "ENV_TID";

	private static final String CORRELATION = "CORRELATION_TYPE";

	private static final String TAC = "TAC_APPLICATION";
	public static final String TAC_NAME = "TAC_APPLICATION_NAME";

	private static final String NETWORK = "ACTIVE_NETWORK_AGENTS";

	private static final String OS = "OS_INDICATOR", VM = "VM_INDICATOR", STORAGE = "STORAGE_INDICATOR";

	public static final String TPM_VERSION_HIGH = "TPM_VERSION", TPM_VERSION_LOW = "TPM_VERSION_LOW";

	public static final String ENVIRONMENT_FREE_TEXT1 = "ENVIRONMENT_FREE_TEXT1";
	public static final String ENVIRONMENT_FREE_TEXT2 = "ENVIRONMENT_FREE_TEXT2";
	public static final String ENVIRONMENT_FREE_TEXT3 = "ENVIRONMENT_FREE_TEXT3";
	public static final String ENVIRONMENT_FREE_TEXT4 = "ENVIRONMENT_FREE_TEXT4";
	public static final String ENVIRONMENT_FREE_TEXT5 = "ENVIRONMENT_FREE_TEXT5";

  public static final String APPLICATION_TYPE_NAME = "APPLICATION_TYPE_NAME";

	public static final String APPLICATION_TIERS = "ENVIRONMENT_APPTIERS";

	public static final String ENVIRONMENT_TECHNOLOGIES = "ENVIRONMENT_TECHNOLOGIES";

	private static final String
		PRODUCT_INSTALLED_ALERTS = "INSTALLED_INDICATOR_ALERTS", PRODUCT_INSTALLED_INSIGHT = "INSTALLED_INDICATOR_INSIGHT",
		PRODUCT_INSTALLED_FORESIGHT = "INSTALLED_INDICATOR_FORESIGHT";

	private static final String PROXY_ID = "PROXY_ID";
	public static final String PROXY_NAME = "PROXY_NAME";
	private static final String PROXY_URL = "PROXY_GUI_URL";
	private static final String ALERTS_STATUS = "ALERT_STATUS";
	private static final String ALERTS_STATUS_TOOLTIP = "ALERT_STATUS_TOOLTIP";

	private static final String TIERS = "app-tiers";

	/**
	 * m_id is set by the id constructor or by add; m_idInProxy is parsed from the ENV_TID column
	 * in load.
	 */
	private int m_id, m_idInProxy;
	private String m_name;
	private String m_correlation;
	private String m_applicationName;
	private String m_tac;

	/**
	 * Joined tier names and technology names built by updateTechnologiesAndTiersString; they stay
	 * null until that method runs.
	 */
	private String m_tiersString, m_technologiesString;

	/**
	 * Turned on by handleNetwork once a loaded instance reports the network installation, and
	 * never turned off again.
	 */
	private boolean m_network = false;
	private boolean m_os = false, m_vm = false, m_storage = false;

	protected boolean m_installedAlerts = false, m_installedInsight = false, m_installedForesight = false;

	private String m_freeText1, m_freeText2, m_freeText3, m_freeText4, m_freeText5;

	/**
	 * Tiers keyed by tier id; load fills the map, and loadInstance, loadOa and loadConnection look
	 * up rows in it.
	 */
	private HashMap<Integer, Tier> m_tiers = new HashMap();
	private DbProxy m_proxy;

	private UiLanguage m_uiLanguage;
	/**
	 * Built on the first getParameters call and returned unchanged afterwards, so field changes
	 * made after that call do not reach it.
	 */
	private Parameters m_parameters;


	/**
	 * Only the id constructor sets this; an object built with the name constructor keeps false.
	 */
	private boolean m_includeEmpty; // should empty tiers be included in the data


	/**
	 * Leaves m_id at 0 until add stores the id returned when the application entity is created.
	 */
	public Application(String name, DbProxy proxy, UiLanguage uiLanguage) {
		SiteMapLogger.fine("env created " + name);
		m_name = name;
		m_proxy = proxy;
		m_uiLanguage = uiLanguage;
	}

	/**
	 * The name is copied from the row before the permission check, so it changes even when the
	 * method returns false and no other field is loaded.
	 */
	public boolean load(int userId, HashMap<String, String> source, Permission permission) throws PssInternalException {
		m_name = source.get(NAME);
    String environmentUser = source.get("USER_ID");
    if (!shouldLoad(userId, environmentUser, permission))
      return false;
		load(source);
		return true;
	}


	/**
	 * Name, proxy and tiers stay empty until load fills them from a row.
	 */
	public Application(int id, UiLanguage uiLanguage, boolean includeEmpty) {
		SiteMapLogger.fine("env created " + id);
		m_id = id;
		m_uiLanguage = uiLanguage;
		m_includeEmpty = includeEmpty;
	}


	/**
	 * ENV_TID must hold an integer, otherwise Integer.parseInt throws NumberFormatException. The
	 * proxy is rebuilt from the same row on each call. A row with no tier id adds no tier, and a
	 * row whose tier id is already in the map replaces that Tier.
	 */
	private void load(HashMap<String, String> source) throws PssInternalException {

		String idInProxy = source.get(TID);
		m_idInProxy = Integer.parseInt(idInProxy);

		m_name = source.get(NAME);

		m_proxy = new DbProxy(source, "");

		m_correlation = source.get(CORRELATION);

		// A missing type name becomes "" so that the parameter set never holds null for it.
		m_applicationName = source.get(Application.APPLICATION_TYPE_NAME);
		if (m_applicationName == null)
			m_applicationName = "";
		m_tac = source.get(TAC);

		Integer tierId = Tier.extractId(source);
		if (tierId != null) {
			SiteMapLogger.fine("tier created " + tierId + " in " + m_id);
			Tier tier = new Tier(this, source);
			m_tiers.put(tierId, tier);
		}

		m_freeText1 = source.get(ENVIRONMENT_FREE_TEXT1);
		m_freeText2 = source.get(ENVIRONMENT_FREE_TEXT2);
		m_freeText3 = source.get(ENVIRONMENT_FREE_TEXT3);
		m_freeText4 = source.get(ENVIRONMENT_FREE_TEXT4);
		m_freeText5 = source.get(ENVIRONMENT_FREE_TEXT5);

	}

  /**
   * A null user id lets every row load. Otherwise the user is loaded and must hold the permission
   * on the environment resource found by this object's m_id.
   */
  private boolean shouldLoad(Integer userId, String environmentUser, Permission permission) throws PssInternalException {
    if (userId == null)
      return true;
    User user = User.loadById(userId);
    return user.hasPermission(permission, ResourceTypeEnvironment.getInstance().getResourceById(m_id));
  }

	/**
	 * An instance whose tier id is unknown is only logged, but it still goes through the network
	 * check.
	 */
	public void loadInstance(I3Instance instance, int tierId) throws PssInternalException {
		Tier tier = m_tiers.get(tierId);
		if (tier != null) {
			tier.loadInstance(instance);
		} else
			SiteMapLogger.fine("instance tier not found " + tierId + " in env " + m_id);

		handleNetwork(instance);

	}


	/**
	 * Does nothing once the flag is set or when the instance has no additional parameters;
	 * otherwise the INSTALLATIONS value decides the flag.
	 */
	private void handleNetwork(I3Instance instance) throws PssInternalException {
		if (m_network)
			return;

		Parameters additional = instance.getAddtionalParameters(false);
		if (additional == null)
			return;

		String installations = additional.getParameterValue("INSTALLATIONS", true);
		m_network = Tier.checkInstallation(installations, RegisteredProductInsight.INSTALLATION_NETWORK);
	}




	/**
	 * Gives "1" for true and "0" for false, as the text value used for the network parameter.
	 */
	public static String getInstallationIndication(boolean installation) {
		String retVal = "0";
		if (installation)
			retVal = "1";

		return retVal;
	}



	/**
	 * True when the application has no tiers or when every tier reports itself empty.
	 */
	protected boolean isEmpty() throws PssInternalException {
		for (Tier tier : m_tiers.values())
			if (!tier.isEmpty())
				return false;
		return true;
	}







	/**
	 * Throws NumberFormatException when ENV_ID is missing or is not an integer.
	 */
	public static int getId(HashMap<String, String> source) throws PssInternalException {
    String id = source.get(ID);
    return Integer.parseInt(id);
	}

  /**
   * Reads the same ENV_ID value from a child element of the XML source.
   */
  public static int getId(Element source) throws PssInternalException {
    String id = source.getChildText(ID);
    return Integer.parseInt(id);
  }




	/**
	 * Any value other than "0" turns the flag on. If the OS column is missing, os is null and the
	 * equals call throws NullPointerException.
	 */
	public void loadOs(HashMap<String, String> source) throws PssInternalException {
		if (m_os)
			return;

		String os = source.get(OS);
		if (os.equals("0"))
			return;

		m_os = true;
	}

	/**
	 * Same rule as loadOs, applied to the VM column.
	 */
	public void loadVm(HashMap<String, String> source) throws PssInternalException {
		if (m_vm)
			return;

		String os = source.get(VM);
		if (os.equals("0"))
			return;

		m_vm = true;
	}

	/**
	 * Tier.extractId returns an Integer, so unboxing it into an int throws NullPointerException
	 * when the row has no tier id.
	 */
	public void loadOa(HashMap<String, String> source) throws PssInternalException {
		int tierId = Tier.extractId(source);
		Tier tier = m_tiers.get(tierId);
		if (tier != null) {
			tier.setOa();
		} else
			SiteMapLogger.fine("oa tier not found " + tierId + " in env " + m_id);
	}

	/**
	 * Passes the row to its tier; an unknown tier id is only logged.
	 */
	public void loadConnection(HashMap<String, String> source) throws PssInternalException {
		int tierId = Tier.extractId(source);
		Tier tier = m_tiers.get(tierId);
		if (tier != null) {
			tier.loadConnection(source);
		} else
			SiteMapLogger.fine("connection tier not found " + tierId + " in env " + m_id);
	}



	/**
	 * Orders applications by the natural String order of their names.
	 */
	public int compareTo(Application o) {
		return m_name.compareTo(o.m_name);
	}

	public String toString() {
		EnhancedList<Tier> list = new EnhancedList<Tier>();
		list.addAll(m_tiers.values());
		return "application " + m_id + " " + m_name + "\n" + list.toNiceString("\n");
	}

	/**
	 * Builds a "row" that holds the application parameters followed by the content of the tier
	 * containing the instance. The lookup first tries with includePrimary true and then retries
	 * with false, and returns null when neither finds a tier. removeContent moves the tier's
	 * children into the row rather than copying them.
	 */
	public Element getInstanceApplicationTier(DbInstance instance, UiLanguage uiLanguage) throws PssInternalException {
		Element application = new Element("row");

		updateEnvironmentDetails(application);

		Element tier = getInstanceApplicationTier(instance, true);
		if (tier == null) {
			tier = getInstanceApplicationTier(instance, false);
		}

		if (tier == null) {
			return null;
		}

		application.addContent(tier.removeContent());
		return application;
	}


	/**
	 * Returns the first non-null tier result in HashMap order, which is not specified, so the
	 * winner is not fixed when several tiers match.
	 */
	private Element getInstanceApplicationTier(DbInstance instance, boolean includePrimary) throws PssInternalException {

		for (Tier tier : m_tiers.values()) {
			Element retVal = tier.getInstanceApplicationTier(instance, includePrimary);
			if (retVal != null) {
				return retVal;
			}
		}
		return null;
	}

	/**
	 * The tier is found by the APPTIER_NAME child text; InfraException is thrown when no tier in
	 * this application has that name.
	 */
	public Tier getNewInstanceTier(DbInstance instance, Element tierElement, Tier currentTier) throws PssInternalException {

	    String tierName = tierElement.getChildText("APPTIER_NAME");

		Tier tier = getTier(tierName);
		if (tier != null) {
			return tier;
		}

		throw new InfraException(null, "tier " + tierName + " not found in application " + m_name);

	}


	/**
	 * Returns the first tier that contains the instance, or null when none does.
	 */
	public Tier getInstanceTier(DbInstance instance) throws PssInternalException {

		for (Tier tier : m_tiers.values()) {
			if (tier.contains(instance)) {
				return tier;
			}
		}
		return null;
	}

	/**
	 * Casts without a type check, so passing any object that is not an Application throws
	 * ClassCastException.
	 */
	public boolean equals(Object o) {
		return equals((Application)o);
	}

	/**
	 * Equality and hashCode depend only on m_id, so two objects from the name constructor that
	 * have not been added yet (both with id 0) compare equal.
	 */
	public boolean equals(Application other) {
		return m_id == other.m_id;
	}

	public int hashCode(){
		return m_id;
	}

	public String getName() {
		return m_name;
	}


	/**
	 * Loads the environment record from storage again on every call.
	 */
	public DbEnvironment getDbEnvironment() throws PssInternalException {
		return DbEnvironment.loadById(m_id, true);
	}

	public String getSmartLinkCorrelation() {
		return m_correlation;
	}

	/**
	 * Loads the instance by id and gathers the non-null result of each tier under one "rowset";
	 * the rowset is empty when no tier offers one.
	 */
	public  Element getSuitableTiers(int instanceId, UiLanguage uiLanguage) throws PssInternalException {
		DbInstance instance = DbInstance.loadById(instanceId, true);

		Element application = new Element("rowset");

		for (Tier tier : m_tiers.values()) {
			Element child = tier.getSuitableTiers(instance, uiLanguage);
			if (child != null) {
				application.addContent(child);
			}
		}

		return application;

	}

	/**
	 * Returns the live map, so callers that change it change this application's tiers.
	 */
	public HashMap<Integer, Tier> getTiers() {
		return m_tiers;
	}

	public Tier getTier(int tierId) {
		return m_tiers.get(tierId);
	}

	/**
	 * Throws error 11136 when an environment with this name already exists; otherwise creates the
	 * entity through this proxy and keeps its new id.
	 */
	public void add() throws PssInternalException {

		EntityApplication appEntity = new EntityApplication(m_name);

		if (appEntity.getDbEnvironment(false) != null) {
			InfraException exc = new InfraException(null, "application already exists");
			exc.setErrorNumber(11136);
			exc.setParameter("name", m_name);
			throw exc;
		}

		m_id = appEntity.add(m_proxy, null, true, true).getId();
	}



	private Tier getTier(String name) throws PssInternalException {

		for (Tier tier : m_tiers.values()) {
			if (tier.getName().equals(name)) {
				return tier;
			}
		}
		return null;
	}

	/**
	 * When adding, the instance must not already be in any tier. A tier that is not found raises
	 * error 11127 unless add is true, in which case a new tier is built and stored before the
	 * update. After the update, the application entity is removed when the stored environment has
	 * no tiers left.
	 */
	public void updateInstanceTier(DbInstance instance, boolean add, String tierName,
			Boolean isAccessible, String smartLinkCorrelation, boolean append, GuiApi guiApi, boolean refresh) throws PssInternalException {

		if (add && getInstanceTier(instance) != null) {
			InfraException exc = new InfraException(null, "instance already exists in the application");
			exc.setErrorNumber(ERROR_ALREADY_EXISTS);
			exc.setParameter(ENVIRONMENT, m_name);
			exc.setParameter("instance", instance.getName());
			throw exc;
		}

		Tier tier = getTier(tierName);
		if (tier == null) {
			if (!add) {
		        InfraException exc = new InfraException(null, "tier is not part of the environment");
		        exc.setErrorNumber(11127);
		        throw exc;
			}

			tier = new Tier(this, instance, tierName, isAccessible, smartLinkCorrelation);
			tier.add();
		}


		tier.updateInstanceTier(instance, add, append, guiApi, refresh);


		// Counts the tiers in storage rather than in m_tiers, so the removal depends on the state
		// left by the update.
		if (getDbEnvironment().getTiersSortedByOrder().size() == 0) {
			new EntityApplication(m_name).remove();
		}
	}

	public DbProxy getProxy() {
		return m_proxy;
	}

	public int getId() {
		return m_id;
	}

	public void setStorage(boolean storage) throws PssInternalException {
		m_storage = storage;
	}

	/**
	 * Collects every tier whose technology code equals the one given; the list is empty when none
	 * match.
	 */
	public LinkedList<Tier> getTiersByTechnology(TechnologyCode technologyCode) {

		LinkedList<Tier> tiers = new LinkedList<Tier>();
		for (Tier tier : m_tiers.values()) {
			if (tier.getTechnologyCode().equals(technologyCode)) {
				tiers.add(tier);
			}
		}
		return tiers;
	}

	/**
	 * Empty tiers are skipped unless includeEmpty is true, and the sets drop duplicates, so two
	 * tiers of the same technology list it once. Run this before the first getParameters call,
	 * because the cached set keeps whatever strings exist at that time.
	 */
	public void updateTechnologiesAndTiersString(boolean includeEmpty) throws PssInternalException {

		EnhancedSet<String> appTiers = new EnhancedSet<String>();
		EnhancedSet<String> technologies = new EnhancedSet<String>();

		for (Tier tier : m_tiers.values()) {
			if (tier.isEmpty() && !includeEmpty)
				continue;
			String technologyName = tier.getTechnologyCode().getResourceText(m_uiLanguage);
			technologies.add(technologyName);
			appTiers.add(tier.getName());
		}

		m_tiersString = appTiers.toNiceString();

		m_technologiesString = technologies.toNiceString();
	}

  /**
   * Prints with the environment-only option off and an empty exclude string, so no technology is
   * excluded.
   */
  public void print(PrintStream out) throws PssInternalException {
  	ApplicationsPrintData internalData = new ApplicationsPrintData(false, "");
  	ObjectWithParametersList<Application> objects = new ObjectWithParametersList<Application>();
  	objects.printItem(ENVIRONMENT, internalData, this, out, null);
  }

  private Element toXml() throws PssInternalException {
    Parameters parameters = getParameters(null);
    return ParametersXml.toXml(parameters, ENVIRONMENT, new XmlSyntaxRowset());
  }


  /**
   * Returns at once for environment-only output; otherwise the tiers are written inside an
   * app-tiers element.
   */
  public void printExtension(PrintStream out, Object versioningInternalData) throws PssInternalException {
  	ApplicationsPrintData internalData = (ApplicationsPrintData)versioningInternalData;
  	if (internalData.isEnvironmentLevelOnly()) {
  		return;
  	}
  	XmlStreamWriter.printXmlTagStart(out, TIERS, null);
  	for (Tier tier : m_tiers.values()) {
  		// && binds tighter than ||: with m_includeEmpty true every tier prints, excluded
  		// technologies included; otherwise a tier prints only when it is not empty and its
  		// technology is not excluded.
  		if (m_includeEmpty || !tier.isEmpty() && !internalData.isExcluded(tier.getTechnologyCode())) {
  			tier.print(out, false);
  		}
  	}
  	XmlStreamWriter.printXmlTagEnd(out, TIERS);

  }

	/**
	 * Moves the children of the application's XML into the given element, so the values sit
	 * directly under it.
	 */
	private void updateEnvironmentDetails(Element application) throws PssInternalException {
    Element environmentDB = toXml();
    application.addContent(environmentDB.removeContent());
	}

  /**
   * m_proxy must be set before the first call, because its alias, URL and id are read. The TAC
   * name is the message constant "ENVIRONMENT_TAC_" followed by the TAC code, and it stays "" when
   * no TAC is set.
   */
  public Parameters getParameters(Object parent) throws PssInternalException {

		if (m_parameters == null) {
  		m_parameters = new Parameters();

  		m_parameters.setParameter(ID, m_id);
  		m_parameters.setParameter(ID_IN_PROXY, m_idInProxy);
  		m_parameters.setParameter(CORRELATION, m_correlation);
      m_parameters.setParameter(APPLICATION_TYPE_NAME, m_applicationName);
  		m_parameters.setParameter(TAC, m_tac);

  		m_parameters.setParameter(NETWORK, getInstallationIndication(m_network));

  		m_parameters.setParameter(OS, DbField.toIndication(m_os));
  		m_parameters.setParameter(VM, DbField.toIndication(m_vm));
  		m_parameters.setParameter(STORAGE, DbField.toIndication(m_storage));

  		// Both version parameters get the same fixed text.
  		m_parameters.setParameter(TPM_VERSION_HIGH, "9.6.3");
  		m_parameters.setParameter(TPM_VERSION_LOW, "9.6.3");

  		m_parameters.setParameter(ENVIRONMENT_FREE_TEXT1, m_freeText1);
  		m_parameters.setParameter(ENVIRONMENT_FREE_TEXT2, m_freeText2);
  		m_parameters.setParameter(ENVIRONMENT_FREE_TEXT3, m_freeText3);
  		m_parameters.setParameter(ENVIRONMENT_FREE_TEXT4, m_freeText4);
  		m_parameters.setParameter(ENVIRONMENT_FREE_TEXT5, m_freeText5);

  		m_parameters.setParameter(PRODUCT_INSTALLED_ALERTS, DbField.toIndication(m_installedAlerts));
  		m_parameters.setParameter(PRODUCT_INSTALLED_INSIGHT, DbField.toIndication(m_installedInsight));
  		m_parameters.setParameter(PRODUCT_INSTALLED_FORESIGHT, DbField.toIndication(m_installedForesight));

  		m_parameters.setParameter(PROXY_NAME, m_proxy.getAlias());
  		m_parameters.setParameter(PROXY_URL, m_proxy.getUrl());

  		// The alert status is always given as the none status here.
  		m_parameters.setParameter(ALERTS_STATUS, AlertStatus.NONE_STATUS.getStatusIconCode());
  		m_parameters.setParameter(ALERTS_STATUS_TOOLTIP, AlertStatus.NONE_STATUS.getStatusToolTip(m_uiLanguage));

  		m_parameters.setParameter(APPLICATION_TIERS, m_tiersString);
  		m_parameters.setParameter(ENVIRONMENT_TECHNOLOGIES, m_technologiesString);

  		m_parameters.setParameter(PROXY_ID, m_proxy.getId());

  		m_parameters.setParameter(NAME, m_name);
  		m_parameters.setParameter("ENVIRONMENT_PROXY_ID", m_proxy.getId());
  		m_parameters.setParameter("ENVIRONMENT_PROXY_NAME", m_name);

  		String tacName = "";
  		if (!new EnhancedString(m_tac).isEmptyOrNull()) {
  		  UiMessageConstants messages = new UiMessageConstants(m_uiLanguage);
  	    tacName = messages.getConstant("ENVIRONMENT_TAC_" + m_tac);
  		}
  		m_parameters.setParameter(TAC_NAME, tacName);
		}
		return m_parameters;
	}

	/**
	 * Casts without a type check, so comparing with any object that is not an Application throws
	 * ClassCastException.
	 */
	public int compareTo(Object o) {
		return compareTo((Application)o);
	}

}
