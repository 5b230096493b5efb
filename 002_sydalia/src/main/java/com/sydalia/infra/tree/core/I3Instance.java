/*
 * Wraps one monitored instance row, built from a column map of strings, into a tree object that
 * can be rendered as a Parameters set, an XML element, a JAXB row or an inventory line. The
 * column-map constructor resolves the server through the supplied DbServers, the technology
 * through RegisteredProducts and the action-item level from ActionItems, then records one
 * environment link from the same row; more links can be added later with addEnvironment. The app
 * tier and environment values in every rendered form come from the first environment link, so at
 * least one link must exist before getParameters, toXml, print or getJaxbRow is called. Equality,
 * ordering and hashing rest on the instance id alone.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.inventory.core.ServersSheet;
import com.sydalia.infra.message.entities.JaxbInstance;
import com.sydalia.infra.message.entities.JaxbInstanceRow;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class I3Instance implements InterfaceTreeObject,Comparable<I3Instance>
	{
	/**
	 * Column and parameter keys read by the constructor and written by getParameters, so the same
	 * names serve as input row keys and output parameter names.
	 */
	static final public String INSTANCE = "instance";
	static final public String INSTANCE_ID = "INSTANCE_ID";
	static final public String INSTANCE_ID_IN_PROXY = "INSTANCE_ID_IN_PROXY";
	static final public String INSTANCE_NAME = "INSTANCE_NAME";
	static final public String INSTANCE_APPLICATION = "INSTANCE_APPLICATION";
	static final public String INSTANCE_SERVER_NAME = "INSTANCE_SERVER_NAME";
	static final public String INSTANCE_SERVER_ID = "INSTANCE_SERVER_ID";

	static final public String TECHNOLOGY_CODE = "TECHNOLOGY_CODE";
	static final public String TECHNOLOGY_NAME = "TECHNOLOGY_NAME";
	static final public String TECHNOLOGY_TYPE = "TECHNOLOGY_TYPE";
	static final public String ENVIRONMENT_LINKS = "ENVIRONMENTS_LINKS";
	static final public String APPTIERS_IDS = "APPTIERS_IDS";
	static final public String ENVIRONMENTS_IDS = "ENVIRONMENTS_IDS";

	/**
	 * Values written under ACTIVE_ICON by getParameters, chosen by m_isMonitored.
	 */
	static final public String ACTIVE = "0";
	static final public String NOT_ACTIVE = "220";

	static final public String ACTION_ITEMS = "ACTION_ITEMS";
	static final public String PROXY_ID = "PROXY_ID";
	static final public String PROXY_NAME = "PROXY_NAME";
	static final public String INSTANCE_CRITICALITY = "INSTANCE_CRITICALITY";
	static final public String INSTANCE_FREE_TEXT1 = "INSTANCE_FREE_TEXT1";
	static final public String INSTANCE_FREE_TEXT2 = "INSTANCE_FREE_TEXT2";
	static final public String INSTANCE_VENDOR = "INSTANCE_VENDOR";
	static final public String INSTANCE_FREE_TEXT3 = "INSTANCE_FREE_TEXT3";
	static final public String INSTANCE_FREE_TEXT4 = "INSTANCE_FREE_TEXT4";
	static final public String INSTANCE_MONITORED = "INSTANCE_MONITORED";
	static final public String ACTIVE_ICON = "ACTIVE";
	static final public String PROXY_GUI_URL = "PROXY_GUI_URL";
	static final public String EDIT_ALLOWED = "EDIT_ALLOWED";
	static final public String SET_TIERS_ALLOWED = "SET_TIERS_ALLOWED";
	static final public String DISCONNECT_ALLOWED = "DISCONNECT_ALLOWED";
	
	/**
	 * Levels held in m_actionItems; getJaxbRow parses the held value as an integer and narrows it
	 * to short, so each level must stay numeric text.
	 */
	static final public String ACTION_ITEMS_NOT_MANDATORY = "407";
	static final public String ACTION_ITEMS_MANDATORY = "38";
	static final public String ACTION_ITEMS_EMPTY = "0";

	private int m_id;
	private int m_idInProxy;
	private String m_name;
	private DbServer m_server;
	private String m_vendor;
	/**
	 * Starts empty and is only filled through addEnvironment or the copy constructor, so it is
	 * never null.
	 */
	private EnvironmentsLinks m_environmentLinks = new EnvironmentsLinks();
	private TechnologyCode m_technology;
	/**
	 * May be null; getAddtionalParameters(true) then throws, and getParameters skips the merge.
	 */
	private Parameters m_additionalParameters;
	/**
	 * Stays at the empty level when the constructor gets no ActionItems or the id is in neither
	 * set.
	 */
	private String m_actionItems = ACTION_ITEMS_EMPTY;
	private String m_proxyId;
	private String m_proxyName;
	private String m_proxyGuiUrl;
	private String m_applicationCode;
	private UiLanguage m_uiLanguage;

	/**
	 * Compared against 10, 20 and 30 by getInventory and passed to Criticality.produce for display
	 * text.
	 */
	private int m_criticality;
	private String m_free_text1;
	private String m_free_text2;
	private String m_free_text3;
	private String m_free_text4;
	private boolean m_isMonitored;

	/**
	 * Integer.parseInt on the server id, criticality and id-in-proxy columns throws
	 * NumberFormatException if any of them is missing or not numeric. The server and technology
	 * are resolved before the action items and the environment link are read.
	 */
	public I3Instance(HashMap<String, String> columns,UiLanguage uiLanguage, Parameters parameters, ActionItems actionItems,
			DbServers allServers) throws PssInternalException
		{
		m_id = I3Instance.getInstanceId(columns);
		m_name = columns.get(I3Instance.INSTANCE_NAME);
		int serverId = Integer.parseInt(columns.get(I3Instance.INSTANCE_SERVER_ID));
		m_server = allServers.getById(serverId,true);

		String technologyCode = columns.get(I3Instance.TECHNOLOGY_CODE);
		m_technology = RegisteredProducts.getInstance().produceTechnology(technologyCode,true);
		m_uiLanguage = uiLanguage;

		if (actionItems != null)
			{
			// The blocking check runs after the pending check so that an id found in both sets
			// ends at the mandatory level: id 5 in both is first set to the non-mandatory value,
			// then overwritten with the mandatory one.
			HashSet<Integer> pendingInstances = new HashSet<Integer>(actionItems.getInstancesIds());
			if (pendingInstances.contains(m_id))
				{
				m_actionItems = ACTION_ITEMS_NOT_MANDATORY;
				}
			HashSet<Integer> blockingInstances = new HashSet<Integer>(actionItems.filterByBlocking(true).getInstancesIds());
			if (blockingInstances.contains(m_id))
				{
				m_actionItems = ACTION_ITEMS_MANDATORY;
				}
			}

		m_additionalParameters = parameters;
		// The same row carries the link data that EnvironmentLink reads, so each instance built
		// from a row starts with exactly one link.
		addEnvironment(columns);

		m_proxyId = columns.get(PROXY_ID);
		m_proxyName = columns.get(PROXY_NAME);
		m_proxyGuiUrl = columns.get(PROXY_GUI_URL);

		m_criticality = Integer.parseInt(columns.get(INSTANCE_CRITICALITY));
		m_free_text1 = columns.get(INSTANCE_FREE_TEXT1);
		m_free_text2 = columns.get(INSTANCE_FREE_TEXT2);
		m_free_text3 = columns.get(INSTANCE_FREE_TEXT3);
		m_free_text4 = columns.get(INSTANCE_FREE_TEXT4);
		// DbField turns the raw monitored column text into a boolean.
		m_isMonitored = (new DbField(columns.get(I3Instance.INSTANCE_MONITORED))).getIndication();
		m_idInProxy = Integer.parseInt(columns.get(INSTANCE_ID_IN_PROXY));
		m_applicationCode = columns.get(INSTANCE_APPLICATION);
		m_vendor = columns.get(INSTANCE_VENDOR);
		}

	/**
	 * Copies every field by reference except the links, which are added into this instance's own
	 * EnvironmentsLinks container, so links added to the copy later do not go into the source's
	 * container.
	 */
	public I3Instance(I3Instance other) throws PssInternalException
		{
		m_id = other.m_id;
		m_name = other.m_name;
		m_server = other.m_server;
		m_technology = other.m_technology;
		m_applicationCode = other.m_applicationCode;
		m_actionItems = other.m_actionItems;

		m_additionalParameters = other.m_additionalParameters;
		m_environmentLinks.addAll(other.m_environmentLinks);
		m_proxyId = other.m_proxyId;
		m_proxyName = other.m_proxyName;
		m_proxyGuiUrl = other.m_proxyGuiUrl;

		m_criticality = other.m_criticality;
		m_free_text1 = other.m_free_text1;
		m_free_text2 = other.m_free_text2;
		m_free_text3 = other.m_free_text3;
		m_free_text4 = other.m_free_text4;
		m_isMonitored = other.m_isMonitored;
		m_idInProxy = other.m_idInProxy;
		m_uiLanguage = other.m_uiLanguage;
		m_vendor = other.m_vendor;
		}

	private void addEnvironment(HashMap<String, String> columns) throws PssInternalException
		{
		EnvironmentLink link = new EnvironmentLink(columns);
		m_environmentLinks.add(link);
		}

	/**
	 * Takes already built links, as opposed to the private overload that builds one from a row.
	 */
	public void addEnvironment(LinkedList<EnvironmentLink> envLinks)
		{
		m_environmentLinks.addAll(envLinks);
		}

	/**
	 * SDK technologies report the type SDK; every other technology reports I3.
	 */
	private String getTechnologyType()
		{
		if (m_technology instanceof TechnologyCodeSdk)
			{
			return "SDK";
			}
		else
			{
			return "I3";
			}
		}

	public String getTechnologyName() throws PssInternalException
		{
		return m_technology.getResourceText(m_uiLanguage);
		}

	public TechnologyCode getTechnology() throws PssInternalException
		{
		return m_technology;
		}

	/**
	 * The list is positional: name, technology name, server name, vendor, environments, proxy
	 * name, criticality text, four free texts and the monitored flag, followed by whatever
	 * ServersSheet.updateInventory adds for the server and its proxy.
	 */
	public ArrayList<String> getInventory() throws PssInternalException
		{
		ArrayList<String> inventory = new ArrayList<String>();
		inventory.add(m_name);
		inventory.add(getTechnologyName());
		inventory.add(m_server.getName());
		inventory.add(m_vendor);
		inventory.add(m_environmentLinks.getDisplayEnvironmentLinks());
		inventory.add(m_proxyName);

		// A criticality of 20 gives Medium; any value other than 10, 20 or 30, including 0, gives
		// None.
		if (m_criticality == 10)
			{
			inventory.add("Low");
			}
		else if (m_criticality == 20)
			{
			inventory.add("Medium");
			}
		else if (m_criticality == 30)
			{
			inventory.add("High");
			}
		else
			{
			inventory.add("None");
			}

		inventory.add(m_free_text1);
		inventory.add(m_free_text2);
		inventory.add(m_free_text3);
		inventory.add(m_free_text4);
		inventory.add(String.valueOf(m_isMonitored));

		ServersSheet.updateInventory(inventory, m_server, m_server.getProxy(), true);
		return inventory;
		}

	/**
	 * Writes the same parameter set that getParameters builds inside start and end tags named
	 * name, so it needs at least one environment link as well.
	 */
	public void print(PrintStream outputStream, String name) throws PssInternalException
		{
		XmlStreamWriter.printXmlTagStart(outputStream, name, null);
		getParameters(null).printXml(outputStream, null);
		XmlStreamWriter.printXmlTagEnd(outputStream, name);
		}


	public Element toXml() throws PssInternalException
		{
		return toXml(INSTANCE);
		}
	
	/**
	 * Renders the parameter set as a rowset-syntax element whose tag is name.
	 */
	public Element toXml(String name)
			throws PssInternalException
			{
			Parameters instances = getParameters(null);
			return ParametersXml.toXml(instances, name, XmlSyntax.ROWSET);
			}
	
	/**
	 * Fills a JaxbInstance first and copies its values into the row, converting numeric ids to
	 * strings and splitting the proxy GUI URL into host, port and protocol. The app tier and
	 * environment getters throw InfraException when no link exists.
	 */
	public JaxbInstanceRow getJaxbRow() throws PssInternalException
		{
		JaxbInstanceRow instanceRow = new JaxbInstanceRow();
		
		JaxbInstance instance = new JaxbInstance();
		instance.setINSTANCEID(m_id);
		instance.setINSTANCEIDINPROXY(m_idInProxy);
		instance.setINSTANCENAME(m_name);
		instance.setINSTANCESERVERNAME(m_server.getName());
		instance.setINSTANCESERVERID(m_server.getId());
		instance.setENVIRONMENTSLINKS(m_environmentLinks.getDisplayEnvironmentLinks());
		instance.setTECHNOLOGYCODE(m_technology.getCode());
		instance.setTECHNOLOGYNAME(getTechnologyName());
		instance.setACTIONITEMS(Integer.valueOf(m_actionItems).shortValue());
		instance.setPROXYID(m_proxyId);
		instance.setPROXYNAME(m_proxyName);
		instance.setPROXYGUIURL(m_proxyGuiUrl);
		instance.setINSTANCECRITICALITY(m_criticality);
		instance.setINSTANCEFREETEXT1(m_free_text1);
		instance.setINSTANCEFREETEXT2(m_free_text2);
		instance.setINSTANCEFREETEXT3(m_free_text3);
		instance.setINSTANCEFREETEXT4(m_free_text4);

		instanceRow.setINSTANCEID(String.valueOf(instance.getINSTANCEID()));
		instanceRow.setINSTANCENAME(instance.getINSTANCENAME());
		instanceRow.setINSTANCESERVERNAME(instance.getINSTANCESERVERNAME());
		instanceRow.setINSTANCESERVERID(String.valueOf(instance.getINSTANCESERVERID()));
		instanceRow.setINSTANCETECHNOLOGYCODE(instance.getTECHNOLOGYCODE());
		instanceRow.setINSTANCETECHNOLOGYNAME(instance.getTECHNOLOGYNAME());
		instanceRow.setINSTANCEPROXYID(instance.getPROXYID());
		instanceRow.setINSTANCEPROXYNAME(instance.getPROXYNAME());
		instanceRow.setINSTANCEPROXYGUIHOST(getProxyGuiHost(instance.getPROXYGUIURL()));
		instanceRow.setINSTANCEPROXYGUIPORT(getProxyGuiPort(instance.getPROXYGUIURL()));
		instanceRow.setINSTANCEPROXYGUIPROTOCOL(getProxyGuiProtocol(instance.getPROXYGUIURL()));
		instanceRow.setINSTANCEAPPTIERID(getAppTierId().toString());
		instanceRow.setINSTANCEAPPTIERNAME(getAppTierName());
		// For the replication technology this loads the first link's environment from the
		// database.
		instanceRow.setINSTANCESYBASEAPPTIERID(getSybaseApptierId());
		instanceRow.setINSTANCEENVID(getEnvironmentId().toString());
		instanceRow.setINSTANCEENVNAME(getEnvironmentName());
		Criticality criticality = Criticality.produce(m_criticality);
		instanceRow.setINSTANCECRITICALITY(criticality.getResourceText(m_uiLanguage));
		instanceRow.setINSTANCEFREETEXT1(instance.getINSTANCEFREETEXT1());
		instanceRow.setINSTANCEFREETEXT2(instance.getINSTANCEFREETEXT2());
		instanceRow.setINSTANCEFREETEXT3(instance.getINSTANCEFREETEXT3());
		instanceRow.setINSTANCEFREETEXT4(instance.getINSTANCEFREETEXT4());
		instanceRow.setINSTANCEIDINPROXY(String.valueOf(instance.getINSTANCEIDINPROXY()));
		// The launch menu is always sent as empty text.
		instanceRow.setINSTANCELAUNCHMENU("");
		return instanceRow;
		}
	
	private String getProxyGuiHost(String url)
		{
		if (url != null)
			{
			String[] splitUrl = url.split("//");
			if (splitUrl.length != 2)
				{
				return "";
				}
			String[] splitAdress = splitUrl[1].split(":");
			if (splitAdress.length == 0)
				{
				return "";
				}
			return splitAdress[0];
			}
		else
			{
			return "";
			}
		}
	private String getProxyGuiPort(String url)
		{
		if (url == null)
			{
			return "";
			}
		String[] splitUrl = url.split("//");
		if (splitUrl.length != 2)
			{
			return "";
			}
		String[] splitAdress = splitUrl[1].split(":");
		if (splitAdress.length != 2)
			{
			return "";
			}
		return splitAdress[1];
		}
	private String getProxyGuiProtocol(String url)
		{
		if (url == null)
			{
			return "";
			}
		String[] splitUrl = url.split("//");
		if (splitUrl.length == 0)
			{
			return "";
			}
		String[] splitAdress = splitUrl[0].split(":");
		if (splitAdress.length == 0)
			{
			return "";
			}
		return splitAdress[0];
		}	
	/**
	 * Each of these four getters reads only the first link and throws InfraException through
	 * sanityTestEnvLinks when there is none.
	 */
	private Integer getAppTierId() throws PssInternalException
		{
		sanityTestEnvLinks();
		return m_environmentLinks.get(0).getTierId();
		}
	private String getAppTierName() throws PssInternalException
		{
		sanityTestEnvLinks();
		return m_environmentLinks.get(0).getAppTierName();
		}
	private Integer getEnvironmentId() throws PssInternalException
		{
		sanityTestEnvLinks();
		return m_environmentLinks.get(0).getEnvironmentId();
		}
	private String getEnvironmentName() throws PssInternalException
		{
		sanityTestEnvLinks();
		return m_environmentLinks.get(0).getEnvironmentName();
		}
	private void sanityTestEnvLinks() throws InfraException
		{
		if (m_environmentLinks.size()>0)
			{
			return;
			}
		throw new InfraException(null,"Instance must be assigned to an Application");
		}
	/**
	 * Only the replication technology gets a value: the first link's environment is loaded and the
	 * id of the first tier, in tier order, whose technology is Sybase is returned, or empty text
	 * if no tier matches. Replication with no links throws, and every other technology gets empty
	 * text.
	 */
	private String getSybaseApptierId() throws PssInternalException
		{
		if (m_technology.equals(RegisteredProductSybase.TECHNOLOGY_REPLICATION))
			{
			if (m_environmentLinks.size()>0)
				{
				DbEnvironment environment = DbEnvironment.loadById(m_environmentLinks.get(0).getEnvironmentId(),true);
				DbAppTiers apptiers = environment.getTiersSortedByOrder();
				for (DbAppTier apptier : apptiers)
					{
					if (apptier.getTechnologyCode().equals(RegisteredProductSybase.TECHNOLOGY_SYBASE))
						{
						return String.valueOf(apptier.getId());
						}
					}
				return "";
				}
			else
				{
				throw new InfraException(null,"Instance must be assigned to an Environment");
				}
			}
		return "";			
		}
	public String getInstanceName()
		{
		return m_name;
		}

	public DbServer getInstanceServer()
		{
		return m_server;
		}

	public String getProxyName()
		{
		return m_proxyName;
		}

	public boolean isMonitored()
		{
		return m_isMonitored;
		}

	/**
	 * Throws NumberFormatException if the proxy id column was null or not numeric.
	 */
	public int getProxyId()
		{
		return Integer.parseInt(m_proxyId);
		}

	public int getId()
		{
		return m_id;
		}

	/**
	 * Reads the id through DbField, whereas the other numeric columns go through Integer.parseInt.
	 */
	public static int getInstanceId(HashMap<String, String> columns) throws PssInternalException
		{
		return (new DbField(columns.get(I3Instance.INSTANCE_ID))).getInteger();
		}

	/**
	 * Reads the id from the INSTANCE_ID child of a request element.
	 */
	public static int getInstanceId(Element request) throws PssInternalException
		{
		return Integer.parseInt(request.getChildText(I3Instance.INSTANCE_ID));
		}

	/**
	 * Returns the live container, so changes made through it show up in this instance's later
	 * output.
	 */
	public EnvironmentsLinks getEnvironmentLinks()
		{
		return m_environmentLinks;
		}

	/**
	 * With mandatory set, a null set throws InfraException naming the id; otherwise null may be
	 * returned.
	 */
	public Parameters getAddtionalParameters(boolean mandatory) throws PssInternalException
		{
		if (mandatory && m_additionalParameters == null)
			{
			throw new InfraException(null, new StringBuffer().append("missing parameters for instance id ").append(m_id).toString());
			}
		return m_additionalParameters;
		}

	/**
	 * Orders by id through subtraction: id 3 against id 7 gives -4, so 3 sorts first.
	 */
	@Override
	public int compareTo(I3Instance other)
		{
		return m_id - other.m_id;
		}
	/**
	 * Equality and the hash use only the id, so two instances with the same id but different links
	 * or names count as one in sets and maps.
	 */
	public boolean equals(Object object)
		{
		return equals((I3Instance) object);
		}
	public boolean equals(I3Instance other)
		{
		return (m_id == other.m_id);
		}

	public int hashCode()
		{
		return m_id;
		}

	public String toString()
		{
		// Technology text, then id and name, as in "<technology> 12:db01".
		return new StringBuffer().append(m_technology).append(" ").append(m_id).append(":").append(m_name).toString();
		}

	/**
	 * apptierId is parsed once per link, so non-numeric text throws NumberFormatException only
	 * when at least one link exists; with no links the answer is false.
	 */
	public boolean connectedToApptier(String apptierId)
		{
		for (EnvironmentLink link : m_environmentLinks)
			{
			if (link.getTierId() == Integer.parseInt(apptierId))
				{
				return true;
				}
			}
		return false;
		}
	/**
	 * True if any link, not only the first, belongs to the given environment.
	 */
	public boolean isPartOfEnvironment(int environmentId)
		{
		for (EnvironmentLink link : m_environmentLinks)
			{
			if (link.getEnvironmentId() == environmentId)
				{
				return true;
				}
			}
		return false;

		}

	/**
	 * Builds a new Parameters on each call. The technology name and proxy name are each written
	 * under two keys, so readers of either key find them, and the four free texts are XML-encoded
	 * before they are stored.
	 */
	public Parameters getParameters(Object configuration) throws PssInternalException
		{
		Parameters parameters = new Parameters();
		parameters.setParameter(INSTANCE_ID, m_id);
		parameters.setParameter(INSTANCE_ID_IN_PROXY, m_idInProxy);
		parameters.setParameter(INSTANCE_NAME, m_name);
		parameters.setParameter(INSTANCE_APPLICATION, m_applicationCode);
		parameters.setParameter(INSTANCE_SERVER_NAME, m_server.getName());
		parameters.setParameter(INSTANCE_SERVER_ID, m_server.getId());
		parameters.setParameter(ENVIRONMENT_LINKS, m_environmentLinks.getDisplayEnvironmentLinks());
		parameters.setParameter(APPTIERS_IDS, m_environmentLinks.getApptiersIds());
		parameters.setParameter(ENVIRONMENTS_IDS, m_environmentLinks.getEnvironmentsIds());
		parameters.setParameter(TECHNOLOGY_CODE, m_technology);
		parameters.setParameter("INSTANCE_TECHNOLOGY_NAME", getTechnologyName());
		parameters.setParameter(TECHNOLOGY_NAME, getTechnologyName());
		parameters.setParameter(TECHNOLOGY_TYPE, getTechnologyType());
		parameters.setParameter(ACTION_ITEMS, m_actionItems);
		parameters.setParameter(EDIT_ALLOWED, isEditAllowed());
		parameters.setParameter(SET_TIERS_ALLOWED, isSetTiersAllowed());
		parameters.setParameter(DISCONNECT_ALLOWED, isDisconnectAllowed());
		

		parameters.setParameter(PROXY_ID, m_proxyId);
		parameters.setParameter(PROXY_NAME, m_proxyName);
		parameters.setParameter("INSTANCE_PROXY_NAME", m_proxyName);
		parameters.setParameter(INSTANCE_CRITICALITY, m_criticality);
		Criticality criticality = Criticality.produce(m_criticality);
		parameters.setParameter("INSTANCE_CRITICALITY_ICON", criticality.getResourceText(m_uiLanguage));
		parameters.setParameter(INSTANCE_FREE_TEXT1, XmlUtility.xmlEncoder(m_free_text1));
		parameters.setParameter(INSTANCE_FREE_TEXT2, XmlUtility.xmlEncoder(m_free_text2));
		parameters.setParameter(INSTANCE_FREE_TEXT3, XmlUtility.xmlEncoder(m_free_text3));
		parameters.setParameter(INSTANCE_FREE_TEXT4, XmlUtility.xmlEncoder(m_free_text4));
		parameters.setParameter(INSTANCE_MONITORED, m_isMonitored);
		parameters.setParameter(ACTIVE_ICON, m_isMonitored ? ACTIVE : NOT_ACTIVE);
		

		// The additional set is merged after the core keys and before the vendor, tier,
		// environment and proxy GUI keys, so those later keys are set after any merged entries
		// with the same names.
		if (m_additionalParameters != null)
			{
			parameters.setParameters(m_additionalParameters);
			}
		parameters.setParameter(INSTANCE_VENDOR,m_vendor);


		
		// These getters throw InfraException when the instance has no link, so getParameters and
		// everything built on it need at least one.
		parameters.setParameter("INSTANCE_APPTIER_ID",getAppTierId().intValue());
		parameters.setParameter("INSTANCE_APPTIER_NAME",getAppTierName());
		parameters.setParameter("INSTANCE_ENV_ID",getEnvironmentId().intValue());
		parameters.setParameter("INSTANCE_ENV_NAME",getEnvironmentName());
		parameters.setParameter("INSTANCE_LAUNCH_MENU","");
		
		parameters.setParameter(PROXY_GUI_URL,m_proxyGuiUrl);
		// The no-argument overloads apply the same URL splitting as the private URL-taking ones,
		// here to m_proxyGuiUrl.
		parameters.setParameter("INSTANCE_PROXY_GUI_PROTOCOL",getProxyGuiProtocol());
		parameters.setParameter("INSTANCE_PROXY_GUI_HOST",getProxyGuiHost());
		parameters.setParameter("INSTANCE_PROXY_GUI_PORT",getProxyGuiPort());
		
		return parameters;
		}

	/**
	 * Disconnect is reported only with two or more links, so an instance with a single link gets
	 * false.
	 */
	private boolean isDisconnectAllowed() throws PssInternalException
		{
		if (this.m_environmentLinks.size() > 1)
			{
			return true;
			}
		return false;
		}

	/**
	 * Editing needs all three conditions: monitored, a technology with setup install, and not
	 * remote according to ThinInstance; the remote check runs only once the first two pass.
	 */
	private boolean isEditAllowed() throws PssInternalException
		{
		if (!m_isMonitored)
			{
			return false;
			}
		if (!m_technology.isSetupInstall())
			{
			return false;
			}
		if (ThinInstance.isRemote(this))
			{
			return false;
			}

		return true;
		}

	private boolean isSetTiersAllowed()
		{
		return m_technology.isSetTiersAllowed();
		}


	private String getProxyGuiHost()
		{
		if (m_proxyGuiUrl != null)
			{
			String[] splitUrl = m_proxyGuiUrl.split("//");
			if (splitUrl.length != 2)
				{
				return "";
				}
			String[] splitAdress = splitUrl[1].split(":");
			if (splitAdress.length == 0)
				{
				return "";
				}
			return splitAdress[0];
			}
		else
			{
			return "";
			}
		}
	private String getProxyGuiPort()
		{
		if (m_proxyGuiUrl == null)
			{
			return "";
			}
		String[] splitUrl = m_proxyGuiUrl.split("//");
		if (splitUrl.length != 2)
			{
			return "";
			}
		String[] splitAdress = splitUrl[1].split(":");
		if (splitAdress.length != 2)
			{
			return "";
			}
		return splitAdress[1];
		}
	private String getProxyGuiProtocol()
		{
		if (m_proxyGuiUrl == null)
			{
			return "";
			}
		String[] splitUrl = m_proxyGuiUrl.split("//");
		if (splitUrl.length == 0)
			{
			return "";
			}
		String[] splitAdress = splitUrl[0].split(":");
		if (splitAdress.length == 0)
			{
			return "";
			}
		return splitAdress[0];
		}


	/**
	 * Delegates to the static check using this instance's name and technology.
	 */
	public boolean isTemplateInstance() throws PssInternalException
		{
		return isTemplateInstance(m_name,m_technology);
		}
	/**
	 * When the show-cluster-template setting is true, no instance counts as a template. Otherwise
	 * the name must end with _TEMPLATE and the technology must be cluster auto-install:
	 * "DB_TEMPLATE" on such a technology with the setting false is a template.
	 */
	public static boolean isTemplateInstance(String instanceName,TechnologyCode technology) throws PssInternalException
		{
		if (SetupRegistrySettings.getInstance().getSettingBoolean("show-cluster-template"))
			{
			return false;
			}
		if (!instanceName.endsWith("_TEMPLATE"))
			{
			return false;
			}
		if (!technology.isClusterAutoInstall())
			{
			return false;
			}
		return true;
		}
	/**
	 * True for any level other than the empty one, whether mandatory or not.
	 */
	public boolean hasActionItems() throws PssInternalException
		{
		if (m_actionItems.equals(ACTION_ITEMS_EMPTY))
			{
			return false;
			}
		return true;
		}
	public String getVendor()
		{
		return m_vendor;
		}
	}
