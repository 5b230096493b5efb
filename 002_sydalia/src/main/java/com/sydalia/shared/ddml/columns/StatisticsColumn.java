/*
 * Reads and checks the statistics attributes of a column element. These are the aggregation type,
 * where the first seven types require a matching name suffix, and an optional last-level literal
 * allowed only for type OTHER. All the work happens in the constructor because validate is empty,
 * and setType must run before setLastLevelLiteral since the latter reads getType. Errors log
 * through DdmlLogger and clear the inherited valid flag. The typed statistics subclasses wrap an
 * instance and forward getType and getLastLevelLiteral to it, while its own SQL type methods
 * return null.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class StatisticsColumn
extends Column
implements StatisticableColumn
{

  private String type = null;
  private String lastLevelLiteral = null;
  public static final String typeS = "type";
  public static final String lastLevelS = "last-level";

  public final static String sumS = "SUM";
  public final static String maxS = "MAX";
  public final static String minS = "MIN";
  public final static String avgS = "AVG";
  public final static String continuedS = "CONTINUED";
  public final static String notEndedS = "NOT_ENDED";
  public final static String mixS = "MIX";

  public final static String identifierS = "IDENTIFIER";
  public final static String dateS = "DATE";
  public final static String otherS = "OTHER";

  /**
   * validTypes and requiresSuffix are parallel by index, and suffixes lines up with the first
   * seven entries. suffixes is read only where requiresSuffix is true, so its shorter length is
   * never overrun.
   */
  private static final String validTypes[] = {
    sumS, maxS, minS, avgS, mixS, continuedS,
      notEndedS, identifierS, dateS, otherS
  };
  private static final boolean requiresSuffix[] = {
    true, true, true, true, true, true, true, false, false, false
  };
  private static final String[] suffixes = {
    "_"+sumS, "_"+maxS, "_"+minS, "_"+avgS, "_"+mixS, "_"+continuedS,
    "_"+notEndedS
  };

  public StatisticsColumn(Element inputStatisticsColumn)
  {
    setType(inputStatisticsColumn.getAttributeValue(typeS),
      inputStatisticsColumn.getAttributeValue("name"));
    setLastLevelLiteral(inputStatisticsColumn.getAttributeValue(lastLevelS));
  }

  public void validate(Element column) {}

  private void setType(String inputType, String inputName)
  {
    if (inputType == null) {
      DdmlLogger.println("Error: Missing type attribute in column "+
        "\""+inputName+"\" of a statistics table.");
      valid = false;
      return;
    }
    // Matching ignores case but the suffix test does not: type sum on column sales_SUM passes,
    // while on sales_sum it fails. The loop has no break, but the valid types are distinct, so at
    // most one matches.
    for (int i=0; i<validTypes.length; i++) {
      if (inputType.equalsIgnoreCase(validTypes[i])) {
	type = EnhancedString.upper(inputType);
	if (requiresSuffix[i]) {
	  if (inputName == null)
	    return; // To avoid nullPointerException in the following.
	  if (! inputName.endsWith(suffixes[i])) {
	    DdmlLogger.println("Error: Column with type attribute value of \""+
	      inputType+"\" should end with the suffix: \""+
		suffixes[i]+"\".");
	    setNameValidity(false);
	    valid = false;
	    return;
	  } else {
	    // Name is already known to have correct suffix => Do nothing here.
	  }
	}
      }
    }
    // type is still null here only when no entry matched.
    if (type == null) {
      DdmlLogger.println("Error: Encountered invalid value of <type> tag: "+
	inputType+".");
      valid = false;
    }
  }

  public String getType() {
    return type;
  }

  public String getLastLevelLiteral() {
    return lastLevelLiteral;
  }

  private void setLastLevelLiteral(String inputLastLevelLiteral)
  {
    if (inputLastLevelLiteral == null)
      return;
    // A null type left by a failed setType falls to the else branch, because
    // equalsIgnoreCase(null) is false.
    if (otherS.equalsIgnoreCase(getType())) {
      if ((isNullable() != true) && (getDefault() == null)) {
	// NOTE: we could also set the default value for this column
	//	 to be the last-level literal being put in;
	//	 that would make queries on this table easier ...
	setNullable(true);
      }
      // Check, if the appropriate <summary-literal> was defined ...
      for (int i=0; i<StatisticsTable.SUMMARY_LITERALS.length; i++) {
	// The literal is stored as written, case included, as long as it matches a SUMMARY_LITERALS
	// entry ignoring case.
	if (inputLastLevelLiteral.equalsIgnoreCase(StatisticsTable.SUMMARY_LITERALS[i])) {
	  lastLevelLiteral = inputLastLevelLiteral;
	  return;
	}
      }
      DdmlLogger.println("Error: Invalid last-level attribute value "+
      "\"type\" in column \""+name+".");
      valid = false;
    } else {
      DdmlLogger.println("Error: last-level attribute is valid only for "+
	"columns of type \"OTHER\".");
      valid = false;
    }
  }

  /**
   * This class has no SQL type of its own; it only carries statistics metadata for the typed
   * columns that wrap it.
   */
  public String getDataType() {
    return null;
  }

  public boolean requiresDataLength() {
    return false;
  }

  public String getDBMSSpecificDataType(String dbms, String version) {
    return null;
  }

  public String getDBMSSpecificOnlyDataType(String dbms, String version) {
    return null;
  }

  public String getDBMSSpecificDefault(String dbms, String version) {
    return null;
  }

  public static final int hourGroupLength = 4;

}
// EOF
