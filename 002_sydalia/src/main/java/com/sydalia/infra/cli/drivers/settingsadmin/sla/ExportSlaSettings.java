/*
 * Exports SLA definitions and their rules as XML through the inherited export flow. Rows come
 * either from the "get-sla-settings" predefined query, run on the I3DbQuery pool, or from
 * setExportRowAttributesFromDbObject, which builds a row from a stored rule and its definition.
 * initDefinition turns a row into an element carrying the SLA attributes, and initSon turns the
 * row's RULE_NAME into a child element. Both row sources use the same column names, so both paths
 * yield the same XML shape.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.drivers.settingsadmin.ExportSettings;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class ExportSlaSettings extends ExportSettings
{
	/**
	 * Column names written by setExportRowAttributesFromDbObject and read back by initDefinition;
	 * renaming one side breaks the other.
	 */
	private final static String SLA_TYPE			= "SLA_TYPE";
	private final static String ACTIVITY_TYPE 		= "ACTIVITY_TYPE";
	private final static String RED					= "RED";
	private final static String YELLOW				= "YELLOW";
	private final static String NOT_RESPONDING		= "NOT_RESPONDING";
	
	
	public ExportSlaSettings()
	{
		super ("slas", "sla", "identifier");
	}

	protected String getDefinitionsPredefinedQueryFileName()
	{
		return "in_cli2_predefined_queries.xml";
	}

	protected String getDefinitionsPredefinedQueryName()
	{
		return "get-sla-settings";
	}

	//Overriding pool
	protected String getDefinitionsDatabasePool() throws PssInternalException
	{
		return I3DbQuery.getPoolName();
	}
	
	/**
	 * The child element gets only a name attribute, copied from the row's RULE_NAME column.
	 */
	protected Element initSon(String dialogEntitySonName, Element row) 
	{
		Element son = new Element(dialogEntitySonName);
		son.setAttribute("name", row.getChildText("RULE_NAME"));
		
		return son;
	}
	
	protected Element initDefinition(String dialogEntityName, Element row)
	{
		Element	definition = new Element(dialogEntityName);

		//Setting XML attribute fields according to DB columns
		definition.setAttribute("name", row.getChildText("NAME"));
		definition.setAttribute("entity", row.getChildText("ENTITY"));
		definition.setAttribute("technology", row.getChildText("TECHNOLOGY"));
		definition.setAttribute("sla-type", row.getChildText(SLA_TYPE));
		definition.setAttribute("activity-type", row.getChildText(ACTIVITY_TYPE));
		definition.setAttribute("red", row.getChildText(RED));
		definition.setAttribute("yellow", row.getChildText(YELLOW));
		definition.setAttribute("not-responding", row.getChildText(NOT_RESPONDING));
			
		exportProxy(definition, row);
		
		return definition;
	}

	protected void setExportRowAttributesFromDbObject(Element exportRow, DbDefinitionRule rule) throws PssInternalException {
		
		DbSlaRule slaRule = (DbSlaRule)rule;
		// The owning definition is loaded for each rule, so a definition with several rules
		// repeats its columns in each rule's row.
		DbSlaDefinition slaDef = DbSlaDefinition.loadById(slaRule.getDefinitionId(),true);
		
		exportRow.addContent(new Element("ID").setText(String.valueOf(slaDef.getId())));
		exportRow.addContent(new Element("NAME").setText(slaDef.getName()));
		exportRow.addContent(new Element("RULE_NAME").setText(slaRule.getRule()));
		exportRow.addContent(new Element("ENTITY").setText(slaDef.getEntityId()));
		exportRow.addContent(new Element("TECHNOLOGY").setText(slaDef.getTechnologyCode()));
		exportRow.addContent(new Element(SLA_TYPE).setText(slaDef.getType()));
		// The ACTIVITY_TYPE column carries the definition's RFC indicator, which import reads back
		// as activity-type.
		exportRow.addContent(new Element(ACTIVITY_TYPE).setText(slaDef.getRfcInd()));
		// Thresholds are written as decimal text, e.g. red 30 becomes "30", so that import can
		// parse them back with Integer.parseInt.
		exportRow.addContent(new Element(RED).setText(Integer.toString(slaDef.getRed())));
		exportRow.addContent(new Element(YELLOW).setText(Integer.toString(slaDef.getYellow())));
		
		//Done the long way since the NOT_RESPONDING value may be null
		Element notResponding = new Element(NOT_RESPONDING);
		// The element is added before its text is set, so a null not-responding value still leaves
		// an empty child; getChildText then returns "" and initDefinition writes an empty
		// not-responding attribute.
		exportRow.addContent(notResponding);
		
		if (slaDef.getNotResponding() != null)
		{
			notResponding.setText(slaDef.getNotResponding().toString());
		}
		
		// Proxy data from the definition is appended to the same row.
		exportProxy(exportRow, slaDef);
	}
}
