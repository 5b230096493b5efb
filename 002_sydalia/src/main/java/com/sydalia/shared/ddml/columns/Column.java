/*
 * Models one column parsed from a <column-definition> XML element of a table definition and turns
 * it into SQL for creating, dropping and upgrading that column in several DBMS dialects. The
 * constructor runs validate, which reads each attribute through a fixed sequence of setters. Those
 * setters log problems through DdmlLogger and clear the inherited valid flag rather than throwing.
 * Subclasses supply the data type text and the default clause, and through overridable setters
 * they parse type, length, default and logging options. The upgrade methods compare this column
 * with the old definition of the same column and emit rename, add, modify or drop statements, with
 * separate branches for Oracle and SQL Server.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;

import java.util.List;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

public abstract class Column extends DatabaseEntity
{
    /**
     * The table this column belongs to. Its shortcut builds the name pattern, its name goes into
     * the ALTER statements, and its indexElements list receives the generated normalization index.
     */
    protected Table   motherTable;
    protected String  source;
    protected String  name;
    /**
     * Column name with the table shortcut prefix removed; stays null when validation is limited,
     * the name is missing or the name fails the pattern.
     */
    protected String  nameWithoutShortcut;
    protected String  dataType;
    /**
     * Boxed so that null can mean no length was given; the upgrade comparisons skip the length
     * check when either side is null.
     */
    protected Integer dataLength;
    protected String  m_dataLengthUnits;
    protected int     dataScale;
    protected boolean m_nullable;
    protected boolean m_notLogged;
    protected String  defaultValue;
    /**
     * Set only when the normalized attribute passes setNormalized's checks;
     * setCreateNormalizationColumnIndex does nothing while it is null.
     */
    protected String  normalizedValue;
    protected String  baselineValue;

    /**
     * Compiled per column in the constructor and released by setName once the name is checked, so
     * it is not available afterwards.
     */
    protected RE      columnNameRegExp;

    protected String  i3other;
    /**
     * Defaults to true, and setLoadToPW restores true when the attribute is absent.
     */
    protected boolean loadToPw         = true;
    protected String  m_truncateMethod = null;

    public static final String baselineValueS             = "baseline-value";
    public static final String columnS                    = "column-definition";
    public static final String nameS                      = "name";
    public static final String dataTypeS                  = "data-type";
    public static final String dataLengthS                = "data-length";
    public static final String dataScaleS                 = "data-scale";
    public static final String dataLengthUnitsS           = "data-length-units";
    public static final String nullableS                  = "null";
    public static final String defaultValueS              = "default";
    public static final String normalizedS                = "normalized";
    public static final String createIndexS               = "create-index";
    public static final String notLoggedS                 = "not-logged";
    public static final String i3otherS                   = "i3other";

    public static final String integerS                   = "INTEGER";
    public static final String numberS                    = "NUMBER";
    public static final String identityS                  = "IDENTITY";
    public static final String decimalS                   = "DECIMAL";
    public static final String floatS                     = "FLOAT";
    public static final String booleanS                   = "BOOLEAN";
    public static final String charS                      = "CHAR";
    public static final String varcharS                   = "VARCHAR";
    public static final String clobS                      = "CLOB";
    public static final String blobS                      = "BLOB";
    public static final String uniqueIntegerS             = "UNIQUE INTEGER";
    public static final String timestampS                 = "TIMESTAMP";
    public static final String varbinaryS                 = "VARBINARY";
    public static final String xmlS                       = "XML";
    public static final String NvarcharS                  = "NVARCHAR";
    public static final String longVarcharS               = "LONG VARCHAR";

    public static final String notApplicableS             = "N/A";

    /**
     * Matched after "^" plus the table shortcut: an underscore, then a captured suffix of 2 to 25
     * characters from the class, anchored at the end. For shortcut ORD, ORD_CUST_ID matches and
     * group 1 is CUST_ID.
     */
    protected static final String columnNameSuffixRegExpS = "_([A-Z|0-9|_]{2,25})$";
    public static final String    NULLS                   = "NULL";
    public static final String    loadToPwS               = "load-to-pw";
    public static final String    changeNameS             = "change-name";
    public static final String    oldNameS                = "old-name";

    /**
     * Read by setOldName, so it must be set before old-name is processed.
     */
    protected boolean             isChangedName           = false;
    private String                m_oldName;
    public static final String    shouldTruncatedS        = "should-be-truncated";

    /**
     * Resets the parsed fields, compiles the name pattern when regular expressions are enabled,
     * then validates the element. motherTable must be assigned first because both the pattern and
     * the validation read it.
     */
    public Column(Element column, Table inputMotherTable)
    {
        motherTable = inputMotherTable;
        nameWithoutShortcut = null;
        nameValidity = false;
        dataType = null;
        dataLength = null;
        dataScale = 0;
        defaultValue = null;
        m_notLogged = false;
        m_dataLengthUnits = null;
        // Without regular expressions no pattern is compiled, and setName falls back to cutting a
        // fixed-length prefix.
        if (ParametersLoader.getInstance().shouldUseRE())
        {
            try
            {
                columnNameRegExp = new RE("^" + motherTable.getShortcut() + columnNameSuffixRegExpS);
            }
            catch (RESyntaxException e)
            {
                // A bad pattern only prints the trace and leaves columnNameRegExp null.
                e.printStackTrace();
            }
        }

        validate(column);
    }

    /**
     * Builds a column without parsing any element, so the fields keep their Java defaults and
     * initializers.
     */
    public Column()
    {

    }

    /**
     * Checks the tag name, fills the fields in a fixed order, then rejects child elements and
     * Oracle identity columns. Each error is logged and marks the column invalid while parsing
     * continues, so one pass reports every problem.
     */
    protected void validate(Element column)
    {
        if (!column.getName().equalsIgnoreCase(columnS))
        {
            DdmlLogger.println("Error: Encountered invalid tag: <" + column.getName() + ">. Expected: <" + columnS
                    + "> tag.");
            valid = false;
        }

        super.validateEntity(column);
        // The name is set before the other attributes because setNullable's error message and
        // setCreateNormalizationColumnIndex both use it.
        setName(column.getAttributeValue(nameS));
        // Must run before setCreateNormalizationColumnIndex, which does nothing unless
        // normalizedValue was set here.
        setNormalized(column.getAttributeValue(normalizedS), column);
        setNullable(column.getAttributeValue(nullableS));
        setNotLogged(column.getAttributeValue(notLoggedS));
        setDataTypeAndLength(column.getAttributeValue(dataTypeS), column.getAttributeValue(dataLengthS), column
                .getAttributeValue(dataScaleS));
        setDataLengthUnits(column.getAttributeValue(dataLengthUnitsS));
        setI3other(column.getAttributeValue(i3otherS));
        setDefault(column.getAttributeValue(defaultValueS));
        setTruncated(column.getAttributeValue(shouldTruncatedS));
        setBaselineValue(column.getAttributeValue(baselineValueS));
        setSource(column.getAttributeValue("source"));
        setCreateNormalizationColumnIndex(column.getAttributeValue(createIndexS));
        // Must run before setOldName, which reports a missing old-name only when isChangedName is
        // already true.
        setIsChangedName(column.getAttributeValue(changeNameS));
        setOldName(column.getAttributeValue(oldNameS));
        setLoadToPW(column.getAttributeValue(loadToPwS));

        if (column.getChildren().size() > 0)
        {
            DdmlLogger.println("Error: <column-definition> tag should not have children.");
            valid = false;
        }

        // The inherited m_dbmsTag restricts the column to one DBMS; an identity type is rejected
        // only when that tag is oracle, ignoring case.
        String dbType = m_dbmsTag;
        if (dbType != null && dbType.equalsIgnoreCase("oracle")
                && column.getAttributeValue(dataTypeS).equalsIgnoreCase(identityS))
        {
            DdmlLogger.println("Error: Table " + motherTable.getName() + " of dbms type 'Oracle' cannot have an identity column");
            valid = false;
        }

    }

    /**
     * Stores old-name when it is given. When it is absent, that is an error only if change-name
     * was true; otherwise m_oldName stays null.
     */
    private void setOldName(String oldName)
    {
        if (oldName == null)
        {
            if (isChangedName)
            {
                DdmlLogger.println("Must supply old-name attribute if you change column name");
                valid = false;
            }
            return;
        }
        m_oldName = oldName;

    }

    /**
     * An absent change-name leaves isChangedName at false.
     */
    private void setIsChangedName(String attributeValue)
    {
        if (attributeValue != null)
        {
            isChangedName = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
        }
    }

    /**
     * Extends the superclass's allowed attribute list with the column attributes; statisticable
     * columns also accept type and last-level.
     */
    protected List<String> getValidAttributesNames()
    {
        List<String> addValidAttribute = super.getValidAttributesNames();
        addValidAttribute.add(nameS);
        addValidAttribute.add(dataTypeS);
        addValidAttribute.add(dataLengthS);
        addValidAttribute.add(dataScaleS);
        addValidAttribute.add(nullableS);
        addValidAttribute.add(defaultValueS);
        addValidAttribute.add(baselineValueS);
        addValidAttribute.add("source");
        addValidAttribute.add(normalizedS);
        addValidAttribute.add(createIndexS);
        addValidAttribute.add(i3otherS);
        addValidAttribute.add(changeNameS);
        addValidAttribute.add(oldNameS);
        addValidAttribute.add(loadToPwS);
        addValidAttribute.add(shouldTruncatedS);
        if (this instanceof StatisticableColumn)
        {
            addValidAttribute.add("type");
            addValidAttribute.add("last-level");
        }

        return addValidAttribute;
    }

    /**
     * Stores the name, then, unless the table uses limited validation, derives nameWithoutShortcut
     * either from the regular-expression capture or by dropping the first five characters. A name
     * that fails the pattern is logged and returns early, leaving nameValidity unchanged.
     */
    private void setName(String inputName)
    {
        if (inputName == null)
        {
            DdmlLogger.println("Error: Missing name attribute in <column-definition> tag.");
            valid = false;
            return;
        }

        name = inputName;
        if (!(motherTable.isLimitedValidation()))
        {
            if (ParametersLoader.getInstance().shouldUseRE())
            {
                // When the table has a shortcut, the name must match the pattern: shortcut ORD
                // rejects CUST_ID but accepts ORD_CUST_ID.
                if (motherTable.getShortcut() != null && !columnNameRegExp.match(name))
                {
                    DdmlLogger.println("Error: Column name " + name + " is invalid.");
                    valid = false;
                    return;
                }
                else
                    nameWithoutShortcut = columnNameRegExp.getParen(1);
            }
            else
            {
                // Takes everything after the first five characters, with no check against the
                // shortcut.
                nameWithoutShortcut = name.substring(5);
            }
        }
        // Also reached under limited validation, so the pattern is released on every path that
        // does not return early.
        columnNameRegExp = null;
        nameValidity = true;
    }

    /**
     * Accepts normalized only on an INTEGER column whose data-length attribute is exactly 9. The
     * value must start with the same two letters as the table name (case ignored) and end with _N.
     * For table ORDERS, ORCUST_N is accepted, while CUCUST_N fails the prefix check.
     */
    private void setNormalized(String inputNormalized, Element column)
    {
        if (inputNormalized == null)
        {
            normalizedValue = null;
            return;
        }
        else if (column.getAttributeValue(dataTypeS).equalsIgnoreCase("INTEGER")
                && column.getAttributeValue(dataLengthS).equalsIgnoreCase("9"))
        {
            if (!(motherTable.getName().substring(0, 2).equalsIgnoreCase(inputNormalized.substring(0, 2))))
            {
                DdmlLogger.println("Error: The normalized column attribute  isn't define in the same table type as the mother table");
                valid = false;
            }
            else if (!(column.getAttributeValue(normalizedS).endsWith("_N")))
            {
                DdmlLogger.println("Error : Normalized attribute name " + column.getAttributeValue(normalizedS)
                        + "  must  be applied to valid normalized table name");
                valid = false;
            }

            else
            {
                normalizedValue = inputNormalized;

            }
        }
        else
        {
            DdmlLogger.println("Error : Normalized attribute cann't be applied to column different than integer with length 9");
            valid = false;
        }
    }

    /**
     * Builds an index-definition element for the normalized column and adds it to the mother
     * table's index list. It runs only when normalized was accepted and create-index is present.
     */
    private void setCreateNormalizationColumnIndex(String inputValue)
    {
        if (normalizedValue == null || inputValue == null)
            return;
        String indexName = null;
        Element idIndex = new Element("index-definition");
        // The index name is the create-index value cut to at most 28 characters, plus the last two
        // characters of the table name. IDX_CUST on table ORD_TB gives IDX_CUSTTB, and the result
        // never exceeds 30 characters.
        indexName = inputValue.substring(0, Math.min(inputValue.length(), 28));
        indexName += motherTable.getName().substring(motherTable.getName().length() - 2);

        idIndex.setAttribute("name", indexName);
        idIndex.setAttribute("unique", "FALSE");

        idIndex.setAttribute("primary", "FALSE");
        idIndex.setAttribute("clustered", "FALSE");

        // A single-column ascending index on this column's name, set as non-unique, non-primary
        // and non-clustered.
        String idColumnsOrder = name + " " + "ASC";

        idIndex.setAttribute("columns-order", idColumnsOrder);

        motherTable.indexElements.add(idIndex);
    }

    private void setBaselineValue(String inputValue)
    {
        if (inputValue == null)
        {

            baselineValue = null;
            return;
        }
        baselineValue = inputValue;
    }

    public String getBaselineValue()
    {
        return baselineValue;
    }

    public String getNormalizedValue()
    {
        return normalizedValue;
    }

    /**
     * The null attribute is required and its text is parsed by BooleanUtil. A value it rejects
     * with IllegalArgumentException is logged and leaves m_nullable at false.
     */
    protected void setNullable(String inputNullable)
    {
        if (inputNullable == null)
        {
            DdmlLogger.println("Error: Missing null attribute in <column-definition> tag of " + name + ".");
            valid = false;
            return;
        }

        try
        {
            m_nullable = BooleanUtil.convertBooleanStringToBoolean(inputNullable);
        }
        catch (IllegalArgumentException e)
        {
            DdmlLogger.println("Error: Encounter invalid null value: " + inputNullable + ". Expected: TRUE or FALSE.");
            valid = false;
        }
    }

    public void setNullable(boolean nullable)
    {
        m_nullable = nullable;
    }

    /**
     * Empty here, so m_notLogged stays false unless a subclass overrides this.
     */
    protected void setNotLogged(String inputNotLogged)
    {
    }

    protected void setNotLogged(boolean notLogged)
    {
    }

    /**
     * Empty here, so m_dataLengthUnits stays null unless a subclass overrides this.
     */
    protected void setDataLengthUnits(String inputDataLengthUnits)
    {
    }

    public boolean isNullable()
    {
        return m_nullable;
    }

    abstract public String getDataType();

    abstract public boolean requiresDataLength();

    /**
     * Empty here; subclasses fill dataType, dataLength and dataScale, which the upgrade
     * comparisons read.
     */
    protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
    {

    }

    /**
     * A null value keeps the earlier i3other.
     */
    protected void setI3other(String inputI3other)
    {
        if (inputI3other == null)
        {
            return;
        }
        i3other = inputI3other;
    }

    /**
     * An absent attribute means load, so columns load by default.
     */
    protected void setLoadToPW(String inputLoadToPW)
    {
        if (inputLoadToPW == null)
        {
            loadToPw = true;
        }
        else
            loadToPw = BooleanUtil.convertBooleanStringToBoolean(inputLoadToPW);
    }

    protected void setLoadToPW(boolean inputLoadToPW)
    {
        loadToPw = inputLoadToPW;
    }

    public boolean shouldLoadToPw()
    {
        return loadToPw;
    }

    public String getI3other()
    {
        return i3other;
    }

    /**
     * Empty here, so defaultValue stays null unless a subclass sets it. That turns off the
     * default-change checks and the SQL Server default-constraint handling.
     */
    public void setDefault(String inputDefault)
    {
    }

    abstract public String getDBMSSpecificOnlyDataType(String dbms, String version);

    /**
     * Stores the raw attribute text, null when the attribute is absent; no parsing happens here.
     */
    public void setTruncated(String inputTruncated)
    {
        m_truncateMethod = inputTruncated;
    }

    public String getTruncated()
    {
        return m_truncateMethod;
    }

    public String getName()
    {
        return name;
    }

    public String getNameWithoutShortcut()
    {
        return nameWithoutShortcut;
    }

    void setNameValidity(boolean inputValidity)
    {
        nameValidity = inputValidity;
    }

    boolean getNameValidity()
    {
        return nameValidity;
    }

    /**
     * A null source leaves the field unchanged.
     */
    public void setSource(String inputSource)
    {
        if (inputSource != null)
        {
            source = inputSource;
        }

    }

    public Integer getDataLength()
    {
        return dataLength;
    }

    public int getDataScale()
    {
        return dataScale;
    }

    public String getDefault()
    {
        return defaultValue;
    }

    abstract public String getDBMSSpecificDataType(String dbms, String version);

    /**
     * Returns the nullability suffix with its leading space: " NOT NULL" when not nullable, "
     * NULL" when nullable, and an empty string for a nullable column on udb.
     */
    protected String getNullability(String dbms, String version)
    {
        if (m_nullable)
        {
            if (dbms.equalsIgnoreCase("udb"))
            {
                return "";
            }
            else
                return " NULL";
        }
        return " NOT NULL";
    }

    protected String getDBMSSpecificNotLoggedAttr(String dbms, String version)
    {
        return "";
    }

    public String getSource()
    {
        return source;
    }

    abstract public String getDBMSSpecificDefault(String dbms, String version);

    /**
     * Returns an empty string when the column is tagged for another DBMS or installation type.
     * Otherwise it joins name, type, default, nullability and not-logged parts with no separators,
     * so subclass parts must supply their own leading spaces, as getNullability does.
     */
    public String getDDL(String dbms, String version, String installationType)
    {
        String result = "";

        if (m_dbmsTag != null)
        {
            if (!m_dbmsTag.equalsIgnoreCase(dbms))
            {
                return result;
            }
        }
        if (m_installationType != null)
        {
            if (!m_installationType.equalsIgnoreCase(installationType))
            {
                return result;
            }
        }
        result = getName() + " " + getDBMSSpecificDataType(dbms, version) + getDBMSSpecificDefault(dbms, version)
                + getNullability(dbms, version) + getDBMSSpecificNotLoggedAttr(dbms, version);

        return result;
    }

    public String getDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript,
            String installationType)
    {
        return "";
    }

    /**
     * Emits ALTER TABLE ... DROP COLUMN for the given table name. On SQL Server, when this column
     * has a default, the default-constraint removal batch comes first. Returns an empty string
     * when isUpgradeRequired rejects the DBMS, installation type or version.
     */
    public String getDropDDLForUpgrade(String dbms, String version, String delimiter, String indentation,
            boolean inScript, String installationType, String tableName)
    {
        if (!isUpgradeRequired(dbms, installationType,version))
        {
            return "";
        }
        StringBuffer sqlText = new StringBuffer();
        if (dbms.equalsIgnoreCase("mssql") && this.defaultValue != null)
        {
            // The batch finds constraints by this column's name and the mother table's name, not
            // by the tableName parameter.
            sqlText.append(getDropOldConstraintNotStatistic());
            DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        }

        sqlText.append("ALTER TABLE " + tableName + " DROP COLUMN " + getName());

        DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);

        return sqlText.toString();
    }

    /**
     * Builds a T-SQL batch that, inside one transaction, walks a cursor over
     * sys.default_constraints joined to sys.columns and sys.objects. It selects this column on the
     * user table whose name matches the mother table name through LIKE, and executes each
     * generated alter table ... drop constraint statement.
     */
    private Object getDropOldConstraintNotStatistic()
    {
        return "begin tran\n"
                + "declare @l_SQL VarChar(1000)\n"
                + "declare objects_cs cursor for\n"
                + "select \n"
                + "     'alter table ' + object_name(d.parent_object_id) + ' drop constraint ' + d.name from  sys.default_constraints d,\n"
                + "       sys.columns c,\n"
                + "      sys.objects o\n"
                + "where c.column_id = d.parent_column_id\n"
                + "      and c.name = '"
                + name
                + "'\n"
                + "      and c.object_id = d.parent_object_id \n"
                + "      and d.parent_object_id = o.object_id\n"
                + "      and o.name like '"
                + motherTable.getName()
                + "'\n"
                + "      and o.type_desc = 'USER_TABLE'\n"
                + "      and o.object_id = c.object_id\n"
                + "open objects_cs\n"
                + "fetch objects_cs into @l_SQL\n"
                + "while (@@FETCH_STATUS = 0) begin\n"
                + "exec (@l_SQL)\n" + "fetch objects_cs into @l_SQL\n" + "end\n" + "close objects_cs\n" + "deallocate objects_cs\n" + "commit\n";
    }

    /**
     * Builds the upgrade SQL against the old definition. A missing old column gives an add
     * statement and a different name gives a rename. Changed type, length, units, scale,
     * nullability, logging or default give an Oracle MODIFY or a SQL Server sequence; other DBMSs
     * get no modify statement.
     */
    public Object getUpgradeDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation,
            boolean inScript, String installationType, Column oldColumn)
    {
        if (!isUpgradeRequired(dbms, installationType, version))
        {
            return "";
        }
        StringBuffer sqlText = new StringBuffer();
        boolean isChangedSchema = false;
        if (oldColumn == null)
        {
            sqlText.append(getAlterAddColumn(dbms, version, usePartition, delimiter, indentation, inScript, installationType,
                    oldColumn));
            return sqlText.toString();
        }

        if (!(this.getName().equals(oldColumn.getName())))
        {
            sqlText.append(getAlterName(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldColumn));
        }

        // Type, units and default count as changed only when this column's value is non-null, and
        // length only when both lengths are known. Going from a value to null is therefore not
        // detected here.
        boolean notSameDataType = this.dataType != null && !this.dataType.equals(oldColumn.dataType);
        boolean notSameDataLength = this.dataLength != null && oldColumn.dataLength != null
                && this.dataLength.intValue() != oldColumn.dataLength.intValue();
        boolean notSameDataLengthUnits = this.m_dataLengthUnits != null && !this.m_dataLengthUnits.equals(oldColumn.m_dataLengthUnits);
        boolean notSameDataScale = this.dataScale != oldColumn.dataScale;

        // The data type text is blank unless one of the four type attributes differs, so the
        // Oracle MODIFY restates the type only when it changed.
        String alterDataTypeS = (notSameDataType || notSameDataLength || notSameDataLengthUnits || notSameDataScale) ? getDBMSSpecificDataType(
                dbms, version) : "";

        boolean notSameNullable = this.m_nullable != oldColumn.m_nullable;
        String alterNullS = null; // On Oracle the NULL definition is part of the alter only if it changed.
        if (dbms.equalsIgnoreCase("oracle"))
        {
            alterNullS = (notSameNullable) ? getNullability(dbms, version) : "";
        }
        else
        {
            alterNullS = getNullability(dbms, version);
        }

        boolean notSameNoLogged = this.m_notLogged != oldColumn.m_notLogged;
        // Blank unless m_notLogged changed.
        String alterNoLogS = (notSameNoLogged) ? getDBMSSpecificNotLoggedAttr(dbms, version) : "";

        boolean notSameDefaultValue = this.defaultValue != null && !this.defaultValue.equals(oldColumn.defaultValue);

        isChangedSchema = notSameDataType || notSameDataLength || notSameDataLengthUnits || notSameDataScale || notSameNullable
                || notSameNoLogged;
        // The Oracle MODIFY always carries the default clause, even when only the type or
        // nullability changed.
        if (dbms.equalsIgnoreCase("oracle") && (isChangedSchema || notSameDefaultValue))
        {
            sqlText.append("ALTER TABLE " + motherTable.getName() + " MODIFY (" + getName() + " " + alterDataTypeS
                    + getDBMSSpecificDefault(dbms, version) + alterNullS + alterNoLogS + ")");
            DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        }
        else if (dbms.equalsIgnoreCase("mssql") && (isChangedSchema || notSameDefaultValue))
        {
            getUpgradeDdlSqlServer(dbms, version, delimiter, inScript, oldColumn, sqlText, alterNullS, alterNoLogS, isChangedSchema);
        }

        return sqlText.toString();
    }

    /**
     * Appends to sqlText in place. When the old column had a default, its constraints are dropped
     * before the alter column, and a default for this column is added afterwards under the same
     * condition.
     */
    private void getUpgradeDdlSqlServer(String dbms, String version, String delimiter, boolean inScript, Column oldColumn,
            StringBuffer sqlText, String alterNullS, String alterNoLogS, boolean isChangedSchema)
    {
        if (oldColumn.defaultValue != null)
        {
            sqlText.append(getDropOldConstraintNotStatistic());
            DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        }

        if (isChangedSchema)
        {
            // Uses the full data type rather than only the changed parts, because SQL Server's
            // alter column must restate the type.
            sqlText.append("alter table " + motherTable.getName() + " alter column " + getName() + " "
                    + getDBMSSpecificDataType(dbms, version) + alterNullS + alterNoLogS);
            DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        }
        if (oldColumn.defaultValue != null)
        {
            sqlText.append("alter table " + motherTable.getName() + " add  " + getDBMSSpecificDefault(dbms, version) + " for "
                    + getName());
            DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        }
    }

    
    /**
     * Renames oldColumn's name to this name, with RENAME COLUMN on Oracle or sp_rename on SQL
     * Server; any other DBMS gets an empty string.
     */
    private String getAlterName(String dbms, String version, boolean usePartition, String delimiter, String indentation,
            boolean inScript, String installationType, Column oldColumn)
    {
        StringBuffer sqlText = new StringBuffer();

        if (dbms.equalsIgnoreCase("oracle"))
        {
            sqlText.append("alter table " + motherTable.getName() + " RENAME COLUMN " + oldColumn.getName() + " TO " + this.getName());
            DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
        }
        else if (dbms.equalsIgnoreCase("mssql"))
        {
            sqlText.append("sp_rename '" + motherTable.getName() + "." + oldColumn.getName() + "', '" + this.getName() + "' ,'COLUMN'");
            DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);

        }

        return sqlText.toString();
    }


    /**
     * Wraps the column DDL in parentheses only for Oracle, so other dialects get alter table T add
     * followed by the bare getDDL text.
     */
    private String getAlterAddColumn(String dbms, String version, boolean usePartition, String delimiter, String indentation,
            boolean inScript, String installationType, Column oldColumn)
    {
        String parenthesisOpen = "";
        String parenthesisClose = "";
        StringBuffer sqlText = new StringBuffer();
        if (dbms.equalsIgnoreCase("oracle"))
        {
            parenthesisOpen = "(";
            parenthesisClose = ")";
        }

        sqlText.append("alter table " + motherTable.getName() + " add " + parenthesisOpen + getDDL(dbms, version, installationType)
                + parenthesisClose);
        DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);

        return sqlText.toString();
    }

    public boolean getIsChangedName()
    {
        return isChangedName;

    }

    public String getOldName()
    {
        return m_oldName;
    }

    /**
     * Same null-guarded default comparison as in getUpgradeDDL.
     */
    private boolean checkIfNotSameDefaultValue(Column oldColumn)
    {
        boolean notSameDefaultValue = this.defaultValue != null && !this.defaultValue.equals(oldColumn.defaultValue);
        return notSameDefaultValue;
    }

    /**
     * Applies the same tests as getUpgradeDDL, in the same null-guarded form, and returns true at
     * the first difference. Keeping the two in step keeps the changeset aligned with the SQL that
     * is generated.
     */
    public boolean checkIfColumnChanged(Column oldColumn, String dbmsTag, String dbms, String installationType, String version)
    {

        if (!isUpgradeRequired(dbms, installationType,version))
        {
            return false;// since type of upgrade is not matched
        }

        if (oldColumn == null)
            return true; // This new column - should be in changeset

        if (!(this.getName().equals(oldColumn.getName())))
        {
            return true;
        }

        if (this.dataType != null && !this.dataType.equals(oldColumn.dataType))
        {
            return true;
        }

        if (this.dataLength != null && oldColumn.dataLength != null
                && this.dataLength.intValue() != oldColumn.dataLength.intValue())
        {
            return true;
        }

        if (this.m_dataLengthUnits != null && !this.m_dataLengthUnits.equals(oldColumn.m_dataLengthUnits))
        {
            return true;
        }

        if (this.dataScale != oldColumn.dataScale)
        {
            return true;
        }

        if (this.m_nullable != oldColumn.m_nullable)
        {
            return true;
        }
        if (this.m_notLogged != oldColumn.m_notLogged)
        {
            return true;
        }

        if (checkIfNotSameDefaultValue(oldColumn))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the column name, which is null if the name attribute was missing.
     */
    public String toString()
    {
        return name;
    }

}
