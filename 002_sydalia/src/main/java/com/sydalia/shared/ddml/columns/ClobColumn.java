/*
 * Validates and renders a CLOB column definition and acts as the base for BlobColumn. Beyond the
 * type, length and scale checks, it accepts two extra attributes: a not-logged flag and
 * data-length-units. The units are appended directly to the length in the udb type text, and the
 * flag adds a NOT LOGGED clause only for udb. getDBMSSpecificDataType adds no length suffix for
 * any DBMS; the type text comes entirely from getDBMSSpecificOnlyDataType, so subclasses change
 * the output by overriding that method alone.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import java.util.List;

import org.jdom.Element;

public class ClobColumn extends Column
{

    // Constructor
    public ClobColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn, inputMotherTable);
    }

    public ClobColumn()
    {
        super();
    }

    /**
     * The list returned by the superclass is extended in place with the two attribute names this
     * class reads, then returned.
     */
    protected List<String> getValidAttributesNames() 
    {
        List<String> validAttributeName = super.getValidAttributesNames();
        validAttributeName.add( "not-logged" );
        validAttributeName.add( "data-length-units"); // units appended to the data length
        return validAttributeName;
    }

    /**
     * Unlike CharColumn, a missing data-length gets its own message here, and a non-integer length
     * returns before the scale check.
     */
    protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
    {
        if (inputDataType == null)
        {
            DdmlLogger.println("Error: Missing data-type attribute in <column-definition> " + "tag.");

            this.valid = false;
        }
        else if (!inputDataType.equalsIgnoreCase("CLOB"))
        {
            DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType
                    + "\" received in Column derived class: \"" + this.getClass().getName() + "\".");

            this.valid = false;
        }
        else
        {
            this.dataType = inputDataType;

            if (inputDataLength == null)
            {
                DdmlLogger.println("Error: Data type " + this.dataType + " should include the "
                        + "data-length" + " attribute.");

                this.valid = false;
            }
            else
            {
                try
                {
                    this.dataLength = Integer.valueOf(inputDataLength);
                }
                catch (NumberFormatException E)
                {
                    DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: "
                            + inputDataLength + " for " + this.name + ".");

                    this.valid = false;
                    return;
                }

                if (inputDataScale != null)
                {
                    DdmlLogger.println("Error: Data type " + this.dataType + " should not have the "
                            + "data-scale" + " attribute.");

                    this.valid = false;
                }
            }
        }
    }

    /**
     * Any default other than NULL is accepted unchecked; unlike CharColumn, it is not compared
     * with the data-length.
     */
    public void setDefault(String inputDefault)
    {
        if (inputDefault == null)
            this.defaultValue = null;
        else if (inputDefault.equalsIgnoreCase("NULL"))
        {
            if (this.m_nullable)
                this.defaultValue = "NULL";
            else
            {
                DdmlLogger.println("Error: Column " + this.name + " is not nullable while default is \"" + inputDefault + "\".");

                this.valid = false;
            }
        }
        else
            this.defaultValue = inputDefault;

    }

    public String getDataType()
    {
        return "CLOB";
    }

    public boolean requiresDataLength()
    {
        // requires a length attribute.
        return true;
    }

    /**
     * NULL is emitted unquoted and any other default in single quotes, for example " DEFAULT
     * 'abc'".
     */
    public String getDBMSSpecificDefault(String dbms, String dbms_version)
    {
        if (this.getDefault() == null)
            return "";
        else if (this.getDefault().equalsIgnoreCase("NULL"))
            return " DEFAULT " + this.getDefault();
        else
            return " DEFAULT '" + this.getDefault() + "'";
    }

    /**
     * For udb, a length of 2 with units "G" gives "CLOB(2G)"; result starts as an empty string, so
     * an unrecognised DBMS yields "".
     */
    public String getDBMSSpecificOnlyDataType(String dbms, String dbms_version)
    {
        String result = "";
        if( dbms.equalsIgnoreCase( "oracle" ) ) {
            result = "CLOB";
        }
        else if( dbms.equalsIgnoreCase( "udb" ) ) {
            result = "CLOB(" + this.getDataLength() + this.getDataLengthUnits() + ")";
        }
        else if( dbms.equalsIgnoreCase( "mssql" ) ) {
            result = "TEXT";
        }
        return result;
    }

    /**
     * Each of the three known DBMS names delegates to the overridable method above without adding
     * a length. Any other name leaves result null, whereas getDBMSSpecificOnlyDataType returns an
     * empty string in that case.
     */
    public String getDBMSSpecificDataType(String dbms, String dbms_version) {
        String result = null;
        if( dbms.equalsIgnoreCase( "oracle" ) ) {
            result = getDBMSSpecificOnlyDataType(dbms, dbms_version);
        }
        else if( dbms.equalsIgnoreCase( "udb" ) ) {
            result = getDBMSSpecificOnlyDataType(dbms, dbms_version);
        }
        else if( dbms.equalsIgnoreCase( "mssql" ) ) {
            result = getDBMSSpecificOnlyDataType(dbms, dbms_version);
        }
        return result;
    }


    /**
     * A null value leaves m_notLogged unchanged; a string BooleanUtil cannot parse is logged
     * together with the expected TRUE or FALSE and marks the column invalid.
     */
    protected void setNotLogged(String inputNotLogged)
    {
        if (inputNotLogged != null) {
            try {
                this.m_notLogged = BooleanUtil
                        .convertBooleanStringToBoolean(inputNotLogged);
            } catch (IllegalArgumentException e) {
                DdmlLogger.println("Error: Encounter invalid not-logged value: " + inputNotLogged + ". Expected: " + BooleanStatisticsColumn.TRUE + " or " + BooleanStatisticsColumn.FALSE + ".");
                this.valid = false;
            }
        }
    }

    /**
     * This overload sets the flag directly and does no parsing or validation.
     */
    protected void setNotLogged(boolean notLogged)
    {
        this.m_notLogged = notLogged;
    }

    /**
     * A null value keeps whatever units were stored before, so the udb type text keeps its
     * previous suffix.
     */
    protected void setDataLengthUnits(String inputDataLengthUnits)
    {
        if (inputDataLengthUnits != null) {
            this.m_dataLengthUnits = inputDataLengthUnits;
        }
    }

    /**
     * Returns " NOT LOGGED" only when the flag is set and the DBMS is udb, compared without regard
     * to case; every other combination gives an empty string.
     */
    protected String getDBMSSpecificNotLoggedAttr(String dbms, String version)
    {
        if( m_notLogged && dbms.equalsIgnoreCase( "udb" ) ) {
            return " NOT LOGGED";
        }
        else
            return "";
    }

    protected String getDataLengthUnits()
    {
        return this.m_dataLengthUnits;
    }

}
