/*
 * Offers the SAP connection type as a table choice, with one row for each type that
 * SapConnectionType reports. The entry starts out on the custom-application type. Each row also
 * records whether that type uses a logon group.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntrySapConnectionType extends CollectionEntryDetectTable
{
  public EntrySapConnectionType(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
  }

  @Override
  protected void buildTable() throws PssInternalException
  {
    UiLanguage locale = new UiLanguage(getParameters());
    // Names three columns: the type code, its localized display text and the logon-group flag.
    // Every addRow call below must pass values in this same order.
    setNames(getRequiredField(), getRequiredField() + "-display", "sap-logon-group-enabled");

    for (SapConnectionType conneciton : SapConnectionType.getAllTypes())
    {
      // The flag is stored as the text "true" or "false", because a table row holds strings only.
      addRow(conneciton.getCode(), conneciton.getResourceText(locale), Boolean.toString(conneciton.isUseLogonGroup()));
    }
  }

  @Override
  protected void handleDefaults() throws PssInternalException
  {
    // Unless the user picks another type, CUSTOM_APPLICATION is the value.
    getDefaults().setDefaultValue(getRequiredField(), SapConnectionType.CUSTOM_APPLICATION);
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "sap-connection-type";
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException
  {
    return true;
  }
}
