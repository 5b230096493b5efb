package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * The XmlColumn class extends Column for XML data type
 */
public class XmlColumn extends Column
{               
  /**
   * Constructs a XmlColumn from an XML Element and the table in which it belongs.
   */
  public XmlColumn(Element inputColumn, Table inputMotherTable)
  {
    super(inputColumn, inputMotherTable);
  }
  
  public XmlColumn()
  {
    super();
  }
  
  /**
   * Sets and validates data type and length
   */
  protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
  {
    // Checks run in order and stop at the first error, so only one message is logged per call.
    if (inputDataType == null)
    {
      DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
      valid = false;
      return;
    }

    if(!inputDataType.equalsIgnoreCase("XML"))
    {
      DdmlLogger.println("Internal Error: Wrong data type " + "\"" + inputDataType +  "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
      valid = false;
      return;
    }
    
    dataType = inputDataType;

    //Data type XML does not need inputDataLength.
    if(inputDataLength != null)
    {
      DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-length" + " attribute.");
      valid = false;
      return;
    }

    //Data type XML does not need inputDataScale.
    if(inputDataScale != null)
    {
      DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-scale" + " attribute.");
      valid = false;
      return;
    }
  }
  
  /**
   * Returns "XML".
   */
  public String getDataType()
  {
    return "XML";
  }
  
  /**
   * Returns a string representation of this XmlColumn's type without data length in the given vendor/version specific RDMS.
   */
  public String getDBMSSpecificOnlyDataType(String dbms, String version)
  {
    return "XML";
  }
  
  /**
   * Returns a string representation of this XmlColumn's type with data length in the given vendor/version specific RDMS.
   */
  public String getDBMSSpecificDataType(String dbms, String version)
  {
    return "XML";
  }
  

  /**
   * Returns a string representation of this XmlColumn's default value in the given vendor/version specific RDMS.
   */
  public String getDBMSSpecificDefault(String dbms, String version)
  {
    // XML columns never emit a DEFAULT clause, whatever default was read.
    return "";
  }
 
  /**
   * Returns false for XmlColumn.
   */
  public boolean requiresDataLength()
  {
    return false;
  }
  
}
