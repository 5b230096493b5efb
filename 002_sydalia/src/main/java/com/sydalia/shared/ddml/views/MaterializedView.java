/*
 * Generates DDL for a materialized view. validate runs the base validation and then stores the
 * build and refresh attributes, which getValidAttributesNames adds to the allowed list.
 * getDBMSSpecificDDL joins the view name, the BUILD clause, the REFRESH clause and the query with
 * the delimiter. It uses BUILD IMMEDIATE or REFRESH ON COMMIT when the matching attribute is
 * missing or empty.
 */
package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DatabaseEntity;

import java.util.List;

import org.jdom.Element;

/**
 * A materialized view with build and refresh clauses.
 *
 */
public class MaterializedView extends View {

	/**
	 * Raw build and refresh attribute text; each stays null until a non-null attribute is read.
	 */
	protected String m_buildClause;
	protected String m_refreshClause;

	//**************************************************************************
	// Static Strings
	//**************************************************************************
	protected static final String m_buildS				= "build";
	protected static final String m_refrashS			= "refresh";

	public MaterializedView(Element inputView) {
		
		super(inputView);
	}
	
	protected List<String> getValidAttributesNames()
	{
		List<String> addValidAttribute = super.getValidAttributesNames();

		addValidAttribute.add(m_buildS);
		addValidAttribute.add(m_refrashS);

		return addValidAttribute;
	}
	
	protected void validate(Element view) {
		
		super.validate(view);
		setBuildClause(view.getAttributeValue(m_buildS));
		setRefrashClause(view.getAttributeValue(m_refrashS));
	}
	
	/*
	 * Materialized views take no column list
	 */
	protected void setViewColumns(String inputViewColumns) {
	}
	
	private void setBuildClause(String inputBuildClause){
		
		// A null attribute leaves any earlier value in place instead of clearing it.
		if(inputBuildClause == null){
			return;
		}
		m_buildClause = inputBuildClause;
	}

	private void setRefrashClause(String inputRefrashClause){
		if(inputRefrashClause == null){
			return;
		}
		m_refreshClause = inputRefrashClause;
	}

	public String getDBMSSpecificDDL(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType) {

		if (!isUpgradeRequired(dbms , installationType, version))
			return "";

		StringBuffer sqlText = new StringBuffer();
		
		sqlText.append("CREATE ");
		sqlText.append("MATERIALIZED VIEW " + getName());
		
		// The delimiter comes before each clause, so the statement reads as the name, then BUILD,
		// then REFRESH, then AS and the query.
		sqlText.append(delimiter);
		sqlText.append(getBuildClause());
		
		sqlText.append(delimiter);
		sqlText.append(getRefreshClause());

		sqlText.append(delimiter);
		sqlText.append(" AS ");
		sqlText.append(getAsQuery());
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		
		return sqlText.toString();
	}

	private String getRefreshClause() {
		
		// Null and empty both select the default; "FAST" gives " REFRESH FAST".
		if (m_refreshClause == null || m_refreshClause.equals("")){
			return " REFRESH ON COMMIT";
		}
		return " REFRESH " + m_refreshClause;

	}

	private String getBuildClause() {
		// This follows the same rule as the refresh clause, so "DEFERRED" gives " BUILD DEFERRED".
		if (m_buildClause == null || m_buildClause.equals("")){
			return " BUILD IMMEDIATE";
		}
		return " BUILD " + m_buildClause;
	}

	@Override
	public String getDBMSSpecificDropDDL(String dbms, String version,
			String delimiter, String indentation, boolean inScript, String installationType) {

		// Returns nothing to drop when no upgrade is needed for this dbms, installation type and
		// version.
		if (!isUpgradeRequired(dbms , installationType, version))
			return "";
		
		StringBuffer sqlText = new StringBuffer();
		sqlText.append("DROP MATERIALIZED VIEW " + name);
		
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		return sqlText.toString();
	}
	
}
