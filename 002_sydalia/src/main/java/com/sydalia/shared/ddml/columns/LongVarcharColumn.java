/*
 * Checks and renders a LONG VARCHAR column. Only the declared type is validated, defaults are
 * accepted as text, and the output maps the type per DBMS with no length. Failures log through
 * DdmlLogger and clear the inherited valid flag.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class LongVarcharColumn extends Column
{
  public LongVarcharColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }

  public LongVarcharColumn() { }

  /**
   * The length and scale arguments are not examined at all, which matches requiresDataLength
   * returning false.
   */
  protected void setDataTypeAndLength(String inputDataType,
    String inputDataLength, String inputDataScale)
  {
    if (inputDataType == null) {
      DdmlLogger.println(
	"Error: Missing data-type attribute in <column-definition> tag.");
      valid = false; return;
    }

    if (! inputDataType.equalsIgnoreCase("LONG VARCHAR")) {
      DdmlLogger.println("Internal Error: Wrong data type \""
	+inputDataType+"\" received in Column derived class: \""
	  +getClass().getName()+"\".");
      valid = false; return;
    }

    dataType = inputDataType;
  }

  /**
   * Any non-null text is kept verbatim, except a NULL in any case. That value needs m_nullable and
   * is stored as upper-case "NULL".
   */
  public void setDefault(String inputDefault)
  {
    if (inputDefault == null) {
      defaultValue = null;
      return;
    }
    if (inputDefault.equalsIgnoreCase("NULL")) {
      if (m_nullable) {
	defaultValue = "NULL";
	return;
      } else {
	DdmlLogger.println("Error: Column "+name+" is not nullable while default is "+
	  "\""+inputDefault+"\".");
	valid = false;
	return;
      }
    } else {
      defaultValue = inputDefault;
    }
  }

  public String getDataType() {
    return "LONG VARCHAR";
  }

  public boolean requiresDataLength() {
    return false;
  }

  public String getDBMSSpecificDefault(String dbms, String version)
  {
    if (defaultValue == null) {
	return "";
    }

    // The exact comparison works because setDefault stores the null marker in upper case. Other
    // values are quoted, so a default of abc yields " DEFAULT 'abc'".
    if (defaultValue.equals("NULL")) {
	return " DEFAULT " + getDefault();
    }
    return " DEFAULT '" + getDefault() + "'";
  }

  /**
   * DBMS dependant data type WITHOUT length.
   */
  public String getDBMSSpecificOnlyDataType(String dbms, String version)
  {
    // An unknown DBMS name gets the literal text NOT SUPPORTED rather than an exception. A null
    // dbms throws.
    if (dbms.equalsIgnoreCase("oracle")) return "LONG";
    else if (dbms.equalsIgnoreCase("udb")) return "LONG VARCHAR";
    else if (dbms.equalsIgnoreCase("mssql")) return "TEXT"; // TEXT IS DEPRECATED!
    else return "NOT SUPPORTED"; // BEWARE: Might cause problems, look into it!
  }

  public String getDBMSSpecificDataType(String dbms, String version)
  {
    return getDBMSSpecificOnlyDataType(dbms, version);
  }
}
// EOF
