package com.sydalia.fs.repgen.udr;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * A join from a table to another, as a table of the DB mapping describes it: the other table,
 * the condition, the further tables that the condition names and, optionally, the field that
 * normalizes the join in the outer query while its dependency holds.
 */
public class Join {
  private String toTableName;
  private String condition;
  private ArrayList<String> otherTables = new ArrayList<String>();
  private String normField;
  private Dependency dependency;

  /**
   * @param otherTablesStr table names separated by commas or blanks, or null
   * @param dependRef the dependency of the normalized field, or null when it always holds
   */
  public Join(String toTable, String condition, String otherTablesStr, String normField, String dependRef) {
    toTableName = toTable;
    // A blank condition is stored as null, so callers test for null and never for "".
    this.condition = condition == null || condition.trim().length() == 0 ? null : condition;
    if (otherTablesStr != null && otherTablesStr.trim().length() != 0) {
      // "a, b c" gives the tables a, b and c.
      String[] names = otherTablesStr.trim().split("[ \t\n,]+");
      for (int i = 0; i < names.length; i++) {
        otherTables.add(names[i]);
      }
    }
    this.normField = normField;
    // With no dependency, getNormField always returns normField, which may itself be null.
    if (dependRef != null) {
      dependency = Dependency.getDependency(dependRef);
    }
  }

  /**
   * A join element: the other table in "table", the condition as text, and the optional
   * "otherTables", "normField" and "depend" attributes.
   */
  public Join(Element join) {
    // getTextTrim gives "" for an element without text, which the other constructor turns into a
    // null condition.
    this(join.getAttributeValue("table"), join.getTextTrim(), join.getAttributeValue("otherTables"),
        join.getAttributeValue("normField"), join.getAttributeValue("depend"));
  }

  public String getToTableName() {
    return toTableName;
  }

  public Table getToTable() {
    return Table.getTable(toTableName);
  }

  public String getCondition() {
    return condition;
  }

  public ArrayList<String> getOtherTables() {
    return otherTables;
  }

  /**
   * The normalized field, or null when there is none or its dependency does not hold for the
   * selection.
   */
  public String getNormField(UserSelection us) {
    // Checked against each selection on every call; only the rule's parsing is cached.
    if (dependency != null && !dependency.isTrue(us)) {
      return null;
    }
    return normField;
  }
}
