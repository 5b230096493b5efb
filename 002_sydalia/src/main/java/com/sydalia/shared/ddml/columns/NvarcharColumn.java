/*
 * Validates and renders an NVARCHAR column whose length is either a number or the word MAX.
 * Defaults are taken as text, with NULL allowed only on nullable columns. Failures log through
 * DdmlLogger and clear the inherited valid flag. The output names VARCHAR2 on Oracle and NVARCHAR
 * elsewhere, followed by the length or (MAX).
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class NvarcharColumn extends Column
{
  public NvarcharColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }

  public NvarcharColumn() { }

  protected void setDataTypeAndLength(String inputDataType,
    String inputDataLength, String inputDataScale)
  {
    if (inputDataType == null) {
      DdmlLogger.println(
	"Error: Missing data-type attribute in <column-definition> tag.");
      valid = false; return;
    }

    if (! inputDataType.equalsIgnoreCase("NVARCHAR")) {
      DdmlLogger.println("Internal Error: Wrong data type \""
	+inputDataType+"\" received in Column derived class: \""
	  +getClass().getName()+"\".");
      valid = false; return;
    }

    dataType = inputDataType;

    // A length is expected here: equalsIgnoreCase is called on it directly, and only
    // NumberFormatException is caught.
    try {
      // a length of MAX leaves dataLength unset
      if (! inputDataLength.equalsIgnoreCase("MAX")) {
        dataLength = Integer.valueOf(Integer.parseInt(inputDataLength));
      }
    } catch (NumberFormatException e) {
      DdmlLogger.println(
	"Error: Encountered non numeric or non integer data-length value: "
	  +inputDataLength+" for "+name+".");
      valid = false; return;
    }
    if (inputDataScale != null) {
      DdmlLogger.println("Error: Data type "+dataType+
	" should not have the "+"data-scale"+" attribute.");
      valid = false; return;
    }
  }

  /**
   * Non-null text other than NULL is stored verbatim. A NULL in any case is stored as "NULL" when
   * m_nullable is set; otherwise it is logged and valid is cleared.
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
    return "NVARCHAR";
  }

  public boolean requiresDataLength() {
    return true;
  }

  /**
   * A case-insensitive NULL goes out bare. Other text is quoted, so a default of hello gives "
   * DEFAULT 'hello'".
   */
  public String getDBMSSpecificDefault(String dbms, String version)
  {
    if (getDefault() == null) {
	return "";
    }

    if (getDefault().equalsIgnoreCase("NULL")) {
	return " DEFAULT " + getDefault();
    }
    return " DEFAULT '" + getDefault() + "'";
  }

  /**
   * DBMS dependant data type WITHOUT length.
   */
  public String getDBMSSpecificOnlyDataType(String dbms, String version)
  {
    if (dbms.equalsIgnoreCase("oracle")) {
	    return "VARCHAR2";
    } else {
	    return "NVARCHAR";
    }
  }

  /**
   * For example, a length of 50 on oracle yields VARCHAR2(50), and MAX on mssql yields
   * NVARCHAR(MAX).
   */
  public String getDBMSSpecificDataType(String dbms, String version)
  {
    // no data length means the column was declared with MAX
    if (dataLength == null) {
    	return getDBMSSpecificOnlyDataType(dbms, version) + "(MAX)"; 
    } else {
    	return getDBMSSpecificOnlyDataType(dbms, version) + "(" + dataLength + ")";
    }
  }
}

// EOF
