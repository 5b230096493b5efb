package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

/**
 * This class represents a foreign key defined by the XML DDMLEntity in the "foreign-key-definition" tag.
 * A foreign key has a name, as well as a reference table name and an "on delete" value.
 * In addition, it is comprised of a list of the table columns that form it (stored in the columns array).
 */
public class ForeignKey extends DatabaseEntity {
    /**
     * foreign key name
     */
    protected String name;

    /**
     * current table
     */
    protected Table motherTable;

    /**
     * referenced table name
     */
    protected String refTable;

    /**
     * referenced table shortcut
     */
    protected String refTableShortcut;

    /**
     * on-delete word
     */
    protected String onDelete;

    /**
     * on-update word
     */
    protected String onUpdate;

    /**
     * the array list of <code>RefColumn</code> collection
     */
    protected ArrayList<RefColumn> columns;

    /**
     * Set from the change-name attribute; when true, an old-name attribute becomes mandatory.
     */
    protected boolean isChangedName = false;

    private String m_oldName;

    protected static final String foreignKeyS = "foreign-key-definition";

    /**
     * The name attribute of the "foreign-key-definition" tag.
     */
    protected static final String nameS = "name";
    /**
     * The ref-table attribute of the "foreign-key-definition" tag.
     */
    protected static final String refTableS = "ref-table";
    /**
     * The on-delete attribute of the "foreign-key-definition" tag.
     */
    protected static final String onDeleteS = "on-delete";
    /**
     * The on-update attribute of the "foreign-key-definition" tag.
     */
    protected static final String onUpdateS = "on-update";
    /**
     * The ref-columns attribute of the "foreign-key-definition" tag.
     */
    protected static final String refColumnsS = "ref-columns";

    /**
     * The "cascade" on-delete value, relevant for the on-delete attribute.
     * For example, as it appears in the DDMLEntity: on-delete="cascade";
     */
    protected static final String cascadeS = "CASCADE";

    /**
     * The "no action" on-delete value, relevant for the on-delete attribute.
     * For example, as it appears in the DDMLEntity: on-delete="no action";
     */
    protected static final String noActionS = "NO ACTION";

    public static final String changeNameS = "change-name";

    public static final String oldNameS = "old-name";

    /**
     * Constructor, gets the DOM Element that represents the foreign key as it is defined in the XML DDMLEntity file.
     * The constructor sets the tag's attributes values, and validates them.
     * @param inputForeignKey
     */
    public ForeignKey(Element inputForeignKey, Table inputMotherTable)
    {
        motherTable = inputMotherTable;
        nameValidity = false;
        refTableShortcut = null;
        refTable = null;
        onDelete = null;
        onUpdate = null;
        columns = new ArrayList<>();
        // All fields are initialised before validation, so a failed check leaves them null or
        // empty rather than unset.
        validate(inputForeignKey);
    }

    /**
     * Validates the foreign key definition.
     * @param foreignKey a <code>Element</code> the foreign key definition Element
     * @see DatabaseEntity#validateEntity(Element)
     */
    protected void validate(Element foreignKey)
    {
        if (!foreignKey.getName().equalsIgnoreCase(foreignKeyS)) {
            DdmlLogger.println("Error: Encountered invalid tag: <" + foreignKey.getName() + ">. Expected: <" + foreignKeyS + "> tag.");
            valid = false;
        }
        // Order matters below: setRefTable must run before setName, because the name pattern
        // embeds refTableShortcut, and setRefColumns runs after setName so its error messages can
        // include the name.
        super.validateEntity(foreignKey);
        setRefTable(foreignKey.getAttributeValue(refTableS));
        setName(foreignKey.getAttributeValue(nameS));
        setRefColumns(foreignKey.getAttributeValue(refColumnsS));
        setOnDelete(foreignKey.getAttributeValue(onDeleteS));
        setOnUpdate(foreignKey.getAttributeValue(onUpdateS));
        setIsChangedName(foreignKey.getAttributeValue(changeNameS));
        setOldName(foreignKey.getAttributeValue(oldNameS));
        // Attributes are still read when the tag name is wrong; every problem is logged and valid
        // is only cleared, never reset to true.
        if (foreignKey.getChildren().size() > 0)
        {
            DdmlLogger.println("Error: <" + foreignKeyS + "> tag should not have children.");
            valid = false;
        }
    }

    private void setOldName(String oldName) {
        if(oldName == null){
            // A missing old-name is an error only when change-name is true; otherwise it is
            // silently left null.
            if (isChangedName){
                DdmlLogger.println("Must supply old-name attribute if you change table name");
                valid = false;
            }
            return;
        }
        m_oldName = oldName;
    }


    private void setIsChangedName(String attributeValue) {
        // When the attribute is absent the field keeps its default of false.
        if (attributeValue != null) {
            isChangedName = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
        }
    }

    /**
     * Returns a list of valid attributes names for foreign key element.
     *
     * @return a <code>List</code> of valid attributes names
     */
    protected List<String> getValidAttributesNames(){
        List<String> addValidAttribute = super.getValidAttributesNames();
        addValidAttribute.add(foreignKeyS);
        addValidAttribute.add(nameS);
        addValidAttribute.add(refTableS);
        addValidAttribute.add(onDeleteS);
        addValidAttribute.add(onUpdateS);
        addValidAttribute.add(refColumnsS);
        addValidAttribute.add(oldNameS);
        addValidAttribute.add(changeNameS);
        return addValidAttribute;
    }

    /**
     * Set the referenced table name
     *
     * @param inputRefTable
     */
    private void setRefTable(String inputRefTable)
    {
        if (inputRefTable == null)
        {
            DdmlLogger.println("Error: Missing ref-table attribute in <"+refTableS+"> tag.");
            valid = false;
            return;
        }

        RE refTableNameRegExp = null;

        refTable = inputRefTable;

        // With pattern checks on, the shortcut is the four-character group, e.g.
        // "PW_ABCD_SOME_TABLE" gives "ABCD".
        if (ParametersLoader.getInstance().shouldUseRE()) {
            try {
                refTableNameRegExp = new RE("^(MN|P[S|W])_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$");
                if (!refTableNameRegExp.match(refTable)) {
                    DdmlLogger.println("Error: Invalid table name: \"" + refTable + "\" found in the " + refTableS + " attribute value.");
                    valid = false;
                    refTableNameRegExp = null;
                    return;
                }
                // If the pattern fails to compile, the exception is only printed, refTableShortcut
                // stays null and valid is not cleared.
                refTableShortcut = refTableNameRegExp.getParen(2);
            } catch (RESyntaxException e) {
                e.printStackTrace();
            }
        }
        else {
            // Without pattern checks, the shortcut is simply the first five characters, or the
            // whole name when it is shorter than five.
            refTableShortcut = refTable.substring(0, Math.min(5, refTable.length()));
        }
        refTableNameRegExp = null;
    }

    /**
     * Set the name of foriegn key,
     * validate the name while setting the name, this name must begin with FK_
     *
     * @param inputName
     */
    protected void setName(String inputName)
    {
        if (inputName == null)
        {
            DdmlLogger.println("Error: Missing name attribute in <" + foreignKeyS +"> tag.");
            valid = false;
            return;
        }

        RE foreignKeyNameRegExp = null;

        name = inputName;

        if (ParametersLoader.getInstance().shouldUseRE()) {
            try {
                // The expected form is FK_<mother shortcut>_<ref shortcut>_<1 to 5 chars>, e.g.
                // "FK_ABCD_WXYZ_1"; a null refTableShortcut here yields the literal text "null" in
                // the pattern.
                foreignKeyNameRegExp = new RE("^FK_" + motherTable.getShortcut() + "_" + refTableShortcut + "_([A-Z|0-9|_]{1,5})$");
                if (!foreignKeyNameRegExp.match(name)) {
                    DdmlLogger.println("Error: Foreign key name " + name + " is invalid.");
                    valid = false;
                    foreignKeyNameRegExp = null;
                    return;
                }
            } catch (RESyntaxException e) {
                e.printStackTrace();
            }
            foreignKeyNameRegExp = null;
        }

        // Reached also when the pattern does not compile, because that exception is only printed.
        nameValidity = true;
    }

    /**
     * Sets value of <i>on-delete</i> value of a foreign key
     * @param inputOnDelete A relationship action value
     */
    private void setOnDelete(String inputOnDelete)
    {
        if (inputOnDelete == null) {
            DdmlLogger.println("Error: Missing on-delete attribute in <"+onDeleteS+"> tag.");
            valid = false;
            return;
        }

        // Matching is case-insensitive, but the value is stored as written, so later comparisons
        // also ignore case.
        if (!inputOnDelete.equalsIgnoreCase(cascadeS) && !inputOnDelete.equalsIgnoreCase(noActionS)) {
            DdmlLogger.println("Error: Encounter invalid on-delete attribute value: \"" +
             inputOnDelete + "\"." + " Expected: \"" +
             cascadeS + "\" or \"" + noActionS + "\".");
            valid = false;
        }
        else
            onDelete = inputOnDelete;
    }

    /**
     * Sets value of <i>on-update</i> value of a foreign key
     * @param inputOnUpdate A relationship action value
     */
    private void setOnUpdate(String inputOnUpdate)
    {
        // on-update is optional; absent leaves onUpdate null, and the DDL then omits the clause.
        if(inputOnUpdate == null)
        {
            return;
        }

        if (!inputOnUpdate.equalsIgnoreCase(cascadeS) && !inputOnUpdate.equalsIgnoreCase(noActionS)) {
            DdmlLogger.println("Error: Encounter invalid on-update attribute value: \"" +
             inputOnUpdate + "\"." + " Expected: \"" +
             cascadeS + "\" or \"" + noActionS + "\".");
             valid = false;
        }
        else
            onUpdate = inputOnUpdate;
    }


    /**
     * Extracts the names of the columns that comprise the foreign key from a given string (in the ref-columns tag attribute),
     * as well as the columns they reference to in the referenced table, 
     * and assigns these names to the columns array (appropriately).
     * @param inputRefColumns the "ref-columns" attribute value, e.g. tnp_period_id tnm_period_id.
     */
    private void setRefColumns(String inputRefColumns)
    {
        if (inputRefColumns == null)
        {
            DdmlLogger.println("Error: Missing ref-columns attribute in <foreign-key-definition> tag.");
            valid = false;
            return;
        }
        // Tokens are whitespace-separated and taken in pairs: referencing column, then referenced
        // column, e.g. "a_id b_id c_id d_id" gives two pairs.
        StringTokenizer st = new StringTokenizer(inputRefColumns);

        while (st.hasMoreTokens())
        {
            String referencingColumnName = st.nextToken();

            // Only the referencing column is checked against the mother table; the referenced
            // column is not checked at all.
            if (!columnExists(referencingColumnName))
            {
                DdmlLogger.println("Error: The column " + referencingColumnName + " of foreign key " + name +" does not exist in the table.");
                valid = false;
                // On the first bad token parsing stops, but pairs already added stay in columns.
                return;
            }

            if (st.hasMoreTokens() == false)
            {
                // An odd token count leaves the last referencing column without a partner; that is
                // an error.
                DdmlLogger.println("Error: Reached the end of the ref-columns attribute value of the \"" + getName() + "\" foreign key while expected the referred column name.");
                valid = false;
                return;
            }

            String referencedColumnName = st.nextToken();
            columns.add(new RefColumn(referencingColumnName, referencedColumnName));
        }
    }

    /**
     * Is used by setRefColumns function to check that the column to be added to the columns array really exists in the table.
     * @param inputColumnName the column name that is checked
     * @return true if exists, false if doesn't
     */
    private boolean columnExists(String inputColumnName)
        {
            // The comparison is case-sensitive, unlike the attribute value checks elsewhere.
            for (int currentColumn = 0; currentColumn < motherTable.getColumnsNumber(); currentColumn++)
                if (motherTable.getColumn(currentColumn).getName().equals(inputColumnName))
                    return true;

            return false;
    }
    /**
     * Returns the name of the Foreign key
     * @return The foreign key name
     */
    public String getName()
    {
        return(name);
    }

    /**
     * Returns the ON DELETE clause dedicated for the given database.
     *
     * @return the ON DELETE clause
     */
    protected String getDBMSSpecificOnDelete(String dbms, String version)
    {
        // onDelete is null when the attribute was missing or invalid, so calling this on an
        // invalid key throws NullPointerException.
        if (this.onDelete.equalsIgnoreCase("CASCADE"))
            return(" ON DELETE CASCADE");
    
        if (this.onDelete.equalsIgnoreCase("NO ACTION"))
        {
            // For oracle a NO ACTION clause is left out, since that is oracle's default behaviour.
            if (dbms.equalsIgnoreCase("oracle"))
                return ("");
            return(" ON DELETE NO ACTION");
        }

        return("");
    }

    /**
     * Returns the ON UPDATE clause dedicated for the given database.
     *
     * @return the ON UPDATE clause
     */
    protected String getDBMSSpecificOnUpdate(String dbms, String version)
    {
        if(null == onUpdate)
            return "";
        if (this.onUpdate.equalsIgnoreCase("CASCADE"))
            return(" ON UPDATE CASCADE");

        if (this.onUpdate.equalsIgnoreCase("NO ACTION"))
        {
            if (dbms.equalsIgnoreCase("oracle"))
                return ("");
            return(" ON UPDATE NO ACTION");
        }

        return("");
    }

    /**
     * Returns a foreign key definition in DDL dedicated for the given database.
     *
     * @return the foreign key definition in DDL
     */
    public String getDBMSSpecificDDL (String dbms, String version, String delimiter, String indentation, boolean inScript, String tableName, boolean externalTable, String installationType)
    {
        String tableNameToCreate = null;
        // An entity restricted to another DBMS or installation type produces no DDL.
        if ((m_dbmsTag != null) && (! m_dbmsTag.equalsIgnoreCase(dbms)))
            return "";
        if (m_installationType != null && ! m_installationType.equalsIgnoreCase(installationType))
            return "";
        // A caller-supplied table name takes priority over the mother table's own name.
        if(tableName != null){
            tableNameToCreate = tableName;
        }else{
            tableNameToCreate = motherTable.getName();
        }
        // The delimiter and indentation split the statement over lines, e.g. "ALTER TABLE T ADD
        // CONSTRAINT FK_X" followed by " FOREIGN KEY (a,b)".
        StringBuffer sqlText = new StringBuffer("ALTER TABLE "+tableNameToCreate+" ADD CONSTRAINT "+this.getName()+delimiter+indentation+" FOREIGN KEY (");

        for(int currentColumn = 0; currentColumn < columns.size(); currentColumn++)
        {
            if (currentColumn > 0)
                sqlText.append(",");

            sqlText.append(columns.get(currentColumn).getReferencing());
        }

        sqlText.append(")");

        sqlText.append(delimiter);
        sqlText.append(indentation);

        sqlText.append(" REFERENCES "+this.refTable+" (");

        // Both column lists come from the same pairs in the same order, so position i in the key
        // matches position i in the reference.
        for(int currentColumn = 0; currentColumn < columns.size(); currentColumn++)
        {
            if (currentColumn > 0)
                sqlText.append(",");

            sqlText.append(columns.get(currentColumn).getReferenced());
        }

        sqlText.append(")"+getDBMSSpecificOnDelete(dbms, version));

        sqlText.append(getDBMSSpecificOnUpdate(dbms, version));
        
        addStatementEnd(sqlText, dbms, inScript, delimiter);

        return sqlText.toString();        
    }
    
    /**
     * Returns a foreign key drop definition in DDL dedicated for the given database.
     *
     * @return the foreign key drop definition in DDL
     */
    public String getDBMSSpecificDropDDL (String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType, String tabName)
    {
        if ((m_dbmsTag != null) && (! m_dbmsTag.equalsIgnoreCase(dbms)))
            return "";
        if (m_installationType != null && ! m_installationType.equalsIgnoreCase(installationType))
            return "";
        // The table name comes from the caller, not from motherTable, so a renamed table can be
        // handled.
        StringBuffer sqlText = new StringBuffer("ALTER TABLE "+tabName+" DROP CONSTRAINT "+this.getName()+delimiter);

        addStatementEnd(sqlText, dbms, inScript, delimiter);
        
        return sqlText.toString();        
    }

    public String getOldName() {
        return this.m_oldName;
    }

    public Table getMotherTable() {
        return motherTable;
    }
    
}
