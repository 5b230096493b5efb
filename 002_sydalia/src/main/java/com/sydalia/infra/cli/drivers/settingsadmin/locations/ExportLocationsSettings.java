/*
 * Builds the XML export of location settings, where a locations root holds one location element
 * per definition with a name attribute and proxy data, and each location holds ip children with
 * from and to attributes. The methods are hooks overridden from ExportSettings. Rows come either
 * from the predefined query named here or from rule objects. setExportRowAttributesFromDbObject
 * turns rule objects into the same ID, NAME, FROM_IP and TO_IP columns that initDefinition and
 * initSon read.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.drivers.settingsadmin.ExportSettings;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class ExportLocationsSettings extends ExportSettings
{

	public static final String ELEMENT_ROOT  = "locations";
	public static final String ELEMENT_ENTRY = "location";
	/**
	 * LocationIpRange reads ELEMENT_FROM and ELEMENT_TO back on import, so renaming them breaks
	 * reading exported files back in.
	 */
	public static final String ELEMENT_DATA  = "ip";
	public static final String ELEMENT_FROM  = "from";
	public static final String ELEMENT_TO    = "to";
	public static final String ELEMENT_NAME  = "name";
	
	/**
	 * Column names written by setExportRowAttributesFromDbObject and read by initSon; both sides
	 * must use the same names.
	 */
	private static final String FROM_IP = "FROM_IP";
	private static final String TO_IP = "TO_IP";
	
	public ExportLocationsSettings()
	{
		super(ELEMENT_ROOT, ELEMENT_ENTRY, ELEMENT_DATA);
	}
	
	protected String getDefinitionsPredefinedQueryFileName()
	{
		return "in_cli2_predefined_queries.xml";
	}

	protected String getDefinitionsPredefinedQueryName()
	{
		return "get-locations-settings";
	}

	protected String getDefinitionsDatabasePool() throws PssInternalException
	{
		return I3DbQuery.getPoolName();
	}

	protected Element initSon(String dialogEntitySonName, Element dataRow)
	{
		// One ip element per data row; the from and to values are copied from that row's FROM_IP
		// and TO_IP children.
		Element ipsElement = new Element(dialogEntitySonName);
		ipsElement.setAttribute(ELEMENT_FROM, dataRow.getChildText(FROM_IP));
		ipsElement.setAttribute(ELEMENT_TO, dataRow.getChildText(TO_IP));
		return ipsElement;
	}

	protected Element initDefinition(String dialogEntityName, Element definitionRow)
	{
		Element locationElement = new Element(dialogEntityName);
		locationElement.setAttribute(ELEMENT_NAME, definitionRow.getChildText("NAME"));
		exportProxy(locationElement, definitionRow);
		return locationElement;
	}

	@Override
	protected void setExportRowAttributesFromDbObject(Element dataElement, DbDefinitionRule dbObject)
			throws PssInternalException
	{
		// dbObject must be a DbLocationRule; its definition is loaded once per rule to fill the ID
		// and NAME columns and the proxy data.
		DbLocationRule locationRule = (DbLocationRule) dbObject;
		DbLocationDefinition dbLocationDefinition = DbLocationDefinition.loadById(locationRule.getDefinitionId(), true);
		dataElement.addContent(new Element("ID").setText(String.valueOf(dbLocationDefinition.getId())));
		dataElement.addContent(new Element("NAME").setText(dbLocationDefinition.getName()));
		dataElement.addContent(new Element(FROM_IP).setText(locationRule.getStartIpStr()));	
		dataElement.addContent(new Element(TO_IP).setText(locationRule.getEndIpStr()));
		exportProxy(dataElement, dbLocationDefinition);	
	}
}
