package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Entry that verifies by running a collection script and provides no response.
 *
 */
public abstract class CollectionEntryVerifierNoResponse  extends CollectionEntryNoResponse
{
  /**
   * When null, needToRun never holds the entry back to wait for the GUI.
   */
  private String m_waitForGuiRequiredField;

  public CollectionEntryVerifierNoResponse(SetupProcess process,
					   String     waitForGuiRequiredField) throws PssInternalException
  {
    super(process);
    addScope("setup-mode");
    m_waitForGuiRequiredField=waitForGuiRequiredField;
  }

  /**
   * Returns true if the entry is required to be run according to the parameters
   * @return true if required
   * @throws com.sydalia.shared.util.exception.PssInternalException if something goes wrong
   */
  protected boolean needToRun(String requestId, boolean isSummary, boolean forceMandatory, boolean forceDetectors) throws PssInternalException
  {
    // The base decision comes first; this class can only narrow when the entry runs, never widen
    // it.
    if (!super.needToRun(requestId,isSummary,forceMandatory,forceDetectors))return false;
    if (m_waitForGuiRequiredField==null) return true;
    // Only a GUI-mode EDIT run may skip the entry, and only while the named field is not yet
    // required.
    if (!getSetupProcess().isGuiMode()) return true;
    if (!getSetupProcess().getMode().equals(FactorySetupMode.EDIT))return true;
    if (getParametersCollection().getCurrentRequiredFields().isFieldRequired(m_waitForGuiRequiredField)) return true;
    return false;
  }
  /**
   * Simulated runs never mark the entry done, so it runs again for real later.
   */
  public void setDone(boolean done, boolean simulate)
  {
    if (simulate) return;
    super.setDone(done, simulate);
  }
  /**
   * Run a collection script
   * @param serviceId the collection script service id
   * @param input the input to pass to the script
   * @param dbServer the server for the data base to use in query parsing
   * @return the invoked collection script
   * @throws PssInternalException if something goes wrong.
   */
  protected ScriptCollection runScript(SetupProcess process, String serviceId, ScriptInput input, DbServer dbServer)	 throws PssInternalException
  {
    // Properties are applied before invoke so overrides of updateScriptProperties affect this run.
    ScriptCollection script = new ScriptCollection(process, serviceId,input, dbServer);
    updateScriptProperties(script);
    script.invoke();
    return script;
  }

  /**
   * Override to add properties to the script
   * @param script the script
   * @throws PssInternalException
   */
  protected void updateScriptProperties(ScriptCollection script) throws PssInternalException
  {
    // nothing to do
  }


}
