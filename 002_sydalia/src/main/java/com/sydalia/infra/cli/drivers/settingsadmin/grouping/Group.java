/*
 * Holds one imported grouping definition and its rules, and writes them to the database.
 * setDefinition fills the name, entity, technology and proxy from the definition element. validate
 * rejects any rule name already used by a differently named definition with the same technology
 * and entity. insertToInfraDb then adds or updates the definition row, stores each rule, and
 * refreshes translations. The importer calls validate and then insertToInfraDb for each group.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportSettings;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class Group extends DialogEntity<GroupRule> {
  public static final String ENTITY = "entity";
  public static final String TECHNOLOGY = "technology";

  private String m_entity;
  private String m_technology;

  public String getEntity() {
    return m_entity;
  }

  public String getTechnology() {
    return m_technology;
  }

  public void insertToInfraDb() throws PssInternalException {
    DbGroupDefinition dbGroup = DbGroupDefinition.loadByName(getName(), false);
    // Definitions are matched by name only. For an existing row only the proxy id is updated, so
    // an imported entity or technology does not replace the stored one.
    if (dbGroup == null) {
      dbGroup = new DbGroupDefinition();
      dbGroup.setName(getName());
      dbGroup.setProxyId(getProxy());
      dbGroup.setTechnology(getTechnology());
      dbGroup.setEntity(getEntity());
      dbGroup.add();

      String message = new StringBuffer().append("Grouping '").append(dbGroup.getName()).append(" was added").toString();
      CliLogger.getLogger().fine("1002200", message, new Object[]{message});
    } else {
      dbGroup.setProxyId(getProxy());
      dbGroup.update();
    }

    // Stored rules are loaded once and shared by every GroupRule, which matches against them by
    // rule text to choose between update and add.
    DbGroupRules existingRules = DbGroupRules.loadByDefinitionId(dbGroup.getId(), false);
    for (GroupRule groupRule : getDialogEntityRules()) {
      groupRule.insertToInfraDb(dbGroup, existingRules);
    }
    // Runs after all rules are stored, reloading the definition by its id.
    updateTranslations(dbGroup.getId());
  }

  public void validate() throws PssInternalException {
    DbGroupRules dbGroupRules;
    // When the proxy is -1, rules of every proxy are checked; otherwise only rules under that
    // proxy are checked.
    if (getProxy() == -1) {
      dbGroupRules = DbGroupRules.loadAll(true);
    } else {
      DbProxy dbProxy = DbProxy.loadById(getProxy(), true);
      dbGroupRules = DbGroupRules.loadByProxy(dbProxy, true);
    }

    // no rules were defined, there is no way for duplications
    if (dbGroupRules.size() == 0)
      return;

    for (GroupRule myRule : getDialogEntityRules()) {
      for (DbGroupRule existingRule : dbGroupRules) {
        // Example: rule "abc" is stored under definition G1 with the same technology and entity.
        // Importing G2 with rule "abc" throws 11422 naming both definitions, while re-importing G1
        // passes because the names are equal.
        if (myRule.getName().equals(existingRule.getRule())) {
          DbGroupDefinition existingGroup = DbGroupDefinition.loadById(existingRule.getDefinitionId(), true);
          if ((existingGroup.getTechnology().equals(getTechnology())) && (existingGroup.getEntity().equals(getEntity())) && !(existingGroup.getName().equals(getName()))) {
            InfraException exception = new InfraException(11422, "Duplicate rule");
            exception.setParameter("new-definition-name", getName());
            exception.setParameter("rule-name", myRule.getName());
            exception.setParameter("exists-definition-name", existingGroup.getName());
            throw exception;
          }
        }
      }
    }
  }

  private void updateTranslations(int definitionId) throws PssInternalException {
    DbDefinition definition = DbGroupDefinition.loadById(definitionId, true);
    definition.updateTranslations(null);
  }

  /**
   * Must run before validate and insertToInfraDb, which read these values; a missing attribute
   * leaves its field null.
   */
  public void setDefinition(Element definition) throws PssInternalException {
    setName(definition.getAttributeValue("name"));
    m_entity = definition.getAttributeValue(ENTITY);
    m_technology = definition.getAttributeValue(TECHNOLOGY);
    setProxy(ImportSettings.getDefinitionProxyId(definition));
  }
}
