/*
 * Defines the abstract base for one setup run, which installs or changes products on hosts. init
 * deep-clones the caller's parameters and resets progress, and loadParameters fills in the process
 * name, detected proxy and mode placeholder once. invoke logs and audits the start, then doWork
 * prepares components, gathers installers from the adhoc set, the components and the process
 * itself, and runs them, reporting progress to the GUI API. On failure the installers are rolled
 * back and the error is wrapped; the parallel end notice and history log are written on every
 * outcome. Static produce methods build a process through the factory and a parameters collection,
 * or forward the request to the main server.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.entries.process.EntryCheckFreeSpaceOnMain;
import com.sydalia.infra.setup.components.entries.process.EntryDistributionSourceOk;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.components.entries.process.EntryProxyIdDetect;
import com.sydalia.infra.setup.components.entries.process.EntryProxyVersion;
import com.sydalia.infra.setup.components.installers.commit.InstallerCommitActionItems;
import com.sydalia.infra.setup.components.installers.general.InstallerBackup;
import com.sydalia.infra.setup.components.installers.general.InstallerPackagesClean;
import com.sydalia.infra.setup.components.installers.general.InstallerSync;
import com.sydalia.infra.setup.components.installers.general.InstallerTransferFiles;
import com.sydalia.infra.setup.components.installers.general.InstallerUpdateI3FocalPoint;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeBa;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parallel.EntryParallelism;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelNotifier;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.server.Servers;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

/**
 * A setup process represents installation of products onto hosts
 * <br/>
 * Each process holds its own parameters, its servers (<code>Servers</code>), and the components and installers,
 * which are created in prepare()<br/>
 * <code>m_installers</code> holds the <code>Installers</code> that perform the actual work<br/>
 */
public abstract class SetupProcess implements Comparable, Cloneable {
  public static final String PARAMETER_INSTALLATION_CD_PATH = "installation-cd-path";
  public static final String PARAMETER_SETUP_MODE = "setup-mode"; // component mode
  public static final String PARAMETER_SETUP_MODE_OVERRIDE = "setup-mode-override-components"; // mode forced on all components
  public static final String PARAMETER_SETUP_PROCESS = "setup-process";
  public static final String PARAMETER_SETUP_CLIENT_MACHINE = "setup-client-machine";
  public static final String PARAMETER_USER_ID = "login-user-id";
  public static final String PARAMETER_GUI_MODE = "gui-mode";
  public static final String PARAMETER_DETECTED_PROXY_ID = "detected-proxy-id"; // internal
  public static final String PARAMETER_PROXY_ALIAS = "proxy-alias";
  public static final String PARAMETER_IGNORE_VERSION = "ignore-version";
  public static final String PARAMETER_PACKAGES_CLEAN = "packages-clean";
  public static final String PARAMETER_SKIP_BACKUP = "skip-backup";
  public static final String PARAMETER_SKIP_SYNC_DB = "skip-sync-db";
  public static final String PARAMETER_VERIFY_ADVANCED = "verify-advanced"; // advanced verify       
  public static final String PARAMETER_QUEUE_PARALLEL_INSTALLATIONS = "queue-parallel-installations";
  public static final String PARAMETER_FILES_IGNORE_LOCKED = "files-ignore-locked";

  /**
   * Passed to the Progress created in progressReset and reported as completed by doWork once the
   * installers have run, so the setup mechanism's own share of the bar is counted separately from
   * the installers' shares.
   */
  private static final int TIME_FOR_SETUP_MECHANISM = 13; // progress units for the setup mechanism itself
  
  private ComponentsInstallations m_components; // created during prepareComponents()
  /**
   * Replaced by an empty Installers in init and again in updateSummary, filled by
   * prepareInstallers, and rolled back by invoke when any step throws.
   */
  private Installers m_installers;
  /**
   * Added ahead of the component and self installers in prepareInstallers, so it must be set
   * before invoke to take effect.
   */
  private Installers m_adhocInstallers = null; // adhoc installers for a special request
  private SetupMode m_mode;
  /**
   * Each Servers is bound to its owning process, which is why deepClone and updateSummary rebuild
   * it with the owner passed in.
   */
  private Servers m_servers = new Servers(this);
  private Parameters m_parameters;
  /**
   * Empty until loadParameters finishes, then holds a deep copy of the parameters as loaded;
   * isParameterBeforeEditChanged compares against it.
   */
  private Parameters m_parametersBeforeEditChange = new Parameters();
  private ActionItems m_actionItems;
  private GuiApi m_guiApi;
  /**
   * May be null after progressUseSession if the session holds no progress; the progress methods
   * check for null and fall back to the GUI API or skip.
   */
  private Progress m_progress; // progress for this process
  private String m_progressRequirement = ""; // requirement for the progress (total time)
  private String m_progressPerformed = ""; // actions performed for the progress
  /**
   * Non-null only while updateSummary runs, which is when progressAddRequired records disk space.
   */
  private Summary m_summary = null; // collect disk space information
  private boolean m_loaded = false; // avoid loading the parameters twice
  private UiMessages m_historyLog = new UiMessages();
  
  public abstract String getName();
  public abstract String getNiceName() throws PssInternalException;
  protected abstract SetupProcessPriority getPriority();
  protected abstract ComponentsInstallations getComponents() throws PssInternalException;
  protected abstract SetupProcesses getRequiredProcesses() throws PssInternalException;
  
  /**
   * optional hook, does nothing by default
   */
  public void updateMode(SetupProcess mainProcess, SetupMode mainMode, Defaults defaults) throws PssInternalException {
  }
  
  /**
   * installers that are added to every process
   */
  protected Installers getSelfInstallers() throws PssInternalException {
    // A fresh set is built on each call, every installer bound to this process; prepareInstallers
    // appends it after the adhoc and component installers.
    Installers installers = new Installers();
    installers.addInstaller(new InstallerBackup(this));
    installers.addInstaller(new InstallerSync(this));
    installers.addInstaller(new InstallerPackagesClean(this));
    installers.addInstaller(new InstallerTransferFiles(this)); 
    installers.addInstaller(new InstallerCommitActionItems(this));
    installers.addInstaller(new InstallerUpdateI3FocalPoint(this));
    return installers;
  }
  
  public void setAdhocInstallers(Installers installers) {
    m_adhocInstallers = installers;
  }

  /**
   * called from loadParameters(), before the product handlers load their parameters
   */
  protected void loadSelfParameters(LoadPasswords loadPasswords, boolean editMode) throws PssInternalException {
    // setParameterIfNotSet keeps any value already supplied, so the placeholder text only appears
    // when the caller gave no path.
    m_parameters.setParameterIfNotSet(PARAMETER_INSTALLATION_CD_PATH, "--- this field should be updated by the user ---");
    
    // set parameter for proxy-id
    DbProxy proxy = EntryProxyId.detectProxy(getParameters(), true);
    // The id stored here is what getProxy loads later, and removeNonUserParameters strips it again
    // before the setup form is shown.
    getParameters().setParameter(PARAMETER_DETECTED_PROXY_ID, proxy.getId());
  }

  public void loadParameters(LoadPasswords loadPasswords, boolean editMode) throws PssInternalException {
    // m_loaded is set only after every step succeeds, so a load that threw can be attempted again
    // on a later call.
    if (m_loaded) return;
    
    try {
      // Overwrites the name init stored from getName() with the name the factory reports for this
      // instance.
      String processName = new FactorySetupProcess().getProcessName(this);
      m_parameters.setParameter(PARAMETER_SETUP_PROCESS, processName);
      loadSelfParameters(loadPasswords, editMode);
      RegisteredProducts.getInstance().getSetupHandlers().loadParameters(this, loadPasswords, editMode);
      // Set after the product handlers run, so a mode supplied by them or by the caller is kept;
      // getMode treats this exact placeholder text as no mode.
      m_parameters.setParameterIfNotSet(PARAMETER_SETUP_MODE, "--- this field should be updated by the user ---");
      
      // keep the untouched parameters, so later on we know what was changed after loading
      m_parametersBeforeEditChange = m_parameters.deepClone();
      
      m_loaded = true;
    } catch (Exception e) { // catch all to have the parameters in the error log
      // Wraps every exception type, including runtime ones, and appends the parameters as they
      // stood at the moment of failure.
      throw new InfraException(e, "error loading parameters for " + getNiceName() + " existing parameters are:\n"+m_parameters);
    }
    SetupLogger.trace("parameters loaded for "+this+":\n"+m_parameters);
  }
  
  /**
   * Must run before most other methods, since m_parameters, m_installers and m_actionItems stay
   * null until it is called.
   */
  public void init(Parameters parameters, GuiApi guiApi) throws PssInternalException {
    m_parameters = parameters.deepClone(); // later changes by the caller have no effect on this process
    m_parameters.setParameter(PARAMETER_SETUP_PROCESS, getName());
    m_guiApi = guiApi;
    progressReset();
    m_installers = new Installers();
    m_actionItems = new ActionItems(); // to avoid null pointer exception
  }
  
  public void progressReset() throws PssInternalException {
    // Discards any progress object taken from the session by progressUseSession, because it
    // replaces m_progress outright.
    m_progress = new Progress(TIME_FOR_SETUP_MECHANISM, "setup process "+getName());
  }
  
  public void progressUseSession() throws PssInternalException {
    if (GuiApiProgress.isGuiProgressMode(m_guiApi)) {
      // Only in GUI progress mode; the session object under this key is cast to Progress and may
      // be null, in which case later reports go through the static GUI API path.
      m_progress = (Progress)m_guiApi.getSessionObject("__progress"); // this must be called after init
    }
  }
  
  private void progressSendToGui() throws PssInternalException {
    if (m_progress == null) return; // progress reset not called or progress on different session
    if (GuiApiProgress.isGuiProgressMode(m_guiApi)) {
      ((GuiApiProgress)m_guiApi).setProgress(m_progress);
    }
  }
  
  /**
   * both set the progress and the disk space this process requires
   * <code>packageSize</code> will be ignored if <code>summary</code> was not set
   * <code>description</code> is recorded in the progress requirements only if not null
   */
  public void progressAddRequired(int progress, String description, DbServer server, long packageSize) throws PssInternalException {
    // Runs before the null progress check, so disk space is still recorded in a summary run even
    // when no progress object exists; a packageSize of zero adds nothing.
    if ((m_summary != null) && (packageSize != 0)) {
      m_summary.addDiskSpace(server, packageSize);
    }

    if (m_progress == null) return; // progress reset not called or progress on different session 

    if (description != null) {
      // For example progress 5 with description "copy" appends the line: expected progress (5) for
      // (copy).
      m_progressRequirement += "expected progress ("+progress+") for ("+description+")\n";
    }
    
    m_progress.addToTotal(progress, description);
  }
  
  /**
   * report the performed progress is done, i.e. completed
   */
  public void progressReportCompleted(int progress, String description) throws PssInternalException {
    // Without a local progress object the report goes through the static GUI API helper and
    // nothing is appended to m_progressPerformed.
    if (m_progress == null) { // progress reset not called or progress on different session => update through the gui api
      GuiApiProgress.updateProgress(m_guiApi, progress, description);
    } else {
      m_progress.addToCurrent(progress, description);
      progressSendToGui();
      // Records the running status after each report, for example "progress 5 (status 18/60) for
      // (copy)", which logFinishAlways later writes to the trace.
      m_progressPerformed += "progress "+progress+" (status "+m_progress.getCurrent()+"/"+m_progress.getTotal()+") for ("+description+")\n";
    }    
  }
  
  public Progress progressGet() {
    return m_progress;
  }
  
  public GuiApi getGuiApi() {
    return m_guiApi;
  }

  public void setGuiApi(GuiApi guiApi) {
    m_guiApi = guiApi;
  }

  public SetupMode getMode() throws PssInternalException {
    // Parsed lazily and cached; while the parameter is absent or still the placeholder text,
    // m_mode stays null and the method returns null, retrying on the next call.
    if (m_mode == null) {
      String modeStr = m_parameters.getParameterValue(SetupProcess.PARAMETER_SETUP_MODE, false);
      if ((modeStr != null) && (!modeStr.equals("--- this field should be updated by the user ---"))) {
        m_mode = new FactorySetupMode().produce(modeStr);
      }
    }
      
    return m_mode;
  }

  /**
   * Sets the cached mode directly, so the lazy parse in getMode is skipped afterwards.
   */
  public void setMode(SetupMode mode) throws PssInternalException {
    m_mode = mode;
    m_parameters.setParameter(SetupProcess.PARAMETER_SETUP_MODE, mode); // keep the parameters in sync with the mode
  }
  
  public void addHistoryLogMessage(UiMessage message) throws PssInternalException {
    m_historyLog.add(message);
  }

  private void logStartup() throws PssInternalException {
    SetupLogger.traceMajor("starting "+getNiceName());
    SetupLogger.trace("setup parameters are:\n"+m_parameters.toString());
    UiMessage text = new UiMessage(17680);
    text.setParameter("process", getNiceName()); 
    text.setParameter("parameters", m_parameters.toString());
    addHistoryLogMessage(text);
    
    // Auditing runs as the last step of startup logging, before invoke enters its try block.
    securityAudit();
  }
  
  private void securityAudit() throws PssInternalException {
    String activity = getNiceName(); 
    // The user id is used only when the PMDB manager is ready; otherwise the activity is logged
    // under the fixed name admin.
    int userId = m_parameters.getParameterValueAsInteger(SetupProcess.PARAMETER_USER_ID, true);
    String clientMachine = m_parameters.getParameterValue(SetupProcess.PARAMETER_SETUP_CLIENT_MACHINE, false);
    if (clientMachine != null) {
      // For example a process shown as "Install" run from client machine host1 is audited as
      // "Install from client machine host1".
      activity += " from client machine "+clientMachine; 
    }
    if (PmdbManager.getInstance().isReady()) {
      Auditing.log(userId, activity);
    } else {
      Auditing.log("admin", activity);
    }
  }


  private void logError(Throwable e) throws PssInternalException {
    SetupLogger.trace(e, "error in setup process");
    UiMessage text = new UiMessage(17681);
    text.setParameter("error", PssInternalException.getMessageStackTrace(e, false)); 
    addHistoryLogMessage(text);
  }
  
  private void logFinishSuccessLast() throws PssInternalException {
    SetupLogger.traceMajor(getNiceName()+" done");
  }

  private void logFinishAlways() throws PssInternalException {
    // Writes the performed progress trace only when at least one report went through the local
    // progress object.
    if (m_progressPerformed.length() > 0) { // progress not reported at all
      SetupLogger.trace("completed progress action are:\n"+m_progressPerformed);
    }
    // Called from the finally block of invoke, so the history log is written on both success and
    // failure.
    SetupLogger.history(m_historyLog.getText(UiLanguage.DEFAULT, false), null);
  }
  
  private void logFinishSuccessFirst() throws PssInternalException {
    addHistoryLogMessage(new UiMessage(17682));
    // The action items section is added to the history only when there is at least one item.
    if (m_actionItems.getSize() > 0) {
      UiMessage text = new UiMessage(17684);
      text.setParameter("actions", m_actionItems.getTextOldFormat(UiLanguage.DEFAULT, false));
      addHistoryLogMessage(text);
    }
  }
  
  public void invoke() throws PssInternalException {
    // Runs outside the try block, so a failure while logging or auditing skips rollback,
    // parallelEnd and the history write.
    logStartup();
    
    try {
      progressReset();
      doWork();
      logFinishSuccessFirst();
    } catch (Throwable e) {
      logError(e);
      m_installers.rollback();
      throw new InfraException(e, "error in setup process");
    } finally {
      // The SETUP_END notice is sent whether the run succeeded or failed.
      parallelEnd();
      logFinishAlways();
    }
    
    // Reached only on success, because the catch block rethrows.
    logFinishSuccessLast();
  }
  
  private void parallelEnd() throws PssInternalException {
    ParallelRequest request = new ParallelRequest(getGuiApi(), getParameters(), ParallelAction.SETUP_END);
    ParallelNotifier notifier = new ParallelNotifier();
    notifier.update(request);  
  }
  
  public Servers getServers() throws PssInternalException {
    return m_servers;
  }

  public void setServers(Servers servers) throws PssInternalException {
    m_servers = servers;
  }
  
  private void doWork() throws PssInternalException {
    // Relies on m_progress being non-null, which holds because invoke calls progressReset just
    // before doWork.
    updateDescription(17615);
    prepare();
    doInstallers();
    // Reports the mechanism's own share only after every installer has run, then marks the
    // progress completed.
    progressReportCompleted(TIME_FOR_SETUP_MECHANISM, "setup itself");
    m_progress.setCompleted();
    updateDescription(17616);
  }
  
  private void updateDescription(int messageId) throws PssInternalException {
    UiMessage message = new UiMessage(messageId);
    message.setParameter("process-name", getNiceName());
    m_progress.setUiMessage(message);
    progressSendToGui();
  }
  
  private void prepare() throws PssInternalException {
    prepareComponents();
    prepareInstallers();
    progressSendToGui(); // at the time installers are ready, the progress bar has the expected total
    SetupLogger.trace("requirements for progress are:\n"+ m_progressRequirement);
  }
  
  private void doInstallers() throws PssInternalException {
    SetupLogger.trace("running installers");
    m_installers.invoke();
  }
  
  public Parameters getParameters() {
    return m_parameters;
  }
  
  public Parameters getParametersBeforeEditChange() {
    return m_parametersBeforeEditChange;
  }
  
  /**
   * Returns false when both values are null and compares them when both are set; when exactly one
   * side is null the result is nullIsChange. For example, before "a" and now absent gives false
   * unless nullIsChange is true.
   */
  public boolean isParameterBeforeEditChanged(String parameter, boolean nullIsChange) throws PssInternalException {
    String modifiedParameterValue = null;
    if (m_parametersBeforeEditChange != null) { 
      modifiedParameterValue = m_parametersBeforeEditChange.getParameterValue(parameter, false);
    }
    String newParameterValue = getParameters().getParameterValue(parameter, false);
    
    if ((modifiedParameterValue == null) && (newParameterValue == null)) {
      return false;
    }
    
    if ((modifiedParameterValue != null) && (newParameterValue != null)) {
      if (modifiedParameterValue.equals(newParameterValue)) {
        return false;
      } else {
        return true;
      }
    }
    
    if (nullIsChange) {
      return true;
    }

    return false;
  }

  private void prepareInstallers() throws PssInternalException {
    SetupLogger.trace("preparing installers");
    // The order is adhoc installers, then those collected from the components, then the process's
    // own installers; prepare runs only after all three are added.
    m_installers.addInstallers(m_adhocInstallers);
    m_installers.addInstallers(m_components.collectInstallers(this));
    m_installers.addInstallers(getSelfInstallers());
    m_installers.prepare();
    m_installers.dumpToLog();
  }
  
  public void prepareComponents() throws PssInternalException {
    SetupLogger.trace("preparing components");
    // Starts from the components the registered product handlers return for this process, then
    // appends the subclass's own components before preparing them all.
    m_components = RegisteredProducts.getInstance().getSetupHandlers().getComponents(this);
    m_components.addComponentsInstallations(getComponents()); // components specific to this process
    m_components.prepare(this);
    String modeStr = getParameters().getParameterValue(PARAMETER_SETUP_MODE_OVERRIDE, false);
    // The override parameter, when present, forces one mode onto every component after prepare,
    // and before fixMode, so fixMode sees the overridden modes.
    if (modeStr != null) {
      SetupMode mode = new FactorySetupMode().produce(modeStr);
      for (ComponentInstallation component : m_components.getList()) {
        component.setMode(mode);
      }
    }    
    ComponentInstallationTypeBa.fixMode(m_components, this);
    m_components.dumpToLog();
  }
  
  public ComponentsInstallations getComponentsInstallations() {
    return m_components;
  }
  
  public ActionItems getActionItems() {
    return m_actionItems;
  }
  
  /**
   * returns null if the priority can't be resolved
   */
  private SetupProcessPriority getPriorityByModeSafe() {
    try {
      // Any PssInternalException from the subclass's getPriority turns into a null priority.
      return getPriorityByMode();
    } catch (PssInternalException e) {
      return null;
    }
  }  
  
  private SetupProcessPriority getPriorityByMode() throws PssInternalException {
    SetupProcessPriority priority = getPriority();
    // Uses the cached m_mode rather than getMode, so a mode not yet parsed from parameters is not
    // treated as uninstall and the priority is not reversed.
    if (m_mode instanceof SetupModeUninstall) {
      return priority.reverse();
    } else {
      return priority;
    }
  }
  
  /**
   * Used for sorting processes by priority, with the order reversed for uninstall mode.
   */
  public int compareTo(SetupProcess another) { // this is for sorting
    return getPriorityByModeSafe().compareTo(another.getPriorityByModeSafe());
  }

  public boolean equals(Object object) { // this is for removing from Collection
    return equals((SetupProcess)object);
  }

  public boolean equals(SetupProcess process) {
    // Two processes are equal when their names match, which agrees with hashCode using the name's
    // hash.
    if (!this.getName().equals(process.getName())) return false;
    return true;
  }

  public int hashCode() {
    return this.getName().hashCode();
  }
  
  public String toString() {
    return getName();
  }
  
  /**
   * this is for log info during setup
   */
  public String getIds() {
    // super.toString gives Object's class and hash string, since this class overrides toString to
    // return only the name.
    return "process id: "+super.toString()+" "+m_servers.getIds();
  }

  /**
   * prepares the process only to collect its components and disk space into the summary
   */
  public void updateSummary(Summary summary) throws PssInternalException {
    // The servers are cloned before prepare so that the untouched copy can be put back for the
    // real run afterwards.
    Servers clonedServers = m_servers.deepClone(this); // to keep the server information clean for real update
    m_summary = summary;
    prepare();
    summary.addComponents(m_components);
    // Clears the installers gathered by prepare, so a later invoke starts from an empty set.
    m_installers = new Installers(); // so real run won't make any issue
    m_servers = clonedServers;
    // Clearing the summary stops later progressAddRequired calls from adding disk space.
    m_summary = null;
  }
  
  public SetupProcess deepClone() throws PssInternalException {
    SetupProcess clone;
    try {
      // Object.clone gives a shallow copy, so fields other than the parameters and servers remain
      // shared with the original.
      clone = (SetupProcess)clone();
    } catch (Exception e) {
      throw new InfraException(e, "failed to clone");
    }
    clone.m_parameters = m_parameters.deepClone();
    // The cloned servers are bound to the clone rather than to this process.
    clone.m_servers = m_servers.deepClone(clone);
    return clone;
  }
  
  /**
   * mostly used to verify the parameters collected
   */
  public CollectionEntries getCollectionEntries() throws PssInternalException {
    // Each entry is created bound to this process.
    CollectionEntries entries = new CollectionEntries();
    entries.addEntry(new EntryParallelism(this));
    entries.addEntry(new EntryProxyId(this)); // look at proxy parameter
    entries.addEntry(new EntryProxyIdDetect(this));
    entries.addEntry(new EntryProxyVersion(this));
    entries.addEntry(new EntryDistributionSourceOk(this));
    entries.addEntry(new EntryCheckFreeSpaceOnMain(this));
    return entries;
  }
  
  /**
   * same entity when the process names are equal
   */
  public boolean isSameEntity(SetupProcess setupProcess) throws PssInternalException {
    // Same test as equals, by process name only.
    if (!setupProcess.getName().equals(this.getName())) {
      return false;
    }
    return true;
  }
  
  /**
   * if userId is null, the user id already in the parameters is kept
   */
  public static SetupProcess produce(Parameters parameters, GuiApi guiApi, Integer userId, boolean editMode) throws PssInternalException {
    // Writes the user id into the caller's own parameters object, which the factory and the batch
    // request handling then read.
    if (userId != null) {
      parameters.setParameter(SetupProcess.PARAMETER_USER_ID, userId.intValue());
    }
    SetupProcess setupProcess = new FactorySetupProcess().produce(parameters, guiApi);
    ParametersCollection pc = new ParametersCollection(setupProcess);
    // The batch request is handled on the new process with the same parameters, so the returned
    // process has its parameters collected but has not run.
    pc.handleBatchRequest(guiApi, parameters, editMode);
    return setupProcess;
  }
  
/** 
 * this use produce() to create the process and then runs it
 */
  public static SetupProcess produceAndRun(Parameters parameters, GuiApi guiApi, Integer userId, boolean editMode) throws PssInternalException {
    SetupProcess setupProcess = produce(parameters, guiApi, userId, editMode);
    setupProcess.invoke();
    return setupProcess;
  }

  /**
   * same as produceAndRun() but verifies this is the main server first
   */
  public static ActionItems produceAndRunWithVerify(Parameters parameters, GuiApi guiApi, Integer userId, boolean editMode) throws PssInternalException {
    // Fails before anything is produced when this host is not the main server.
    MainInformation.verifyMainServer();
    SetupProcess setupProcess = produceAndRun(parameters, guiApi, userId, editMode);
    return setupProcess.getActionItems();
  }
  
  /**
   * same as produceAndRun() but can deal with non main server host
   */
  public static ActionItems produceAndRunWithRequest(Parameters parameters, GuiApi guiApi, Integer userId, boolean editMode) throws PssInternalException {
    // On the main server the process is built and run locally; otherwise the parameters are sent
    // as XML to the main server.
    if (MainInformation.isMainServer()) {
      return produceAndRunWithVerify(parameters, guiApi, userId, editMode); // this is the non request case
    }
    
    if (userId != null) {
      // The user id goes into the parameters before they are serialised, so the main server
      // receives it.
      parameters.setParameter(SetupProcess.PARAMETER_USER_ID, userId.intValue());
    }
    Requestor requestor = new Requestor("in-setup-simple", "/main");
    requestor.addRequest("simple-setup", ParametersXml.toXml(parameters));
    requestor.sendRequests();
    // The action items are rebuilt from the first response; no process is created on this host.
    ActionItems actionItems = new ActionItems(requestor.getFirstResponse()); // find the action items
    return actionItems;
  }
  
  /**
   * for a setup process, get the source proxy
   */
  public DbProxy getProxy() throws PssInternalException {
    // Loads the proxy by the id that loadSelfParameters stored under the detected proxy parameter.
    return DbProxy.loadById(getParameters().getParameterValueAsInteger(SetupProcess.PARAMETER_DETECTED_PROXY_ID, true), true);
  }
  
  public boolean isGuiMode() throws PssInternalException {
    // Defaults to false when the parameter is absent.
    return getParameters().getParameterValueAsBooleanWithDefault(PARAMETER_GUI_MODE, false);
  }

  /**
   * remove non user parameter, so users won't give them wrong values on the setup form
   */
  public void removeNonUserParameters() throws PssInternalException {
    getParameters().removeParameter(SetupProcess.PARAMETER_DETECTED_PROXY_ID); 
  }

  public int compareTo(Object object) {
    // Bridges the raw Comparable interface to the typed compareTo.
    return compareTo((SetupProcess)object);
  }
}
