/*
 * Builds a schema-bound view and a unique clustered index on that view. validate runs the base
 * validation and then reads the unique-cluster-index-columns attribute into indexColumns, which
 * getValidAttributesNames creates and adds to the allowed attributes. getDBMSSpecificDDL emits a
 * CREATE VIEW statement and then a CREATE UNIQUE CLUSTERED INDEX statement, each closed by
 * DatabaseEntity.addStatementEnd. The drop DDL removes only the view.
 */
package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * A schema-bound view with a unique clustered index.
 *
 */
public class IndexedView extends View{

	/**
	 * Names of the index columns, in the order they appear in the file; null until
	 * getValidAttributesNames runs.
	 */
	protected ArrayList<String> indexColumns;
	
	public static final String uniqueClusterIndexColumnsS = "unique-cluster-index-columns"; 
	
	public IndexedView(Element inputView) {
		
		super(inputView);
	}

	/**
	 * The body is empty, so calls to setViewColumns on this class neither fill columns nor set
	 * columnsStringInFile.
	 */
	@Override
	protected void setViewColumns(String inputViewColumns) {
		
	}
	
	protected List<String> getValidAttributesNames()
	{
		List<String> addValidAttribute = super.getValidAttributesNames();
		// The list is created here, so this method must run before setIndexColumns adds to it, and
		// each call starts a new empty list.
		indexColumns =  new ArrayList<String>();
		addValidAttribute.add(uniqueClusterIndexColumnsS);
		
		return addValidAttribute;
	}

	/*
	 * Stores a list of index columns
	 */
	protected void setIndexColumns(String inputViewColumns) {
		
		// The index needs its columns, so a missing attribute marks the view invalid and adds
		// nothing to indexColumns.
		if(inputViewColumns == null) {
			
			DdmlLogger.println("Error: Missing view-columns attribute in <" +
					"view-definition" +"> tag.");
			valid = false;
			return;
		}
		
		columnsStringInFile = inputViewColumns;

		// read column names from the delimited text
		StringTokenizer st = new StringTokenizer(inputViewColumns);
		while(st.hasMoreTokens()) {
			String columnName = st.nextToken();
			indexColumns.add(columnName);
		}
	}
	
	protected void validate(Element view) {
		
		super.validate(view);
		setIndexColumns(view.getAttributeValue(uniqueClusterIndexColumnsS));
	}
	
	@Override
	public String getDBMSSpecificDDL(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType) {

		if (!isUpgradeRequired(dbms , installationType, version))
			return "";
		
		StringBuffer sqlText = new StringBuffer();

		sqlText.append("CREATE VIEW " + getName() + " WITH SCHEMABINDING");

		// With columns [A, B] this writes " (A\n,B\n)"; with no columns the list is left out
		// entirely.
		if(columns.size() > 0) {
			sqlText.append(" (");

			for(int currentColumn = 0; currentColumn < columns.size(); 
			    currentColumn++) {

				if(currentColumn > 0) {
					sqlText.append(",");
				}

				sqlText.append(columns.get(currentColumn));
				sqlText.append("\n");
			}

			sqlText.append(")");
		}

		sqlText.append(delimiter);
		sqlText.append(indentation);
		sqlText.append(" AS ");
		sqlText.append(asQuery);
		sqlText.append(getDBMSSpecificCheckOption(dbms, version));
		
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		
		// The index name is IDX_ followed by the view name, so view SALES gets index IDX_SALES.
		sqlText.append("CREATE UNIQUE CLUSTERED INDEX IDX_" + getName());
		sqlText.append(" ON "+ getName());
		if(indexColumns.size() > 0) {
			sqlText.append(" (");

			for(int currentColumn = 0; currentColumn < indexColumns.size(); 
			    currentColumn++) {

				if(currentColumn > 0) {
					sqlText.append(",");
				}

				sqlText.append(indexColumns.get(currentColumn));
			}
			sqlText.append(")");
		}

		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		return sqlText.toString();
	}

	@Override
	public String getDBMSSpecificDropDDL(String dbms, String version,
			String delimiter, String indentation, boolean inScript, String installationType) {

		if (!isUpgradeRequired(dbms , installationType, version))
			return "";
		
		StringBuffer sqlText = new StringBuffer();
		sqlText.append("DROP VIEW " + name);
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		
		return sqlText.toString();
	}
}
