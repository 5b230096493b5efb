package com.sydalia.infra.setup.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.EntrySummary;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.ParametersCollectionSnapshots;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.defaults.DefaultsHistory;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;

import org.jdom.Element;

/**
 * Handles the setup GUI requests: collection steps for every process in the session, or the final
 * install when the request id is "setup".
 */
public class RequestGuiSetupHandler extends GuiApiProgress
{
  public final static String REQUEST_TYPE                  = "gui-setup-handler";
  public static final String ID_START_INSTALLER            = "start-installer";
  
  public static final String ID_APPTIER_EDIT               = "apptier-edit";
  
  
  public final static String SUMMARY                       = "summary";
  
  
  public final static int PROCESS_COLLECTION  = 100000;
  
  private SetupProcesses m_processes;
  
  /**
   * Order matters: the session is reset or restored before the processes are loaded, and
   * parameters are loaded before the collection step reads them.
   */
  public void performRequest(Element request, Element response) throws Throwable
  {
    MainThread.verifyMainJvm();
    MainThread.setMainThread(true);
    
    this.setAbortOnError(true);
    
    boolean resetSession = false;
    // Only these three request ids begin a new flow, so only they replace the stored session
    // object; all others reuse the one already there.
    if (getRequestId().equals(ID_START_INSTALLER) || getRequestId().equals("server-add-details") || getRequestId().equals("framework-uninstall")) 
    {
      // reset old session attributes
      
      resetSession = true;
      setSessionObjectByClass(this);
    }
    
    else
    {
      // The true flag is passed so a missing session object is handled by the call instead of
      // being ignored.
      getSessionObject(this.getClass(), true);
    }
    
    //
    // load or update
    //
    m_processes = SetupProcesses.load(this, resetSession);

    handleRecommendLaunching();
    
    //
    // collection updates
    //
    boolean resetScopeSnashot = false;
    boolean immediateLoadParameters = false;
      
    // Only an edit resets the scope snapshot; uninstall loads its parameters here, and
    // framework-uninstall loads them later, after its process exists.
    if (getRequestId().equals(ID_APPTIER_EDIT))
    {
      m_processes.loadParameters(request, FactorySetupMode.EDIT);
      resetScopeSnashot = true;
    }
    
    else if (getRequestId().equals("apptier-uninstall"))
    {
      m_processes.loadParameters(request, FactorySetupMode.UNINSTALL);
    }
    
    else if (getRequestId().equals("framework-uninstall"))
    {
      immediateLoadParameters = true;
    }
    

    //
    // handle request (collection or install)
    //
    if (getRequestId().equals("setup"))
    {
      // Install collects every action item, so one failure must not abort the rest of the request.
      setAbortOnError(false);
      //
      // request to install?
      //
      installRequest(response);
    }
    
    else
    {
      //
      // process all collections (except the install above)
      //
      collectionRequest(request, response, resetScopeSnashot, resetSession, immediateLoadParameters);
    }
    
    GuiApiProgress.updateProgressCompleted(this);
  }

  /**
   * Runs only for "handle-recommend" and only when at least one process exists; it drops
   * recommend-id from every process and empties the first process's defaults.
   */
  private void handleRecommendLaunching() throws PssInternalException
  {
    if (!getRequestId().equals("handle-recommend")) return;
    if (m_processes == null) return;
    if (m_processes.getProcesses().size() == 0) return;
    
    // clear recommend information
    for (SetupProcess process : m_processes.getProcesses())
    {
      process.getParameters().removeParameter("recommend-id");
    }
    
    // clear parameters in default
    DefaultsHistory.load(this, m_processes.getProcesses().getFirst()).getDefault().getParameters().removeAll();
  }
  
  /**
   * Action items are saved in the session and announced to parallel sessions before the sorted
   * list is written to the response.
   */
  private void installRequest(Element response) throws PssInternalException
  {
    //
    // perform action items
    //
    ActionItems items = m_processes.invoke(this, 1);
    items.saveToSession(this);
    
    
    ParallelRequest information = new ParallelRequest(getSessionId(), ParallelAction.ACTION_ITEMS);
    ParallelSessions.getInstance().update(information);
    
    //
    // return a sorted list of action-items  for the client gui
    //
    EntryActionItems.addActionItemsForGuiInResponse(items, response);
    
    GuiApiProgress.updateProgressCompleted(this);
  }
  
  

  /**
   * The primary process is handled first, then every other process; all output goes into a
   * temporary element so the response receives it in one step at the end.
   */
  private void collectionRequest(Element request, Element  response, boolean resetScopeSnashot, boolean resetSession, boolean  immediateLoadParameters) throws PssInternalException
  {
    GuiApiProgress.updateProgress(this, new Progress(200001, "processes collection"));
    
    //
    // get the processes list 
    //
    SetupProcess process;
    // With no processes yet (first add-details request), the process named by the "setup-process"
    // parameter is created from the request.
    if (m_processes.getProcesses().size() == 0)
    {
      //
      // for add detail first request - create the processes entry
      //
      Parameters parameters = ParametersXml.produce(request);
      
      String processName  = parameters.getParameterValue("setup-process", true);
     
      process = m_processes.getOrCreate(processName, request, this);
    }
    
    else
    {
      //
      // for all other process request - get only the primary process
      //
      process = m_processes.getProcesses().getFirst();
    }
    
    
    
    //
    // for framework-uninstall force uninstall mode
    //
    if (immediateLoadParameters)
    {
      // Runs here rather than in performRequest because the process must exist before uninstall
      // parameters can be loaded.
      m_processes.loadParameters(request, FactorySetupMode.UNINSTALL);
    }
    
   
    
    //
    // is this a summary request?
    //
    boolean isSummary = isSummaryRequest(request);
    
    //
    // keep all responses together.
    //
    Element tempResponse = new Element("temp");
    
    //
    // set the default for the first process
    //
    DefaultsHistory.updateDefaults(this, request, true, resetSession);
    
    //
    // saving this input has been completed.
    // continue with the current request.
    //
    collectionRequest(process, request, tempResponse, resetScopeSnashot, resetSession, isSummary);
    

    //
    // for non-primary processes
    //    do the same as for the primary, but only if primary mode is set (otherwise not applicable)
    //
    
    //
    // for each of other processes perform a collection request.
    handleOtherProcesses(request, tempResponse, process, resetScopeSnashot, resetSession, isSummary);
    
    //
    // see if this was a summary request by client (now done by getting field)
    //
    if (isSummary)
    {
      // The summary is built after all processes have been collected, so it reflects their updated
      // state.
      EntrySummary entry = new EntrySummary(process, m_processes);
      entry.setDefaults(DefaultsHistory.load(this, process).getDefault());
      
      tempResponse.addContent(entry.invoke());
    }
    
    //
    // this updateDefaults VALIDATES the mode for all defaults (including primary)
    //
    DefaultsHistory.updateDefaults(this, request, false, false);
    
    //
    // add response to collection
    //
    response.addContent(tempResponse.removeContent());
  }
  

  /**
   * Iterates over a copy, so changes made to m_processes during collection do not affect the loop.
   * Other processes follow the primary's mode, and only when that mode is set.
   */
  private void handleOtherProcesses(Element request, Element response, SetupProcess handledProcess, boolean resetScopeSnashot, boolean resetSession, boolean isSummary) throws PssInternalException
  {
    SetupProcesses cloned = new SetupProcesses(m_processes);
    SetupMode mode        = m_processes.getProcesses().getFirst().getMode();
    
    for (SetupProcess process : cloned.getProcesses())
    {
      // Compared by reference: the primary has already been handled by the caller.
      if (handledProcess == process) continue;
      
      if (mode != null)
      {
        Defaults defaults = DefaultsHistory.load(this, process).getDefault();
        process.updateMode(handledProcess, mode, defaults);
      }
      
      collectionRequest(process, request, response, resetScopeSnashot, resetSession, isSummary);
    }
  }

  private void collectionRequest(SetupProcess process, Element request, Element response, boolean resetScopeSnashot, boolean resetSession, boolean isSummary) throws PssInternalException
  {
    //
    // when not in first process - set defaults for this process
    //
    Defaults defaults = DefaultsHistory.load(this, process).getDefault();
    
    
    //
    // refresh collection from DB or load from session
    //
    ParametersCollection collection = ParametersCollectionSnapshots.load(this, request, process, resetSession);
    
    Element result;
    // On any failure the process's collection is reverted to its snapshot, so a partly applied
    // request is not left in the session.
    try
    {
      
      result = collection.handleGuiRequest(this, getRequestId(), request, isSummary, defaults, resetScopeSnashot, PROCESS_COLLECTION);
    }
    catch (Exception e)
    {
      //
      // for now in any error --> revert to snapshot
      //
      ParametersCollectionSnapshots.revert(this, process);
      throw new InfraException(e, "rollback due to error");
    }
    
    response.addContent(result.removeContent());
  }

  /**
   * A summary is requested when "required-response-elements" contains a "summary" child; an empty
   * or missing element means no summary.
   */
  private boolean isSummaryRequest(Element request) throws PssInternalException
  {
    Element fields = request.getChild("required-response-elements");
    if (fields == null)return false;
    
    Element summary = fields.getChild(SUMMARY);
    if (summary == null)return false;
    
    return true;
  }
}
