package com.sydalia.fs.repgen.udr;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Alternative encapsulates alternative way of presenting data of DataObject in case dependency
 * rule is satisfied.
 */
public class Alternative {
  // alternative select field for representing the object
  private String select;
  // table that should be added to outer most query
  private Table table;
  // join condition to be added to outer query
  private String condition;
  // optional dependency expression, if this yield to false, the alternative
  // representation of the object in useless
  private Dependency dependency;
  // tables that needs to be added to outer query, but not directly related to the object
  private ArrayList<String> otherTables = new ArrayList<String>();

  public Alternative(Element alt, String techCode) {
    select = alt.getAttributeValue("select");

    String tableStr = alt.getAttributeValue("table");
    // An empty table attribute is treated like a missing one; a named but unknown table is a
    // configuration error.
    if (tableStr != null && tableStr.length() != 0) {
      table = Table.getTable(tableStr, techCode);
      if (table == null) {
        throw new IllegalArgumentException("Table with name " + tableStr + " is undefined");
      }
    }

    String otherTablesStr = alt.getAttributeValue("otherTables");
    if (otherTablesStr != null) {
      // Table names may be separated by spaces, tabs, newlines or commas, in any run, so "a, b"
      // gives two entries.
      String[] otherTablesStrArr = otherTablesStr.trim().split("[ \t\n,]+");
      for (int i = 0; i < otherTablesStrArr.length; i++) {
        otherTables.add(otherTablesStrArr[i]);
      }
    }

    // The element text is the join condition; blank text means no condition, stored as null.
    condition = alt.getTextTrim();
    if (condition.length() == 0) {
      condition = null;
    }
    String dependRef = alt.getAttributeValue("depend");
    if (dependRef != null) {
      // The dependency is looked up by name; a missing depend attribute leaves it null, which
      // makes the alternative always selectable.
      dependency = Dependency.getDependency(dependRef);
    }
  }

  /**
   * Determines whether this alternative representation of the object can be selected.
   *
   * @param subreport as queried report
   * @return true, if it can be selected
   */
  public boolean canBeSelected(UserSelection subreport) {
    if (dependency == null) {
      return true;
    }

    return dependency.isTrue(subreport);
  }

  /**
   * Expression for selecting the object/field, that represents this the object
   *
   * @return String
   */
  public String getSelectField() {
    return select;
  }

  /**
   * Table that needs to be joined to table for representing the object
   *
   * @return Table
   */
  public Table getTable() {
    return table;
  }

  /**
   * Condition of joining the table for representing this object
   *
   * @return String
   */
  public String getCondition() {
    return condition;
  }

  /**
   * Additional tables that do not need to be added to the main FROM, but should be add to outer
   * FROM
   *
   * @return ArrayList
   */
  public ArrayList<String> getOtherTables() {
    return otherTables;
  }

  /**
   * Returns dependency explaining words
   * 
   * @return String
   */
  public String getDependency() {
    // Only valid when a depend attribute was given; otherwise dependency is null and this throws
    // NullPointerException.
    return dependency.getConditionsMsg();
  }
}
