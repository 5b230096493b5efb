package com.sydalia.infra.cli.drivers.settingsadmin.grouping;

import com.sydalia.infra.cli.drivers.settingsadmin.ExportSettings;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Exporter of the grouping settings.
 */
public class ExportGroupingSettings extends ExportSettings {

    /**
     * Attribute names shared by the exported XML, the row element children and GroupRule's import
     * keys; renaming one breaks the round trip.
     */
    private static final String RULE_FOR_SLA = "RULE_FOR_SLA";
    private static final String RULE_FOR_VOLUME = "RULE_FOR_VOLUME";
    private static final String RULE_CUSTOM1 = "RULE_CUSTOM1";
    private static final String RULE_CUSTOM2 = "RULE_CUSTOM2";
    private static final String RULE_CUSTOM3 = "RULE_CUSTOM3";

  public ExportGroupingSettings() {
    super("grouping", "group", "identifier");
  }

  /**
   * Returns the predefined query file name
   * @return the predefined query file name
   */
  protected String getDefinitionsPredefinedQueryFileName()
  {
    return "in_cli2_predefined_queries.xml";
  }

  /**
   * Returns the predefined query name from which the query for getting the grouping settings can be retrieved
   * @return the predefined query name
   */
  protected String getDefinitionsPredefinedQueryName()
  {
    return "get-grouping-settings";
  }

  /**
   * Returns the database pool key word
   * @return the database pool key word
   */
  protected String getDefinitionsDatabasePool()
  {
    return "main";
  }

  /**
   * Initializes the XML print object from DB retrieved data - rule values
   * @param row   the data received from the DB
   * @return the created object
   */
  protected Element initSon(String dialogEntitySonName, Element row) {
    Element son = new Element(dialogEntitySonName);
    son.setAttribute("name", row.getChildText("RULE_NAME"));
    son.setAttribute(RULE_FOR_SLA, row.getChildText(RULE_FOR_SLA));
    son.setAttribute(RULE_FOR_VOLUME, row.getChildText(RULE_FOR_VOLUME));
    // Custom values are optional in the row; handleNull turns a missing child into an empty
    // attribute, which GroupRule.getCustomValue reads back as null.
    son.setAttribute(RULE_CUSTOM1, handleNull(row.getChildText(RULE_CUSTOM1)));
    son.setAttribute(RULE_CUSTOM2, handleNull(row.getChildText(RULE_CUSTOM2)));
    son.setAttribute(RULE_CUSTOM3, handleNull(row.getChildText(RULE_CUSTOM3)));
   return son;
  }
  
  /**
   * Maps null to the empty string and returns any other value unchanged.
   */
  private String handleNull(String field){
      String value ="";
      if (field!=null){
          value =field;
      }
      return value;
  }

  /**
   * Initializes the XML print object from DB retrieved data - definition values
   * @param row   the data received from the DB
   * @return the created object
   */
  protected Element initDefinition(String dialogEntityName, Element row) {
    Element definition = new Element(dialogEntityName);
    definition.setAttribute("name", row.getChildText("NAME"));
    definition.setAttribute("entity", row.getChildText("ENTITY"));
    definition.setAttribute("technology", row.getChildText("TECHNOLOGY"));
    exportProxy(definition, row);
    return definition;
  }

  @Override
  protected void setExportRowAttributesFromDbObject(Element exportRow, DbDefinitionRule rule) throws PssInternalException {
      DbGroupRule groupRule=(DbGroupRule)rule;
      // Loads the owning definition for each rule, so exporting many rules of one group loads that
      // definition once per rule.
      DbGroupDefinition groupDef =DbGroupDefinition.loadById(groupRule.getDefinitionId(), true);
     exportRow.addContent(new Element("ID").setText(String.valueOf(groupDef.getId())));
     exportRow.addContent(new Element("NAME").setText(groupDef.getName()));
     exportRow.addContent(new Element("RULE_NAME").setText(groupRule.getRule()));
     // SLA and volume indicators are dereferenced without a null check, so a rule stored without
     // them throws here.
     exportRow.addContent(new Element(RULE_FOR_SLA).setText(groupRule.getRuleForSla().toString()));
     exportRow.addContent(new Element(RULE_FOR_VOLUME).setText(groupRule.getRuleForVolume().toString()));
      // Custom children are added only when set; initSon then writes an empty attribute for the
      // absent ones.
      if (groupRule.getRuleCustom1()!=null){
      exportRow.addContent(new Element(RULE_CUSTOM1).setText(groupRule.getRuleCustom1().toString()));}
      if (groupRule.getRuleCustom2()!=null){
      exportRow.addContent(new Element(RULE_CUSTOM2).setText(groupRule.getRuleCustom2().toString()));}
      if (groupRule.getRuleCustom3()!=null){
      exportRow.addContent(new Element(RULE_CUSTOM3).setText(groupRule.getRuleCustom3().toString()));}
     exportRow.addContent(new Element("ENTITY").setText(groupDef.getEntity()));
     exportRow.addContent(new Element("TECHNOLOGY").setText(groupDef.getTechnology()));
     exportProxy(exportRow, groupDef);

  }
}
