/*
 * Validates and renders an INTEGER column definition from the DDML input. setDataTypeAndLength
 * checks the declared type, an optional positive length and the absence of a scale. setDefault
 * checks the default against nullability and whole-number form. Each failure logs through
 * DdmlLogger and clears the inherited valid flag. The get methods then turn the stored length and
 * default into DBMS-specific SQL text, where the length chooses among TINYINT, SMALLINT, INTEGER,
 * BIGINT and NUMERIC.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class IntegerColumn extends Column
{
  public IntegerColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }

  public IntegerColumn() { }

  /**
   * Each check returns right after it clears valid, so a bad length hides any scale error. The
   * type is stored as written, so "integer" stays lower case even though getDataType reports
   * "INTEGER".
   */
  protected void setDataTypeAndLength(String inputDataType,
    String inputDataLength, String inputDataScale)
  {
    if (inputDataType == null) {
      DdmlLogger.println(
        "Error: Missing data-type attribute in <column-definition> tag.");
      valid = false; return;
    }

    if (! inputDataType.equalsIgnoreCase("INTEGER")) {
      DdmlLogger.println("Internal Error: Wrong data type \""
        + inputDataType
        +"\" received in Column derived class: \""+getClass().getName()+"\".");
      valid = false; return;
    }

    dataType = inputDataType;

    try {
      if (inputDataLength != null) {
	// A length of "0" or "-3" parses but is refused just below, while "abc" or "5.5" throws and
	// lands in the catch.
	dataLength = Integer.valueOf(Integer.parseInt(inputDataLength));
	if (dataLength.intValue() < 1) {
	  DdmlLogger.println("Error: Data type "+dataType+
	    " should have "+"data-length"+" greater than 0.");
	  valid = false; return;
	}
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
   * Reads m_nullable, so nullability must be set before this runs. A NULL in any case is stored as
   * upper-case "NULL". A value beginning with IDENTITY (case-sensitive) is kept verbatim. Anything
   * else must parse as a long, so "-42" passes and "4.2" fails.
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
    }

    if (inputDefault.startsWith("IDENTITY")) {
      defaultValue = inputDefault;
      return;
    }

    try {
      Long.parseLong(inputDefault);
      defaultValue = inputDefault;
    } catch (NumberFormatException e) { // default is not a whole number
      DdmlLogger.println("Error: default attribute value: \"" +
	inputDefault +"\""+ " conflicts with " + "data-type" + " attribute value: " +
	  "\"" + dataType + "\".");
      valid = false;
    }
  }

  public String getDataType() {
    return "INTEGER";
  }

  public boolean requiresDataLength() {
    return true;
  }

  public String getDBMSSpecificDefault(String dbms, String version)
  {
    if (defaultValue == null) {
	return "";
    }
    
    if (defaultValue.startsWith("IDENTITY")) { // IDENTITY is emitted without DEFAULT
	return " " + defaultValue;
    }

    return " DEFAULT " + defaultValue;
  }

  /**
   * DBMS dependant data type WITHOUT length.
   */
  public String getDBMSSpecificOnlyDataType(String dbms, String version)
  {
    if (dbms.equalsIgnoreCase("oracle")) return "NUMBER";
    else return "INTEGER";
  }

  /**
   * Oracle gets NUMBER(n), or INTEGER when no length is set. Elsewhere the length picks the type:
   * 2 gives TINYINT on mssql but SMALLINT on others, 7 gives INTEGER, 15 gives BIGINT and 25 gives
   * NUMERIC(25).
   */
  public String getDBMSSpecificDataType(String dbms, String version)
  {
    if (dbms.equalsIgnoreCase("oracle")) {
      if (getDataLength() == null) return "INTEGER";
      else return "NUMBER("+getDataLength()+")";
    } else if (getDataLength() == null)
      return "INTEGER";
    else if (dbms.equalsIgnoreCase("mssql") && getDataLength().intValue() <= 2)
      return "TINYINT";
    else if (getDataLength().intValue() <= 4)
      return "SMALLINT";
    else if (getDataLength().intValue() <= 9)
      return "INTEGER";
    else if (getDataLength().intValue() <= 19)
      return "BIGINT";
    // for data lengths greater than 19, use NUMERIC
    else return "NUMERIC("+getDataLength()+")";
  }

}
// EOF
