/*
 * Holds one statistics definition read from an XML element and turns it into T-SQL that creates or
 * drops it. The constructor stores the owning table and the raw sample-percent and norecompute
 * attributes, then calls validate. Validate checks the tag, the name and the column list, and
 * records the version limits; each problem is logged and clears valid rather than stopping. Both
 * DDL methods first ask isUpgradeRequired with the dbms, installation type and version, and return
 * an empty string when it says no. Otherwise they target the passed table name, or the owning
 * table's name when that is null.
 */
package com.sydalia.shared.ddml.statistics;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This class represents a statistics definition on a table, read from a
 * <statistics-definition> tag, and produces the DDL that creates or drops it.
 */
public class Statistics extends DatabaseEntity {
    
    /**
     * Stays null when the name attribute is missing, so getName and both DDL methods then produce
     * "null" in the SQL text.
     */
    protected String name;
    /**
     * Column names in file order, as split by setStatisticsNameRegExpSColumns; stays empty when
     * the attribute is missing or blank.
     */
    protected ArrayList<String> columns;

    // ----------------------- XML attributes -----------------------
    public final static String statisticsS = "statistics-definition";
    public final static String statisticsColumnsS = "statistics-columns";	
    public final static String norecomputeS = "norecompute";
    public final static String samplePercentS = "sample-percent";
    
    
    
    /**
     * Must be non-null by the time either DDL method runs, because both read its name
     * unconditionally.
     */
    protected Table motherTable;
    /**
     * Overwritten on every DDL call; it is only a cache of the owning table's current name.
     */
    protected String motherTableName;
     
    /**
     * The sample percent.
     */
    protected String samplePercent;
    
    /**
     * The norecompute value.
     */
    protected String norecompute;


    public final static String tableNameS = "table-name";
    public final static String nameS = "name";
    protected final static String typeS = "type";

    /**
     * When true, setName skips the regular-expression check on the name; the constructor sets it
     * false.
     */
    protected boolean limitedValidation;
    /**
     * Accepts one uppercase letter, or an uppercase letter followed by 1 to 128 uppercase letters,
     * digits, '_' or a literal '|' (inside brackets '|' is not alternation). For example "ST_1"
     * matches and "st1" does not. setName sets this field to null once it has been used.
     */
    protected String statisticsNameRegExpS = "^([A-Z]|([A-Z][A-Z|0-9|_]{1,128}))$";
    /**
     * Raw statistics-columns text, kept alongside the split list.
     */
    protected String columnsStringInFile;
    

    /**
     * A wrong tag name clears valid but does not return, so the remaining checks still run and
     * every problem is logged in one pass.
     */
    protected void validate(Element statistics) {
        if (!statistics.getName().equalsIgnoreCase(statisticsS)) {
            DdmlLogger.println("Error: Encountered invalid tag: <" + statistics.getName() + ">. Expected: <" + statisticsS + "> tag.");
            valid = false;
        }
        
        // Calls the DatabaseEntity implementation directly, not the override declared in this
        // class.
        super.validateEntity(statistics);

		setName(statistics.getAttributeValue(nameS));
		setStatisticsNameRegExpSColumns(statistics.getAttributeValue(statisticsColumnsS));
		setVersion(statistics.getAttributeValue("version"), statistics.getAttributeValue("version-greater"), statistics.getAttributeValue("version-less"), statistics.getAttributeValue("version-greater-equal"));

    }
        
    /**
     * Override limited to the attribute-name check against the list from getValidAttributesNames.
     */
    protected void validateEntity(Element databaseEntity) {
        checkValidAttributeNames(databaseEntity);
    }
    
    /**
     * The method checks if all attribute's names are valid.    
     */
    protected void checkValidAttributeNames(Element databaseEntity) {

        List<String> validAttributeNames = getValidAttributesNames();

        List<Attribute> list = XmlUtility.getAttributeList(databaseEntity);
        Iterator<Attribute> itor = list.iterator();

        // No early exit, so each unknown attribute gets its own error line before valid is
        // cleared.
        while (itor.hasNext()){
            String currAttrStr = itor.next().getName();
            if (!isValidAttributeName(currAttrStr, validAttributeNames)){
                DdmlLogger.println("Error: Invalid attribute name \"" + currAttrStr + "\" found in <" + databaseEntity.getName() + "> tag.");
                valid = false;
            }
        }
    }

    
    /**
     * Exact, case-sensitive match through List.contains.
     */
    private boolean isValidAttributeName(String attributeName,List<String> validAttributeNames){

        return validAttributeNames.contains(attributeName);
    }
    
    /**
     * Get the list of valid attribute names that appear in the <statistics-definition> tag.
     * @return the valid attribute names
     */
    protected List<String> getValidAttributesNames() {

        // Built fresh on each call, so a caller or subclass can add names without affecting later
        // calls.
        List<String> validAttributeNames = new ArrayList<String>();

        validAttributeNames.add(norecomputeS);
        validAttributeNames.add(samplePercentS);
        validAttributeNames.add(statisticsColumnsS);
        validAttributeNames.add(nameS);


        return validAttributeNames;
    }
    
    
    /**
     * Fields are reset before validate runs, because validate appends to columns and setName reads
     * limitedValidation. Only sample-percent and norecompute are stored here; neither value is
     * checked.
     */
    public Statistics(Element inputStatistics, Table inputMotherTable) {
        name = null;
        nameValidity = false;
        limitedValidation = false;
        columns = new ArrayList<String>();

    
	    motherTable = inputMotherTable;
	    // Null when absent, which leaves the SAMPLE option out of the create DDL.
	    samplePercent = inputStatistics.getAttributeValue(samplePercentS);
	    norecompute = inputStatistics.getAttributeValue(norecomputeS);
	    
	    validate(inputStatistics);

  }

    

    /**
     * A missing name logs an error and leaves nameValidity false. The pattern is applied only when
     * ParametersLoader reports that regular expressions are in use and limited validation is off.
     * A mismatch clears valid and returns before nameValidity is set. A pattern syntax error only
     * prints a stack trace, and the name is then accepted.
     */
    protected void setName(String inputName) {
        if (inputName == null) {
            DdmlLogger.println("Error: Missing name attribute in <statistics-definition> tag.");
            valid = false;
            return;
        }
        // The name of the statistics. 
        name = inputName;
        
        RE viewNameRegExp = null;
        if ((ParametersLoader.getInstance().shouldUseRE()) && !isLimitedValidation()) {
            try {
                viewNameRegExp = new RE(statisticsNameRegExpS);
                if (!viewNameRegExp.match(name)) {
                    DdmlLogger.println("Error: statisticsNameRegExpS name " + name + " is invalid.");
                    valid = false;
                    statisticsNameRegExpS = null;
                    return;
                }
            } catch (RESyntaxException e) {
                e.printStackTrace();
            }
        }
        statisticsNameRegExpS = null;
        nameValidity = true;
    }
    

    public boolean isLimitedValidation() {
        return limitedValidation;
    }


    /**
     * Stores the raw attribute and splits it with StringTokenizer's default whitespace delimiters.
     * For example "COL_A COL_B" gives [COL_A, COL_B], while "A,B" stays the single entry "A,B"
     * because commas are not delimiters. A missing attribute logs an error, clears valid and
     * leaves the list empty.
     */
    protected void setStatisticsNameRegExpSColumns(String inputStatisticsColumns) {
        String columnName;

        if (inputStatisticsColumns == null) {
            DdmlLogger.println("Error: Missing statistics-columns attribute in <statistics-definition> tag.");
            valid = false;
            return;
        }
        columnsStringInFile = inputStatisticsColumns;
        StringTokenizer st = new StringTokenizer(inputStatisticsColumns);
	    
        while (st.hasMoreTokens()){
		    columnName = st.nextToken();
		    columns.add(columnName);
        }
    }

    /**
     * The emitted batch runs in a transaction and declares a cursor over sys.stats rows whose name
     * matches on the target object. For each row it builds "DROP STATISTICS table.name" and runs
     * it through exec. Nothing is dropped when no row matches.
     */
    public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType, String tableName) {
        if (!isUpgradeRequired(dbms, installationType, version)) {
            return "";
        }
        StringBuffer sqlText = new StringBuffer();
        String dropStatisticsSql;
        motherTableName = motherTable.getName();
        
        String tName = tableName;
        	
        if (tableName == null) {
        	tName = motherTableName;
        }
        	
        String summaryLevel = "";
        	
        // Non-summary tables are matched by a pattern ending with their summary level
        if (!tName.endsWith("_S")) {
        	// Needs a table name of at least two characters, otherwise substring throws.
        	summaryLevel = tName.substring(tName.length()-2);
        	tName = tName + "%" + summaryLevel;
        }
        	
        dropStatisticsSql = "begin tran\n" + 
        		"declare @l_SQL VarChar(1000)\n" + 
        		"declare objects_cs cursor for\n" + 
        		"select distinct 'DROP STATISTICS " + tName +".' + name as alter_statement\n" +
        		"from sys.stats where \n" + 
        		"name = '"+getName()+"' and object_id = object_id('"+tName+"')\n"+
        		"\n" +
        		"open objects_cs\n" + 
        		"fetch objects_cs into @l_SQL\n" + 
        		"while (@@FETCH_STATUS = 0) begin\n" + 
        		"exec (@l_SQL)\n" + 
        		"fetch objects_cs into @l_SQL\n" + 
        		"end\n" + 
        		"close objects_cs\n" + 
        		"deallocate objects_cs\n" + 
        		"commit\n";
		sqlText.append(dropStatisticsSql);
        // Appends the statement terminator chosen by the dbms, script mode and delimiter.
        DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        return sqlText.toString(); 
    }

    
    /**
     * For name ST1, table T, columns [A,B], sample-percent "50" and norecompute "true", the result
     * is "IF NOT EXISTS (SELECT name FROM sys.stats WHERE name = 'ST1' and object_id =
     * object_id('T')) CREATE STATISTICS ST1 ON T (A,B) WITH SAMPLE 50 PERCENT  ,NORECOMPUTE " plus
     * the terminator. The guard lets the statement run more than once. Unlike the drop method, the
     * table name is used as is.
     */
    public String getDBMSSpecificDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType, String tableName) {
        if (!isUpgradeRequired(dbms, installationType, version)) {
            return "";
        }
        StringBuffer sqlText = new StringBuffer();
        motherTableName = motherTable.getName();
        String tName = tableName;

        if (tableName == null) {

        	tName = motherTableName;
        }
          
        sqlText.append("IF NOT EXISTS (SELECT name FROM sys.stats " + "WHERE name = '" + getName() + "' and object_id = object_id('" + tName + "')) CREATE ");
        sqlText.append("STATISTICS " + getName()  + " ON " + tName);
                
        // With no columns the list in parentheses is omitted.
        if (columns.size() > 0) {
            sqlText.append(" (");
            for (int currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
               if (currentColumn > 0) {
                   sqlText.append(",");
               }
               sqlText.append(columns.get(currentColumn));
            }
            sqlText.append(")");
        }

        // A missing sample-percent attribute leaves the SAMPLE option out of the statement.
        String withSeparator = " WITH ";
        if (samplePercent != null) {
            sqlText.append(" WITH SAMPLE "+samplePercent+" PERCENT ");
            // Once WITH has been written, NORECOMPUTE is joined with a comma. Without a sample
            // percent it becomes " WITH NORECOMPUTE ".
            withSeparator = " ,";
        }
                
        // A missing norecompute adds nothing. Only the exact lowercase "true" adds NORECOMPUTE.
        if("true".equals(norecompute)) {
                sqlText.append(withSeparator + "NORECOMPUTE ");
        }

        DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        return sqlText.toString();
    }

    public String getName() {
        return name;
    }

}
