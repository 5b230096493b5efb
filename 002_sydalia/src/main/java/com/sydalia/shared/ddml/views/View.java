/*
 * Parses a view-definition JDOM element into a name, a column list, the query text and a
 * check-option flag. Each problem is logged through DdmlLogger and clears the inherited valid flag
 * instead of throwing, so one element can report several errors. The constructor resets the fields
 * and then runs validate, which calls the setters in a fixed order. The DDL methods then build
 * CREATE and DROP text for each DBMS, and each returns an empty string when isUpgradeRequired says
 * no. getDBMSSpecificUpgradeDDL joins the old view's drop and this view's create, but only when
 * isChangedForUpgrade finds a difference.
 */
package com.sydalia.shared.ddml.views;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

public class View extends DatabaseEntity {
	protected String name;
	protected ArrayList<String> columns;
	protected String asQuery;
	protected String columnsStringInFile;
	protected boolean checkOption;
	protected boolean limitedValidation;

	public static final String viewS = "view-definition";

	protected static final String nameS = "name";
	protected static final String typeS = "type";
	protected static final String viewColumnsS = "view-columns";
	protected static final String asQueryS = "as-query";
	protected static final String checkOptionS = "check-option";

	/**
	 * Field initializers run after super() and before the constructor body, so this pattern is
	 * already set when validate runs. It accepts an uppercase letter, optionally followed by 1 to
	 * 29 more characters from the class. For example, "ORDERS_V1" matches and "orders" does not.
	 */
	protected String viewNameRegExpS = "^([A-Z]|([A-Z][A-Z|0-9|_]{1,29}))$";

	public View(Element inputView) {
		super();
		name = null;
		nameValidity = false;
		asQuery = null;
		checkOption = false;
		limitedValidation = false;
		columns = new ArrayList<String>();
		// Validation runs last so the setters start from the defaults above; limitedValidation
		// must already be false when setName checks it.
		validate(inputView);
	}
	
	/**
	 * Reads the static DdmlFileReader.dbms instead of taking a parameter. It returns false for a
	 * MaterializedView under mssql and for an IndexedView under oracle, and true for every other
	 * pairing.
	 */
	public boolean validateDmbsSpesificViewType() {
		if(DdmlFileReader.dbms.equalsIgnoreCase("mssql") && this instanceof MaterializedView) {
			return false;
		}

		if(DdmlFileReader.dbms.equalsIgnoreCase("oracle") && this instanceof IndexedView) {
			return false;
		}
		
		return true;
	}
	public boolean isLimitedValidation() {
		return limitedValidation;
	}

	protected void validate(Element view)
	{
		// A wrong tag only marks the view invalid; parsing continues so that later attribute
		// errors are also logged.
		if (!view.getName().equalsIgnoreCase(viewS)) {
			DdmlLogger.println("Error: Encountered invalid tag: <" + view.getName() + ">." +
					" Expected: <" + viewS + "> tag.");
			valid = false;
		}

		super.validateEntity(view);

		setName(view.getAttributeValue(nameS));
		setViewColumns(view.getAttributeValue(viewColumnsS));
		setAsQuery(view.getAttributeValue(asQueryS));
		setCheckOption(view.getAttributeValue(checkOptionS));
		setVersion(view.getAttributeValue("version"), view.getAttributeValue("version-greater"),
				view.getAttributeValue("version-less"), view.getAttributeValue("version-greater-equal"));
	}
	
	protected List<String> getValidAttributesNames() {
		List<String> validAttributeName = super.getValidAttributesNames();
		validAttributeName.add("dbms");
		validAttributeName.add("version");
		validAttributeName.add("version-greater");
		validAttributeName.add("version-less");
		validAttributeName.add("version-greater-equal");
		validAttributeName.add(typeS);
		validAttributeName.add(viewS);
		validAttributeName.add(nameS);
		validAttributeName.add(viewColumnsS);
		validAttributeName.add(asQueryS);
		validAttributeName.add(checkOptionS);
		
		return validAttributeName;
	}

	/**
	 * A name is accepted only if it is present, at most 30 characters long and, when regex
	 * checking is enabled and validation is not limited, matches the pattern. nameValidity becomes
	 * true only on reaching the end. A 31-character name is logged and rejected before the regex
	 * runs.
	 */
	protected void setName(String inputName) {
		if (inputName == null) {
			DdmlLogger.println("Error: Missing name attribute in <view-definition> tag.");
			valid = false;
			return;
		}
		name = inputName;
		if (name.length() > 30) {
			DdmlLogger.println("Error: View name " + name + " exceeds 30 characters.");
			valid = false;
			return;
		}
		RE viewNameRegExp = null;
		if (ParametersLoader.getInstance().shouldUseRE() && !isLimitedValidation()) {
			try {
				viewNameRegExp = new RE(viewNameRegExpS);
				if (!viewNameRegExp.match(name)) {
					DdmlLogger.println("Error: View name " + name + " is invalid.");
					valid = false;
					viewNameRegExp = null;
					return;
				}
			} catch (RESyntaxException e) {
				e.printStackTrace();
			}
		}

		viewNameRegExp = null;
		nameValidity = true;
	}

	/**
	 * The raw text is kept so isChangedForUpgrade can compare it, and it is split on whitespace
	 * for DDL generation. For example, "A B\nC" gives [A, B, C], and an empty string gives no
	 * columns.
	 */
	protected void setViewColumns(String inputViewColumns) {
		if (inputViewColumns == null) {
			DdmlLogger.println("Error: Missing view-columns attribute in <view-definition> tag.");
			valid = false;
			return;
		}
		this.columnsStringInFile = inputViewColumns;
		StringTokenizer tokenizer = new StringTokenizer(inputViewColumns);
		while (tokenizer.hasMoreTokens()) {
			String columnName = tokenizer.nextToken();
			columns.add(columnName);
		}
	}

	protected void setAsQuery(String inputAsQuery) {
		if (inputAsQuery == null) {
			DdmlLogger.println("Error: Missing as-query attribute in <view-definition> tag.");
			valid = false;
			return;
		}
		asQuery = inputAsQuery;
	}
	
	public String getAsQuery() {
		return asQuery;
	}

	protected void setCheckOption(String inputCheckOption) {
		// A missing check-option attribute means false and is not an error.
		if (inputCheckOption == null) {
			checkOption = false;
			return;
		}
		try {
			checkOption = BooleanUtil.convertBooleanStringToBoolean(inputCheckOption);
		}
		catch (IllegalArgumentException e) {
			DdmlLogger.println("Error: Encountered invalid check-option value: " + 
					inputCheckOption + ". Expected: TRUE or FALSE.");
			valid = false;
		}
	}

	public String getName() {
		return name;
	}

	public int getColumnsNumber() {
		return columns.size();
	}

	public String getColumn(int index) {
		return columns.get(index);
	}

	/**
	 * Ignores dbms and version and depends only on checkOption.
	 */
	protected String getDBMSSpecificCheckOption(String dbms, String version) {
		if (checkOption) {
			return " WITH CHECK OPTION";
		}
		else {
			return "";
		}
	}

	public String getDBMSSpecificDDL(String dbms, String version, 
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType) {
		// Example for oracle with columns A and B: "CREATE OR REPLACE VIEW V (A\n,B\n)" +
		// delimiter + indentation + " AS " + query + check option + statement end. For mssql, an
		// existence-checked DROP statement comes first and is ended separately.
		if (!isUpgradeRequired(dbms, installationType, version)) {
			return "";
		}
		
		StringBuffer sqlText = new StringBuffer();
		
		if(dbms.equalsIgnoreCase("oracle")) {
			sqlText.append("CREATE OR REPLACE ");
		} else if(dbms.equalsIgnoreCase("mssql")) {
			// handle case when the view already exsists
			sqlText.append("IF OBJECT_ID('" + getName() + "') IS NOT NULL\nDROP VIEW " + getName() + "\n");
			addStatementEnd(sqlText, dbms, inScript, delimiter);
			sqlText.append(" CREATE ");
		} else {
			sqlText.append("CREATE ");
		}
		
		sqlText.append("VIEW " + getName());
		// With no columns the parenthesized list is left out, so the column names come from the
		// query.
		if (columns.size() > 0) {
			sqlText.append(" (");
			for(int currentColumn = 0; currentColumn<columns.size(); currentColumn++) {
				if(currentColumn > 0) {
					sqlText.append(",");
				}
				sqlText.append(columns.get(currentColumn));
				sqlText.append("\n");
			}
			sqlText.append(")");
		}
		// The delimiter is also placed between the column list and AS, not only at the statement
		// end.
		sqlText.append(delimiter);
		sqlText.append(indentation);
		sqlText.append(" AS ");
		sqlText.append(asQuery);
		sqlText.append(getDBMSSpecificCheckOption(dbms, version));
		addStatementEnd(sqlText, dbms, inScript, delimiter);
		
		return sqlText.toString();
	}

	public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation,
			boolean inScript, String installationType) {
		if (!isUpgradeRequired(dbms, installationType, version)) {
			return "";
		}
		StringBuffer sqlText = new StringBuffer();
		if(dbms.equalsIgnoreCase("mssql")) {
			// view dropping if  exists
			sqlText.append("IF OBJECT_ID('" + name + "') IS NOT NULL DROP VIEW " + name);
		} else {
			sqlText.append("DROP VIEW " + name);
		}
		addStatementEnd(sqlText, dbms, inScript, delimiter);
		return sqlText.toString();
	}
	
	/**
	 * @param oldView - the corresponding view in the old definition, or null if there is none
	 * @return the drop and create statements needed to upgrade the view, or an empty string
	 */
	public Object getDBMSSpecificUpgradeDDL(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType, View oldView) {
		StringBuffer upgradeView = new StringBuffer();
		// The old view builds its own drop statement, so that statement follows the old
		// definition's isUpgradeRequired check. An unchanged view yields an empty string.
		if (this.isChangedForUpgrade(oldView)) {
			//If there is a corresponding element in the old file:
			if (oldView != null) {
				upgradeView.append(oldView.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, 
						inScript, installationType));
			}
			
			upgradeView.append(getDBMSSpecificDDL(dbms, version, usePartition, delimiter, 
					indentation, inScript, installationType));
		}
		return upgradeView.toString();
	}
	
	/**
	 * @param oldView
	 * @return True if there are any differences between the old and new version of the view.
	 */
	public boolean isChangedForUpgrade(View oldView) {
		// A view with no counterpart in the old definition always counts as changed and is created
		// without a drop.
		if (oldView == null) {
			return true;
		}
		if (!this.asQuery.equals(oldView.asQuery)) {
			return true;
		}
		if (this.checkOption != oldView.checkOption) {
			return true;
		}
		
		// The columns count as equal when both raw strings are null or both are equal text.
		// Because the raw attribute text is compared, "A B" against "A  B" counts as changed even
		// though the token lists match.
		if ( !(this.columnsStringInFile != null && this.columnsStringInFile.equals(oldView.columnsStringInFile)) &&
				!(this.columnsStringInFile == null && oldView.columnsStringInFile == null)) {
			return true;
		}
		return false;
	}
	
	
}
