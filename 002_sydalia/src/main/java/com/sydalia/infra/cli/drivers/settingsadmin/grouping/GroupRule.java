/*
 * One rule of a grouping definition, holding the raw attribute strings from the import and
 * converting them only when stored. insertToInfraDb reuses a stored rule whose text equals the
 * name, or creates a new one. It then fills the definition id, text, type, indicators and custom
 * values, and calls update or add accordingly. Missing or empty indicators become true, and
 * missing or empty custom values become null.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

public class GroupRule extends DialogEntityRule {
  public static final String GROUP_RULE_NAME = "name";
  public static final String GROUP_RULE_FOR_SLA = "RULE_FOR_SLA";
  public static final String GROUP_RULE_FOR_VOLUME = "RULE_FOR_VOLUME";
  public static final String GROUP_RULE_CUSTOM1 = "RULE_CUSTOM1";
  public static final String GROUP_RULE_CUSTOM2 = "RULE_CUSTOM2";
  public static final String GROUP_RULE_CUSTOM3 = "RULE_CUSTOM3";

  private String m_name;
  private String m_forSla;
  private String m_forVolume;
  private String m_custom1;
  private String m_custom2;
  private String m_custom3;

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    this.m_name = name;
  }

  public void setForSla(String forSla) {
    this.m_forSla = forSla;
  }

  public void setForVolume(String forVolume) {
    this.m_forVolume = forVolume;
  }

  public void setCustom1(String custom1) {
    this.m_custom1 = custom1;
  }

  public void setCustom2(String custom2) {
    this.m_custom2 = custom2;
  }

  public void setCustom3(String custom3) {
    this.m_custom3 = custom3;
  }

  public void insertToInfraDb(DbGroupDefinition dbGroupDefinition, DbGroupRules existingRules) throws PssInternalException {
    boolean add = false;

    // The list comes from the owning definition, so a rule with the same text under another
    // definition is never reused here.
    DbGroupRule dbGroupRule = getFromExisting(existingRules);
    if (dbGroupRule == null) {
      dbGroupRule = new DbGroupRule();
      add = true;
    }

    dbGroupRule.setDefinitionId(Integer.valueOf(dbGroupDefinition.getId()));
    dbGroupRule.setRule(getName());
    // The rule type comes from the inherited isRegExp check on the rule text.
    dbGroupRule.setRuleType(isRegExp(getName()));
    dbGroupRule.setRuleForSla(getIndicatorValue(m_forSla));
    dbGroupRule.setRuleForVolume(getIndicatorValue(m_forVolume));
    dbGroupRule.setRuleCustom1(getCustomValue(m_custom1));
    dbGroupRule.setRuleCustom2(getCustomValue(m_custom2));
    dbGroupRule.setRuleCustom3(getCustomValue(m_custom3));
    if (add)
      dbGroupRule.add();
    else
      dbGroupRule.update();

    String message = new StringBuffer().append("Rule name '").append(getName()).append("' was added to Group '").append(dbGroupDefinition.getName()).append("'").toString();
    CliLogger.getLogger().fine("1002200", message, new Object[]{message});
  }

  /**
   * Returns the first stored rule whose text equals this name, or null if none matches.
   */
  private DbGroupRule getFromExisting(DbGroupRules rules) throws PssInternalException {
    for (DbGroupRule rule : rules) {
      if (rule.getRule().equals(getName())) {
        return rule;
      }
    }
    return null;
  }

  /**
   * Example: null or "" yields true, while any other text yields the indication of a DbField built
   * from it.
   */
  private boolean getIndicatorValue(String value) {
    if (value != null && value.length() != 0) {
      DbField field = new DbField(value);
      return field.getIndication();
    }
    return true;
  }

  /**
   * Example: "2.5" becomes 2.5 and "" becomes null; non-numeric text throws NumberFormatException,
   * which is unchecked and not caught here.
   */
  private Double getCustomValue(String custom) {
    if (custom != null && custom.length() != 0) {
      return Double.valueOf(Double.parseDouble(custom));
    }
    return null;
  }
}
