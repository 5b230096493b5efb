/*
 * Validates and renders a NUMBER column definition. setDataTypeAndLength accepts an optional
 * positive length and no scale. setDefault accepts NULL only for nullable columns and otherwise
 * only int-sized whole numbers. Each failure logs through DdmlLogger and clears the inherited
 * valid flag, and getDBMSSpecificDataType keeps NUMBER on Oracle but maps the length to an integer
 * type family elsewhere.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class NumberColumn extends Column
{
  public NumberColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }

  public NumberColumn() { }

  /**
   * The checks run in order and stop at the first failure, so a bad length hides any scale error.
   */
  protected void setDataTypeAndLength(String inputDataType,
    String inputDataLength, String inputDataScale)
  {
    if (inputDataType == null) {
      DdmlLogger.println(
        "Error: Missing data-type attribute in <column-definition> tag.");
      valid = false; return;
    }

    if (! inputDataType.equalsIgnoreCase("NUMBER")) {
      DdmlLogger.println("Internal Error: Wrong data type \""
        + inputDataType
        +"\" received in Column derived class: \""+getClass().getName()+"\".");
      valid = false; return;
    }

    dataType = inputDataType;

    try {
      if (inputDataLength != null) {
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
   * Unlike IntegerColumn there is no IDENTITY case, and the default is parsed as an int.
   * "2147483647" passes, while "3000000000" or "1.5" is logged and valid is cleared.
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

    try {
      Integer.parseInt(inputDefault);
      defaultValue = inputDefault;
    } catch (NumberFormatException e) { // default is not a whole number
      DdmlLogger.println("Error: default attribute value: \"" +
	inputDefault +"\""+ " conflicts with " + "data-type" + " attribute value: " +
	  "\"" + dataType + "\".");
      valid = false;
    }
  }

  public String getDataType() {
    return "NUMBER";
  }

  public boolean requiresDataLength() {
    return false;
  }

  /**
   * Oracle keeps NUMBER, adding (n) when a length exists. Elsewhere a missing length gives
   * INTEGER; otherwise length 2 gives TINYINT on mssql but SMALLINT on others, 9 gives INTEGER, 19
   * gives BIGINT and 20 gives NUMERIC(20).
   */
  public String getDBMSSpecificDataType(String dbms, String version)
  {
    if (dbms.equalsIgnoreCase("oracle")) {
      if (getDataLength() == null) return "NUMBER";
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

  public String getDBMSSpecificDefault(String dbms, String version)
  {
    if (defaultValue == null) {
	return "";
    }

    // Numbers and the NULL marker go out unquoted, for example " DEFAULT 10".
    return " DEFAULT " + getDefault();
  }

  /**
   * DBMS dependant data type WITHOUT length.
   */
  public String getDBMSSpecificOnlyDataType(String dbms, String version)
  {
    // On non-Oracle systems the bare type is INTEGER, even where getDBMSSpecificDataType chooses
    // SMALLINT or BIGINT for the same column.
    if (dbms.equalsIgnoreCase("oracle")) return "NUMBER";
    else return "INTEGER";
  }
}
// EOF
