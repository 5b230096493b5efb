/*
 * Builds the default value of the "summary" field. A Summary bound to this entry and its setup
 * process is filled by the held SetupProcesses, and the resulting text becomes the field's
 * default.
 */
package com.sydalia.infra.setup.core;

import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySummary extends CollectionEntryDetectOneField
{
  private SetupProcesses m_processes;

  public EntrySummary(SetupProcess setupProcess, SetupProcesses processes) throws PssInternalException
  {
    super(setupProcess);
    m_processes = processes;
  }
  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "summary";
  }
  @Override
  protected void handleDefaults() throws PssInternalException
  {
    Summary summary = new Summary(getSetupProcess(), this);
    // updateSummary must run before getText, or the text would not include what the processes add.
    m_processes.updateSummary(summary);
    String result = summary.getText();
    getDefaults().setDefaultValue(getRequiredField(), result, true);
  }
}
