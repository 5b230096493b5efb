package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.TokFileList;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A table is knolage of an n2m table.
 * <p>
 * The tables knolage is initialized using an xml file.
 * An xml file contains a few of nodes "table" each corresponds to a table in our DB.
 * Each table node contains "join" nodes that contains data for possible joins from this table.
 * <p>
 * Currently there are three types of tables.
 * Lookup table, summary table and a history table. (Known by their "type" attribute)
 * Each type will have some special properties and logic.
 *
 */
public class Table {

	public static final String LookupType="lookup";
	public static final String SummaryType="statistics";
	public static final String HistoryType = "history";
	public static final int Lookup=1;
	public static final int Summary=2;
	public static final int History = 3;

	/**
	 * The table containing the environment information
	 */
	public static final String envTable = "PS_INEN_ENVIRONMENT";
	/**
	 * The environment identifier field in the environment table
	 */
	public static final String envIdField = "INEN_ID";

	/**
	 * The hour groups table.
	 */
	public static final String hgTable = "PW_PWHG_HOUR_GROUPS";

	/**
	 * The instance table.
	 */
	public static final String instTable = "PS_INCE_INSTANCE";

	/**
	 * The server table
	 */
	public static final String srvTable = "PS_INSM_SERVER_MACHINE";

	/**
	 * The app tier table
	 */
	public static final String apptierTable = "PS_INAP_APP_TIER";
	/**
	 * If a join to a table has this as refTable then we can go to the environment using the tables that are pointed by @ref envJoinNormDepend field
	 */
	public static final String envJoinNormDepend = "instance";

	/**
	 * In a time field this will possibly appear so it will be replaced at runtime to the specific shortName.
	 */
	public static final String shortNameVar = "$shortName";

	private static final String dbDir = "products/foresight/etc/reports/udr/dbDef";
	private static final String dbFile = "db.xml";
	private static final String userDefinedFile = "user-defined.xml";

	private static HashMap<String, Table> allTables = new HashMap<String, Table>();

	private String m_techCode = null;

	private String name; // Full name i.e, PS_INCE_INSTANCE
	private String shortName; // i.e, INCE
	protected int type;

	public static void initDBMapping() throws PssInternalException {
		try {
			TokFileList filesList = new TokFileList(dbDir, "", "-db.xml", true);
			File[] files = filesList.fileList();
			// The base db.xml is always first and user-defined.xml always last, with every
			// "-db.xml" file found in dbDir between them, so later files append their nodes after
			// earlier ones.
			File [] fullFiles = new File[files.length+2];
			fullFiles[0] = new File(dbDir + "/" + dbFile);
			for (int i = 0; i < files.length; ++i)
				fullFiles[i + 1] = files[i];
			fullFiles[files.length + 1] = new File(dbDir + "/" + userDefinedFile);

	    	Document doc = null;
			Element root;

			// Every later document except user-defined.xml is merged into this root, so a table
			// defined twice keeps the entry put into the map last.
			doc = new SAXBuilder().build(fullFiles[0]);
			root = doc.getRootElement();
			for (int i = 1; i < fullFiles.length - 1; ++i) {
				Document docToAdd = new SAXBuilder().build(fullFiles[i]);
				for (Iterator<?> childIterator = docToAdd.getRootElement().getChildren().iterator(); childIterator.hasNext();) {
					// The child is cloned and detached so it can be added to the base root; an
					// element still attached to another document cannot be added.
					Element newChild = (org.jdom.Element) ((org.jdom.Element)childIterator.next()).clone();
					newChild.detach();
					root.addContent(newChild);
				}
			}

	    	List<?> tables = root.getChildren("table");
	    	// Tables from every file except user-defined.xml are registered with userDefined
	    	// false here; those from user-defined.xml are registered last with userDefined true.
	    	initTables(tables, false);
	    	initTables(new SAXBuilder().build(fullFiles[fullFiles.length - 1]).getRootElement().getChildren("table"), true);
    	}
    	catch(Exception exp) {
    		// Any parse or I/O failure, including a missing db.xml or user-defined.xml, aborts the
    		// whole mapping.
    		throw new InfraException(exp, "Unable to init DB mapping");
    	}
	}

	/**
	 * initialize the static table map.
	 */
	private static void initTables(List<?> tables, boolean userDefined) throws JDOMException {
    	for (Iterator<?> it=tables.iterator(); it.hasNext(); ) {
    		Element table = (Element)it.next();
    		// A table node without a "type" attribute throws a NullPointerException here; an
    		// unknown type is skipped silently.
    		String type = table.getAttributeValue("type");
    		String tech = table.getAttributeValue("tech");

    		Table t = null; 
    		if (type.equals(LookupType))
    			t = new LookupTable(userDefined);
    		else if (type.equals(SummaryType))
    			t = new SummaryTable(userDefined);
    		else if (type.equals(HistoryType))
    			t = new HistoryTable(userDefined);
    		
    		if (t != null) {
    			t.init(table);
    			String tableName = t.name;
    			// With a "tech" attribute the key is name plus tech, e.g. "PS_INCE_INSTANCE" with
    			// "JE" becomes "PS_INCE_INSTANCEJE", which getTable(name, tech) looks up first.
    			if (tech != null)
    				tableName += tech;
	    		allTables.put(tableName, t);
    		}
    	}
    }
	
	public static Table getTable(String tableName) {
		return allTables.get(tableName);
	}
	
	public static Table getTable(String tableName, String techCode) {
		if (techCode == null)
			return getTable(tableName);
		
		// Falls back to the plain name when no tech-specific table is registered.
		Table table = getTable(tableName + techCode);
		if (table == null)
			return getTable(tableName);
		else
			return table;
	}

	//~ instance members
	//-------------------------------------------------------------
	protected HashMap<String, Join> joins= new HashMap<String, Join>();
	protected String timeField;
	protected boolean m_userDefined;

	public Table(boolean _userDefined) {
		m_userDefined = _userDefined;
	}

	protected void initTimeField(Element xmlNode) {
		timeField = xmlNode.getAttributeValue("time_field");
			// A missing attribute defaults to shortName + "_TIMESTAMP" for non user-defined
			// tables; an empty attribute means the table has no time field.
			if (timeField == null) {
				if (m_userDefined == false)
					timeField = getShortName() + "_TIMESTAMP";
			}
			else if (timeField.length() == 0)
				timeField = null;
			else {
				// Only the first "$shortName" is replaced, e.g. "$shortName_TS" on INCE gives
				// "INCE_TS".
				int pos = timeField.indexOf(shortNameVar);
				if (pos != -1)
					timeField = timeField.substring(0, pos) + getShortName() + timeField.substring(pos + shortNameVar.length());
			}
	}

	protected void initDefaultJoins(Element xmlNode) {
		if (m_userDefined)
			return;

		// When the instance join is turned off, inceJoin stays empty and the other conditions
		// start with their own leading space.
		String inceJoin = "", inceJoinAnd = "";
		if (xmlNode.getAttributeValue("noPS_INCE_INSTANCE") == null) {
			inceJoin = getShortName() + "_PWII_INSTANCE_ID = PS_INCE_INSTANCE.INCE_ID";
			inceJoinAnd = " AND";
		}
		
		// Joins already read from the XML win over these defaults, and a "no<table>" attribute
		// suppresses a default.
		if (!joins.containsKey(envTable) && xmlNode.getAttributeValue("no" + envTable) == null) {
			String specificTechCond = "";
			// Throws a NullPointerException if init has not set m_techCode first.
			if (m_techCode.equalsIgnoreCase("JE") || m_techCode.equalsIgnoreCase("DN"))
					specificTechCond = " AND INCE_INTE_CODE = '" + m_techCode + "'";
			Join envJoin = new Join(envTable, inceJoin + inceJoinAnd + " INII_DELETED = 'F' AND INII_INAP_ID = INAP_ID AND INII_INCE_ID = PS_INCE_INSTANCE.INCE_ID AND INAP_INEN_ID=INEN_ID" + specificTechCond, "PS_INCE_INSTANCE,PS_INAP_APP_TIER,PS_INII_INSTANCE_APPTIER", null, null);
			joins.put(envTable, envJoin);
		} 
		
		if (!joins.containsKey(instTable) && xmlNode.getAttributeValue("no" + instTable) == null) {
			// The label uses the first two letters of the short name in lower case, e.g. "INCE"
			// gives "in instance".
			Join instJoin = new Join(instTable, inceJoin, null, getShortName() + "_PWII_INSTANCE_ID", EnhancedString.lower(getShortName().substring(0, 2)) + " instance");
			joins.put(instTable, instJoin);
		}
		
		if (!joins.containsKey(apptierTable) && xmlNode.getAttributeValue("no" + apptierTable) == null) {
			Join apptierJoin = new Join(apptierTable, inceJoin + inceJoinAnd + " INII_DELETED = 'F' AND INII_INAP_ID = INAP_ID AND INII_INCE_ID = PS_INCE_INSTANCE.INCE_ID", "PS_INCE_INSTANCE,PS_INII_INSTANCE_APPTIER",null, null);
			joins.put(apptierTable, apptierJoin);
		}
		
		if (!joins.containsKey(srvTable) && xmlNode.getAttributeValue("no" + srvTable) == null) {
			Join srvJoin = new Join(srvTable, inceJoin + inceJoinAnd + " PS_INCE_INSTANCE.INCE_INSM_ID = INSM_ID", "PS_INCE_INSTANCE", null, null);
			joins.put(srvTable, srvJoin);
		}
		
		if (!joins.containsKey(hgTable) && xmlNode.getAttributeValue("no" + hgTable) == null) {
			Join hgJoin = new Join(hgTable, getShortName() + "_PWHG_ID=PWHG_ID", null, getShortName() + "_PWHG_ID", null);
			joins.put(hgTable, hgJoin);
		}
		
	}
	protected void init(Element xmlNode) {
		name = xmlNode.getAttributeValue("name");
		// Short names are only taken from names shaped XX_YYYY_..., e.g. PS_INCE_INSTANCE gives
		// INCE; otherwise shortName stays null and the substring below throws when no "tech" is
		// given.
		if (name.indexOf('_')==2 && name.indexOf('_',3)==7)
			shortName = name.substring(3, 7);
		
		m_techCode = xmlNode.getAttributeValue("tech");
		if (m_techCode == null)
			m_techCode = shortName.substring(0, 2);

		List<?> children = xmlNode.getChildren("join");
		for (Iterator<?> it=children.iterator(); it.hasNext(); ) {
			Element join = (Element)it.next();
			Join j = new Join(join);
			// Joins are keyed by target table, so a later join to the same table replaces an
			// earlier one.
			joins.put(j.getToTableName(), j);
		}
	}

  	public String getName() { return name; }
  	public String getShortName() { return shortName; }
  	public boolean isLookup() { return (type==Lookup); }
    public boolean isSummary() { return (type==Summary); }
    public boolean isHistory() { return (type==History); }
    public Join getJoin(String tableName) { return joins.get(tableName); }
    public String getTimeField() { return timeField; }
}
