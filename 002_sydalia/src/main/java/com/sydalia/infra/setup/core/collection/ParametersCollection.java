/*
 * Runs one round of setup parameter collection for a SetupProcess, from either a GUI XML request
 * or a batch Parameters set. Both entry points prepare a Defaults override and go through
 * handleParameters, which checks maintenance mode, attaches the GuiApi and wraps failures in
 * InfraException. handleRequestWorker merges the parameters into the process, loads overrides, and
 * builds the collection entries once from the registered products plus any the process adds. It
 * then scans them into the result Element. deepClone gives ParametersCollectionSnapshots an
 * independent per-request copy.
 */
package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.maintenance.MaintenanceMode;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelNotifier;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

public class ParametersCollection implements Cloneable
{
  private SetupProcess m_process;
  private CollectionEntries m_entries;
  private RequiredFields m_currentRequiredFields = new RequiredFields();

  public ParametersCollection(SetupProcess process) throws PssInternalException
  {
    m_process = process;
  }
  public Element handleGuiRequest(GuiApi guiApi, 
                                  String requestId, Element request, boolean isSummary, 
                                  Defaults override, boolean takeSnapshot, int progressTasksNumber) throws PssInternalException
  {
    // The login user is copied from the request element onto the parsed parameters, and gui-mode
    // is forced to true only on this GUI path.
    String loginUser = request.getChildText("login-user-id");
    Parameters parameters = ParametersXml.produce(request, true);
    parameters.setParameter("login-user-id", loginUser);
    parameters.setParameter("gui-mode", true);
    // The raw request values are recorded as user input before processing; the false flag here
    // contrasts with the true used on the batch path.
    override.setParametersFromUser(parameters, false);
    // parameters loaded by defaults --> in loadOverrides
    m_currentRequiredFields.setRequiredFields(request);
    return handleParameters(guiApi, requestId, parameters, isSummary, override, takeSnapshot, progressTasksNumber);
  }
  public Element handleBatchRequest(GuiApi guiApi, Parameters parameters, boolean supportMaintenance) throws PssInternalException
  {
    // The setup mode is read first because it decides below how the incoming batch values are
    // merged.
    SetupMode setupMode = (new FactorySetupMode()).produce(parameters.getParameterValue("setup-mode", true));

    if (supportMaintenance)
    {
      // With maintenance support, the incoming values are recorded as the pre-edit parameters and
      // are passed on unchanged.
      m_process.getParametersBeforeEditChange().setParameters(parameters);
    }
    else
    {
      // For edit and uninstall, the stored process parameters are loaded, with password loading
      // chosen by mode, and the batch values are laid over them. The merged process parameters
      // then replace the incoming set, so a batch file needs to carry only what changes.
      if (setupMode instanceof SetupModeEdit || setupMode instanceof SetupModeUninstall)
      {
        m_process.loadParameters(LoadPasswords.produce(setupMode), true);
        m_process.getParameters().setParameters(parameters);
        parameters = m_process.getParameters();
      }
    }
    Defaults defaults = new Defaults();
    defaults.setParametersFromUser(parameters, true);
    // The task count defaults to 1; in progress mode it is taken from the tracker's total, so a
    // tracker with total 5 passes 5.
    int progressTasksNumber = 1;
    if (GuiApiProgress.isGuiProgressMode(guiApi))
    {
      GuiApiProgress progress = (GuiApiProgress)guiApi;
      progressTasksNumber = progress.getProgress().getTotal();
    }
    try
    {
      // Batch runs always use the request id "cli", treat the request as a summary and take no
      // snapshot.
      return handleParameters(guiApi, "cli", parameters, true, defaults, false, progressTasksNumber);
    }
    catch (Exception e)
    {
      // On any failure a SETUP_END parallel notification is sent before the error is rethrown
      // wrapped, so the notification is not skipped by the exception.
      ParallelRequest parallel = new ParallelRequest(guiApi, getParameters(), ParallelAction.SETUP_END);
      new ParallelNotifier().update(parallel);

      throw new InfraException(e, "error in batch collection");
    }
  }
  private Element handleParameters(GuiApi guiApi,
                                  String requestId, Parameters parameters, boolean isSummary, 
                                  Defaults override, boolean takeSnapshot, int progressTasksNumber) throws PssInternalException
  {
    // The maintenance check runs before the GuiApi is attached or any parameters are touched.
    MaintenanceMode.verify();
    m_process.setGuiApi(guiApi);
    m_process.progressUseSession();
    Element result;
    try
    {
      result = handleRequestWorker(requestId, parameters, isSummary, override, takeSnapshot, progressTasksNumber);
    }
    catch (Exception e)
    {
      SetupLogger.trace(e, "error in parameters collection");
      throw new InfraException(e, "error in parameters collection");
    }
    SetupLogger.trace("prepare request done");
    return result;
  }
  private Element handleRequestWorker(String requestId, Parameters parameters, boolean isSummary, 
                                      Defaults override, boolean takeSnapshot, int progressTasksNumber) throws PssInternalException
  {
    // Incoming values are merged into the process parameters before overrides load, and the trace
    // below shows the merged result.
    m_process.getParameters().update(parameters);
    SetupProcessIndepthFocal.revertMode(m_process);
    override.loadOverrides(m_process); 
    SetupLogger.traceMajor("prepare request (" + requestId + ") for (" + m_process + ") starting, parameters are:\n" + m_process.getParameters());
    // With takeSnapshot, the merged process parameters are recorded again as user values in the
    // override, now including values the process already held.
    if (takeSnapshot)
    {
      override.setParametersFromUser(m_process.getParameters(), true);
    }
    // Entries are built only on first use and reused on later calls. The process's own entries, if
    // any, are appended after the registered products' entries.
    if (m_entries == null)
    {
      m_entries = RegisteredProducts.getInstance().getSetupHandlers().getCollectionEntries(m_process);
      CollectionEntries entries = m_process.getCollectionEntries();
      if (entries != null)
      {
        m_entries.addEntries(entries);
      }
    }
    // This is set on every call, so entries copied by deepClone are attached to the collection
    // that now uses them.
    m_entries.setParametersCollection(this);
    Element result = m_entries.scan(requestId, isSummary, override, takeSnapshot, progressTasksNumber);
    SetupLogger.getLogger().fine("prepare request (" + requestId + ") for (" + m_process + ") done, parameters are:\n" + m_process.getParameters());
    return result;
  }
  public RequiredFields getCurrentRequiredFields()
  {
    return m_currentRequiredFields;
  }
  public Parameters getParameters()
  {
    return m_process.getParameters();
  }
  public SetupProcess getSetupProcess()
  {
    return m_process;
  }
  public ParametersCollection deepClone() throws PssInternalException
  {
    ParametersCollection clone = null;
    try
    {
      clone = (ParametersCollection)clone();
    }
    catch (Exception e)
    {
      throw new InfraException(e, "failed to clone");
    }
    // Entries are still null if no request has been handled yet; the clone then builds its own on
    // first use.
    if (m_entries!=null)
    {
      clone.m_entries = m_entries.deepClone();
    }
    m_process = m_process.deepClone();
    return clone;
  }
  public void updateSetupProcess(SetupProcess process, GuiApiProgress guiApi) throws PssInternalException
  {
    // The new process is initialised from the current process's parameters before it replaces it,
    // so values collected so far carry over.
    process.init(m_process.getParameters(), guiApi);
    m_process = process;
  }
  public String toString()
  {
    return m_process.getIds() + "\n" + m_process.getParameters().toString() + "\n";
  }
}
