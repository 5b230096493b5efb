/*
 * Turns grouping definitions from import XML into Group objects and stores them. extractDefinition
 * sets the group's own fields from the definition's attributes and adds one GroupRule per child
 * element. insertDialogEntities then validates and stores the groups one by one in list order.
 * getTechnologyElement finds the grouping configuration for a definition's technology code, or
 * fails.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.EntitiesConfiguration;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportInitBasedSettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;

import org.jdom.Element;

public class ImportGroupingSettings extends ImportInitBasedSettings {

  @Override
  protected DialogEntity<?> extractDefinition(Element definition) throws PssInternalException {

    Group group = new Group();
    group.setDefinition(definition);
    extractDialogEntityRules(definition, group);
    return group;
  }

  @Override
  protected void insertDialogEntities(List<DialogEntity<?>> dialogEntities) throws PssInternalException {
    // Each group is validated and inserted before the next is validated, so a duplicate found in a
    // later group stops the run after earlier groups are already written.
    for (DialogEntity<?> dialogEntity : dialogEntities) {
      Group group = (Group) dialogEntity;
      group.validate();
      group.insertToInfraDb();
    }
  }

  protected void extractDialogEntityRules(Element definition, DialogEntity<?> dialogEntity) {
    // Every child element is read as a rule whatever its tag; an absent attribute is passed on as
    // null.
    for (Element identifier : XmlUtility.getChildren(definition)) {
      String name = identifier.getAttributeValue(GroupRule.GROUP_RULE_NAME);
      String forSla = identifier.getAttributeValue(GroupRule.GROUP_RULE_FOR_SLA);
      String forVolume = identifier.getAttributeValue(GroupRule.GROUP_RULE_FOR_VOLUME);
      String custom1 = identifier.getAttributeValue(GroupRule.GROUP_RULE_CUSTOM1);
      String custom2 = identifier.getAttributeValue(GroupRule.GROUP_RULE_CUSTOM2);
      String custom3 = identifier.getAttributeValue(GroupRule.GROUP_RULE_CUSTOM3);
      GroupRule groupRule = new GroupRule();
      groupRule.setName(name);
      groupRule.setForSla(forSla);
      groupRule.setForVolume(forVolume);
      groupRule.setCustom1(custom1);
      groupRule.setCustom2(custom2);
      groupRule.setCustom3(custom3);
      ((Group) dialogEntity).getDialogEntityRules().add(groupRule);
    }
  }

  @Override
  protected String getInformerMode() {
    return "GROUPING_UPDATE";
  }

  /**
   * An unknown or absent technology code makes the lookup return null, which is reported as an
   * InfraException naming the code.
   */
  protected Element getTechnologyElement(Element definition) throws PssInternalException {
    String technologyCode = definition.getAttributeValue(Group.TECHNOLOGY);
    Element technology = EntitiesConfiguration.getInstance().getGroupingConfigurationByTechnology(technologyCode);
    if (technology == null) {
      throw new InfraException(null, new StringBuffer().append("Can not locate the configuration for technology:").append(technologyCode).toString());
    }
    return technology;
  }

}
