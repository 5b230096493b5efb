package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * The VarcharColumn class extends Column by adding data type specific attributes and validations relevant to VARCHAR columns.
 */
public class VarcharColumn extends Column
{               
  /**
   * Construct a VarcharColumn from an XML Element and mother table in which it belongs.
   */
  public VarcharColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }
  
  
  public VarcharColumn()
  {
    super();
  }
  
  /**
   * Sets and validates data type and length
   */
  protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
  {
    // Each failed check logs, clears valid and returns, so at most one error is reported per call
    // and later fields stay unset.
    if(inputDataType == null)
    {
      DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
      valid = false;
      return;
    }
    
    // Only the exact type name passes, ignoring case; a mismatch means this class was picked for
    // another type, hence the internal error.
    if(!inputDataType.equalsIgnoreCase("VARCHAR"))
    {
      DdmlLogger.println("Internal Error: Wrong data type " + "\"" + inputDataType +  "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
      valid = false;
      return;
    }
    
    dataType = inputDataType;

    // A null data-length throws NullPointerException here, which this catch does not handle.
    try
    {
      //allow 'MAX' value for column length; it is stored as a length of 4000
      if(inputDataLength.equalsIgnoreCase("MAX"))
        dataLength = 4000;
      else
        dataLength = Integer.parseInt(inputDataLength);
    }
    catch (NumberFormatException e)
    {
      // Parse failures leave dataLength unchanged, and the scale check below is skipped.
      DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " + inputDataLength + " for " + name + ".");
      valid = false;
      return;
    }

    //Data type VARCHAR does not need inputDataScale.
    if(inputDataScale != null)
    {
      DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-scale" + " attribute.");
      valid = false;
      return;
    }
  }
  
  /**
   * If inputDefault is "NULL", and column is nullable, set defaultValue to "NULL", else mark the column invalid.
   * 
   * If inputDefault is not "NULL" but length > data columnLength, mark the column invalid.
   * @param inputDefault
   */
  public void setDefault(String inputDefault)
  {
    if(inputDefault == null)
    {
      defaultValue = null;
      return;
    }
    
    // The literal NULL, in any case, is stored as the keyword and not treated as text, so it needs
    // no length check.
    if(inputDefault.equalsIgnoreCase("NULL"))
    {
      if(m_nullable)
      {
        defaultValue = "NULL";
        return;
      }
      else
      {
        DdmlLogger.println("Error: Column " + name + " is not nullable while default is \"" + inputDefault + "\".");
        valid = false;
        return;
      }
    }

    // The length check assumes dataLength has been set; with an empty value this unboxing would
    // throw. A default of exactly dataLength characters passes.
    if(inputDefault.length() > dataLength.intValue())
    {
      DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\"" + " is longer than specified " + "data-length" + " attribute value: " + dataLength + ".");
      valid = false;
      return;
    }

    defaultValue = inputDefault;
  }
  
  /**
   * Returns "VARCHAR".
   */
  public String getDataType()
  {
    return "VARCHAR";
  }
  
  /**
   * Returns true for VarcharColumn.
   */
  public boolean requiresDataLength()
  {
    return true;
  }
 
  /**
   * Returns a string representation of this VarcharColumn's default value in the given vendor/version specific RDMS.
   */
  public String getDBMSSpecificDefault(String dbms, String version)
  {
      if(getDefault() == null)
          return "";
      // The keyword NULL is written unquoted; any other default is wrapped in single quotes, e.g.
      // abc becomes DEFAULT 'abc'.
      if(getDefault().equalsIgnoreCase("NULL"))
          return " DEFAULT " + getDefault();
    
      return " DEFAULT \'" + getDefault() + "\'";
  }
  
  /**
   * Returns a string representation of this VarcharColumn's type without data length in the given vendor/version specific RDMS.
   */
  public String getDBMSSpecificOnlyDataType(String dbms, String version)
  {
    // Only the dbms name matters, compared ignoring case; version is ignored.
    if(dbms.equalsIgnoreCase("oracle"))
      return "VARCHAR2";
    else
      return "VARCHAR";
  }
  
  /**
   * Returns a string representation of this VarcharColumn's type with data length in the given vendor/version specific RDMS.
   */
  public String getDBMSSpecificDataType(String dbms, String version)
  {
    // The MAX length yields VARCHAR(4000) or VARCHAR2(4000).
    return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() + ")";
  }
}
