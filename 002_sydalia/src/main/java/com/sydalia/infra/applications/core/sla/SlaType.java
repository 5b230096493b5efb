/*
 * Describes one SLA type read from an XML definition: its technology, entity id, the agent
 * installation types it needs, and a display name. That display name is its identity for equality,
 * hashing and sorting. The constructor parses the definition and derives the display name and an
 * RFC indicator: SAP definitions get T for the response code and C otherwise, and createRfcSap
 * clones a T type into an R variant. includes decides whether an environment can use the type,
 * getParameters and toXml render it as a parameter row, and getDefinitions and printSelfAndTable
 * hand the stored fields to SlaDefinitions for output.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.ui.GuiOnlyAdminResources;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class SlaType implements InterfaceObjectWithParameters, Comparable, Cloneable
	{
	/**
	 * Parameter keys written by getParameters; SlaTypeAvailability writes the same two keys with
	 * its own values.
	 */
	public static final String	NAME=						"SLA_NAME";
	public static final String	AVAILABILITY=				"AVAILABILITY";
	
	/**
	 * RFC indicator values: T is set on SAP response types, C on other SAP types, and R only by
	 * createRfcSap; non-SAP types keep null.
	 */
	public static final String	RFC_IND_TRANSACTIONS=		"T";
	public static final String	RFC_IND_RFC=				"R";
	public static final String	RFC_IND_CHAIN=			"C";
	
	private UiLanguage	m_language;
	private String	m_name;
	private TechnologyCode	m_technology;
	/**
	 * Agent installation types taken from CONNECTED_AGENT elements; includes needs at least one of
	 * them to be present in the environment.
	 */
	private Collection<ComponentInstallationType>	m_technologyFilter;
	private String	m_slaTypeCode;
	private String	m_entityId;
	/**
	 * Set once in the constructor or in createRfcSap and used by equals, hashCode and compareTo,
	 * so two types with the same display name count as equal.
	 */
	private String	m_displayName;
	private String	m_rfcInd;

	protected SlaType()
		{
		}

	/**
	 * Parses the file at the given path and passes its root element to the Element constructor.
	 */
	public SlaType(String slaTypeDefPath, GuiOnlyAdminResources resources, String slaTypeCode) throws PssInternalException
		{
		this(new XmlBuilder(slaTypeDefPath).getRoot(),resources,slaTypeCode);
		}

	/**
	 * Reads the definition in a fixed order, and each mandatory lookup throws when its attribute
	 * or child is missing. The root's type attribute names the technology, ENTITY's type attribute
	 * becomes the entity id, and the ACTIVITY_TITLE text is a resource key whose localized text
	 * becomes m_name.
	 */
	public SlaType(Element slaTypeDef, GuiOnlyAdminResources resources, String slaTypeCode) throws PssInternalException
		{
		m_language=resources.getLanguage();
		m_slaTypeCode=slaTypeCode;
		
		RegisteredProducts	products=RegisteredProducts.getInstance();
		
		String	technology=XmlUtility.getAttributeMandatory(slaTypeDef,"type");
		m_technology=products.produceTechnology(technology);
		
		Element	entity=XmlUtility.getChildMandatory(slaTypeDef,"ENTITY");
		m_entityId=XmlUtility.getAttributeMandatory(entity,"type");
		Element	guiFields=XmlUtility.getChildMandatory(entity,"GUI_FIELDS");
		String	nameResource=XmlUtility.getChildTextMandatory(guiFields,"ACTIVITY_TITLE");
		m_name=resources.getResource(nameResource);
		
		Element	serverSideData=XmlUtility.getChildMandatory(slaTypeDef,"SERVER_SIDE_DATA");
		// Each CONNECTED_AGENT is resolved through its product and installation attributes; with
		// zero agents the filter stays empty, and includes then always returns false.
		m_technologyFilter=new LinkedList();
		List	agents=XmlUtility.getChildren(serverSideData,"CONNECTED_AGENT");
		for (Iterator it=agents.iterator(); it.hasNext(); )
			{
			Element	agent=(Element)it.next();
			String	agentProduct=XmlUtility.getAttributeMandatory(agent,"product");
			String	agentInstallation=XmlUtility.getAttributeMandatory(agent,"installation");
			ComponentInstallationType	installationType=products.getTypes().getType(agentProduct,agentInstallation,true);
			m_technologyFilter.add(installationType);
			}
			
		// SAP display names come from a message constant instead of m_name, so m_name only shapes
		// non-SAP names.
		if (RegisteredProductSap.TECHNOLOGY_SAP.equals(m_technology))
			{
			UiMessageConstants con=new UiMessageConstants(m_language);

			if (m_slaTypeCode.equals(SlaTypes.SLA_TYPE_CODE_RESPONSE))
				{
				m_displayName=new StringBuffer().append(m_technology.getResourceText(m_language))
					.append(" ")
					.append(con.getConstant("11658"))
					.toString();
				m_rfcInd=RFC_IND_TRANSACTIONS;
				}
			else
				{
				m_displayName=new StringBuffer().append(m_technology.getResourceText(m_language))
					.append(" ")
					.append(con.getConstant("11660"))
					.toString();
				m_rfcInd=RFC_IND_CHAIN;
				}
			}
		else
			{
			m_rfcInd=null;
			// Example: a technology whose resource text is X and an activity title resolving to Y
			// give the display name "X Y".
			m_displayName=
				new StringBuffer().append(m_technology.getResourceText(m_language))
					.append(" ")
					.append(m_name)
					.toString();
			}
		}

	public String getRfcInd()
		{
		return m_rfcInd;
		}

	public TechnologyCode getTechnologyCode()
		{
		return m_technology;
		}

	public Collection<ComponentInstallationType> getTechnologyFilter()
		{
		return m_technologyFilter;
		}

	public String getDisplayName() throws PssInternalException
		{
		return m_displayName;
		}
	
	public String toString()
		{
		return m_displayName;
		}
	
	/**
	 * Returns true only when this type's technology is among the given technologies and at least
	 * one of its agent installation types is among the given installation types; the loop stops at
	 * the first match.
	 */
	public boolean includes(TechnologiesCodes technologies, ComponentInstallationTypes componentInstallationTypes)
		{
		if (!technologies.contains(m_technology))
			{
			return false;
			}

		for (ComponentInstallationType installationType : m_technologyFilter)
			{
			if (componentInstallationTypes.contains(installationType))
				{
				return true;
				}
			}
		
		return false;
		}
	
	public Parameters getParameters(Object messages) throws PssInternalException
		{
		Parameters	params=new Parameters();
		params.setParameter(NAME,m_displayName);
		params.setParameter(AVAILABILITY,false);
		boolean	showNonResponding=false;
		// Only the web technology sets SHOW_NON_RESPONDING to true; every other technology writes
		// false.
		if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(m_technology))
			{
			showNonResponding=true;
			}
		params.setParameter("SHOW_NON_RESPONDING",showNonResponding);
		return params;
		}
	
	public boolean equals(Object other)
		{
		return equals((SlaType)other);
		}
		
	public boolean equals(SlaType other)
		{
		return m_displayName.equals(other.m_displayName);
		}

	public int hashCode()
		{
		return m_displayName.hashCode();
		}

	/**
	 * Builds a new SlaDefinitions on each call from the stored fields, so an R clone and its T
	 * original pass different RFC indicators.
	 */
	public SlaDefinitions getDefinitions() throws PssInternalException
		{
		return new SlaDefinitions(m_technology,m_entityId,m_slaTypeCode,m_language,m_rfcInd);
		}
	
	public Element toXml() throws PssInternalException
		{
		Parameters	params=getParameters(null);
		return ParametersXml.toXml(params,"sla-type",XmlSyntax.ROWSET);
		}

	public int compareTo(SlaType other)
		{
		return m_displayName.compareTo(other.m_displayName);
		}

	public UiLanguage getLanguage()
		{
		return m_language;
		}
	
	public String getEntityId()
		{
		return m_entityId;
		}
	
	public String getTypeCode()
		{
		return m_slaTypeCode;
		}

	/**
	 * Prints the definitions first, then this type's own parameter XML, to the same stream.
	 */
	public void printSelfAndTable(Element request, PrintStream ps) throws PssInternalException
		{
		SlaDefinitions		definitions=getDefinitions();
		definitions.print(request,ps);
		
		Element	object=toXml();
		XmlPrinter	printer=new XmlPrinter(object);
		printer.print(ps);
		}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares the technology filter collection with
	 * this type. Only the RFC indicator and the display name are replaced, the name built from the
	 * technology text and a further message constant.
	 */
	public SlaType createRfcSap() throws PssInternalException
		{
		SlaType	slaType;

		try
			{
			slaType=(SlaType) this.clone();
			}
		
		catch (Exception e)
			{
			throw new InfraException(e,"clone failed");
			}

		slaType.m_rfcInd=RFC_IND_RFC;

		UiMessageConstants constants=new UiMessageConstants(m_language);
		slaType.m_displayName=new StringBuffer().append(m_technology.getResourceText(m_language))
			.append(" ")
			.append(constants.getConstant("11659"))
			.toString();
		
		return slaType;
		}

	/**
	 * Checks the view permission on this type's technology code; SlaTypes.filterByUser drops types
	 * for which this returns false.
	 */
	public boolean hasViewPermissions(UserPermissionsManager permissionsManager)
	throws PssInternalException
		{
		return permissionsManager.hasPermission(
			UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY,
			m_technology.getCode(),
			new Permission [] {UserPermissionsManager.ADMINISTRATE_VIEW}
			);
		}

	/**
	 * Raw Comparable entry used by Collections.sort; it delegates to the typed compareTo, ordering
	 * by display name.
	 */
	public int compareTo(Object other)
		{
		return compareTo((SlaType)other);
		}
	}
