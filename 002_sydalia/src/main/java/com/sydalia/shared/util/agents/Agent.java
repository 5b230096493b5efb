package com.sydalia.shared.util.agents;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.AgentOperationIvp;
import com.sydalia.infra.agents.core.operation.AgentOperationStart;
import com.sydalia.infra.agents.core.operation.AgentOperationStatus;
import com.sydalia.infra.agents.core.operation.AgentOperationStop;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * represents a runnable object on a server.
 * 
 */

public class Agent {

    private AgentWithStatus m_agent; // the agent being handled
    private boolean m_ignoreControlErrors = false;
    private boolean m_ignoreNonBlockingForBatch = true;
    private boolean m_isMainThread;
    private LinkedList<Integer> m_ignoredBlockingActionItems = new LinkedList<Integer>();
  
    private void init(int installationId, boolean instanceIncluded, int instanceId) throws PssInternalException {
    	// The caller's main-thread flag is captured before it is forced to true, so the finally
    	// block can restore it exactly, even when a lookup throws.
    	m_isMainThread = MainThread.isMainThread();
    	
        SiteConfigParms siteConfigParms = new SiteConfigParms();
        DbServer localServer = siteConfigParms.getLocalDbServer();
        
       	try {
       		// The lookups below run with the main-thread flag set to true, and the flag is reset
       		// in the finally block whatever happens.
       		MainThread.setMainThread(true);
       		
	        // translate installation id set on source technology to the real one for the local DB server
	        if (!m_isMainThread) {
		        DbInstallation dbInstallation = DbInstallation.loadProxyAndTranslatedId(localServer.getProxy(), installationId, true);
		        installationId = dbInstallation.getId();      	
		        
		        // The instance id is translated only when one was given. The single-argument
		        // constructors pass 0, and that value is never looked up.
		        if (instanceIncluded) {
		        	DbInstance dbInstance = DbInstance.loadByProxyAndTranslatedId(localServer.getProxy(), instanceId, true);
		        	instanceId = dbInstance.getId();
		        }     
	        }
	        
	        // All agent types are loaded into a fresh registry on every construction, so each
	        // Agent sees the registry as it stands at that moment.
	        Agents typeRegistry = new Agents();
	        typeRegistry.loadAll(true, false);
	
	        AgentKeyCreator keyCreator;
	        if (instanceIncluded) 
	        	keyCreator = new AgentKeyCreator(installationId, instanceId);
	        else
	        	keyCreator = new AgentKeyCreator(installationId);
	        
	        // The key uses only the installation id when no instance was given, and the
	        // installation plus instance otherwise. It must match the way the registry keys its
	        // agents.
	        m_agent = typeRegistry.getAgent(keyCreator.getAgentKey(), true);
	        
       	} finally {
       		// This restores the flag the caller had, not false, so nested use on a real main
       		// thread stays marked as main.
       		MainThread.setMainThread(m_isMainThread);
       	}
    }
    
    /**
     * constructor
     * 
     * @param agent the agent that should be acted upon
     */
    public Agent(AgentWithStatus agent) {
        m_agent = agent;
        // No lookup happens here, but the flag is still recorded because every later operation
        // restores it after temporarily setting it.
        m_isMainThread = MainThread.isMainThread();
    }

    /**
     * constructor same as using AgentKeyCreator
     * 
     * @param installationId the installationId
     * @throws PssInternalException
     */
    public Agent(int installationId) throws PssInternalException {
        init(installationId, false, 0);
    }
    
    /**
     * constructor same as using AgentKeyCreator
     * 
     * @param installationId the installationId
     * @param instanceId the instanceId
     * @throws PssInternalException
     */
    public Agent(int installationId, int instanceId) throws PssInternalException {
    	init(installationId, true, instanceId);
    }    

    /**
     * The product and installation codes are resolved through the registered products, and the
     * installation is then loaded on the given server.
     */
    private int getInstallationId(DbServer dbServer, String productCode, String installationCode) throws PssInternalException {
        RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
        DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(
        							dbServer, 
        							registeredProducts.produceProduct(productCode),
                                    registeredProducts.produceInstallationDynamic(installationCode),
                                    false, true);
        
        return dbInstallation.getId();
    }
    
    /**
     * constructor - no installationId provided
     * the dbServerName and productCode and installationCode should be enough to uniquely identify an agent
     * 
     * @param serverName the db server name on which the target java is running
     * @param productCode the product code of the installation whose agents are being open
     * @param installationCode the installation code of the installation
     * @param instanceId an installation can have several instances running ...
     * the pair productCode/installationCode should represent it's unique ID
     * @throws PssInternalException
     */
    public Agent(String serverName, String productCode, String installationCode, int instanceId) throws PssInternalException {
    	// Loading a server by name across the whole site is refused on the main thread, so this
    	// constructor fails fast there.
    	MainThread.verifyNotMainThread();
    	
        DbServer dbServer = DbServer.loadByNameGlobal(serverName, false, true);
        int installationId = getInstallationId(dbServer, productCode, installationCode);
        
        init(installationId, true, instanceId);
    }
    
    /**
     * constructor - no installationId provided
     * the dbServer and productCode and installationCode should be enough to uniquely identify an agent
     * 
     * @param dbServer the DbServer object in which java is running
     * @param productCode the product code of the installation whose agents are being open
     * @param installationCode the installation code of the installation
     * @param instanceId an installation can have several instances running ... the pair productCode/installationCode should represent it's unique ID
     * @throws PssInternalException
     */
    public Agent(DbServer dbServer, String productCode, String installationCode, int instanceId) throws PssInternalException {
    	int installationId = getInstallationId(dbServer, productCode, installationCode);
        init(installationId, true, instanceId);
    }
    
    /**
     * constructor - no installationId provided
     * the productCode and installationCode should be enough to uniquely identify an agent on the local server
     * 
     * @param productCode the product code of the installation whose agents are being open
     * @param installationCode the installation code of the installation
     * @param instanceId an installation can have several instances running ... 
     * the pair productCode/installationCode should represent it's unique ID
     * @throws PssInternalException
     */
    public Agent(String productCode, String installationCode, int instanceId) throws PssInternalException {
    	SiteConfigParms parms = new SiteConfigParms();
    	DbServer dbServer = parms.getLocalDbServer();
    	int installationId = getInstallationId(dbServer, productCode, installationCode);
        init(installationId, true, instanceId);
    }    
    
    /**
     * constructor - no installationId provided
     * the dbServerName and productCode and installationCode should be enough to uniquely identify an agent
     * 
     * @param serverName the db server name on which the target java is running
     * @param productCode the product code of the installation whose agents are being open
     * @param installationCode the installation code of the installation
     * the pair productCode/installationCode should represent it's unique ID
     * @throws PssInternalException
     */
    public Agent(String serverName, String productCode, String installationCode) throws PssInternalException {
    	// The same main-thread guard applies as in the four-argument server-name constructor.
    	MainThread.verifyNotMainThread();
    	
        DbServer dbServer = DbServer.loadByNameGlobal(serverName, false, true);
        int installationId = getInstallationId(dbServer, productCode, installationCode);
        init(installationId, false, 0);
    }
    
    /**
     * constructor - no installationId provided
     * the dbServer and ComponentInstallationType should be enough to uniquely identify an agent
     * 
     * @param dbServer the server on which the target installation is running
     * @param componentInstallationType an object containing the product code and installation code
     * @throws PssInternalException
     */
    public Agent(DbServer dbServer, ComponentInstallationType componentInstallationType) throws PssInternalException {
        // This delegates to the constructor that takes the code objects, which reduces them to
        // strings.
        this(dbServer, componentInstallationType.getProductCode(), componentInstallationType.getInstallationCode());
    }
    
    /**
     * same as the other constructor but gets the parameters as objects instead of strings
     */
    public Agent(DbServer dbServer, ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
        this(dbServer, productCode.getCode(), installationCode.getCode());
    }
    
    /**
     * constructor - no installationId provided
     * the dbServer and productCode and installationCode should be enough to uniquely identify an agent
     * 
     * @param dbServer the server on which the target installation is running
     * @param productCode the product code of the installation whose agents are being open
     * @param installationCode the installation code of the installation
     * the pair productCode/installationCode should represent it's unique ID
     * @throws PssInternalException
     */
    public Agent(DbServer dbServer, String productCode, String installationCode) throws PssInternalException {
    	int installationId = getInstallationId(dbServer, productCode, installationCode);
    	init(installationId, false, 0);
    }
    
    /**
     * same as the DbServer constructor but identifies the installation through a proxy
     * 
     * @param dbProxy DbServer replacement on source technology 
     * @param productCode the product code of the installation whose agents are being open
     * @param installationCode the installation code of the installation
     * the pair productCode/installationCode should represent it's unique ID
     * @throws PssInternalException
     */
    public Agent(DbProxy dbProxy, String productCode, String installationCode) throws PssInternalException {
        RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
        // The installation is found through the proxy, so its id is one from the source
        // technology. When the caller is not on the main thread, init translates it.
        DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbProxy, registeredProducts.produceProduct(productCode),
                registeredProducts.produceInstallationDynamic(installationCode), false, true);
        init(dbInstallation.getId(), false, 0);
    }

    /**
     * constructor - no installationId provided
     * the dbProxy and ComponentInstallationType should be enough to uniquely identify an agent
     * 
     * @param dbProxy the DbServer replacement in source technology
     * @param componentInstallationType an object containing the product code and installation code
     * @throws PssInternalException
     */
    public Agent(DbProxy dbProxy, ComponentInstallationType componentInstallationType) throws PssInternalException {
        this(dbProxy, componentInstallationType.getProductCode().getCode(), componentInstallationType.getInstallationCode().getCode());
    }
    
	/**
	 * The listed action-item resource ids are passed to every isAllowed check, so those blocking
	 * items do not veto start, stop or status.
	 */
	public void addIgnoredBlockingActionItem(int actionItemResourceId) {
		m_ignoredBlockingActionItems.add(actionItemResourceId);
	}
	 
    /**
     * starts the agent
     * 
     * @throws PssInternalException
     */
    public void start() throws PssInternalException {
    	start(null);
    }
    
    /**
     * starts the agent GUI version
     * 
     * @param gui
     * @throws PssInternalException
     */
    public void start(GuiApi gui) throws PssInternalException {
        controlAndWaitForStatus(new AgentOperationStart(), false, 0, false, gui);
    }
    
    /**
     * control errors are only logged instead of being thrown when this is set,
     * e.g. for cases where the agent may not be running and that is ok.
     * @param value determines if the control errors are ignored - default is "false"
     */
    public void setIgnoreControlErrors(boolean value) {
    	m_ignoreControlErrors = value;
    }
    
    /**
     * determines whether non-blocking action items are checked as well when the operation is validated
     * @param value is the value - false is the default
     */
    public void setForceCheckOfNonBlockingActionItems(boolean value) {
    	// The field is stored inverted. Forcing the check means the non-blocking items are no
    	// longer ignored.
    	m_ignoreNonBlockingForBatch = !value;
    }
    
    /**
     * starts the agent and waits for it to reach a terminal status which indicates that the agent is either running (best case)
     * or errored out on startup
     * 
     * @param maxWaitTimeMillis maximum time in milliseconds to wait for the terminal status after the start was sent,
     * 0 uses the default timeout
     * @throws PssInternalException
     */    
    public void startAndWaitForStatus(long maxWaitTimeMillis) throws PssInternalException {
    	startAndWaitForStatus(maxWaitTimeMillis, null);
    }
    
    /**
     * starts the agent and waits for it to reach a terminal status which indicates that the agent is either running (best case)
     * or errored out on startup
     * 
     * @param maxWaitTimeMillis maximum time in milliseconds to wait for the terminal status after the start was sent,
     * 0 uses the default timeout
     * @param gui is being supplied and used
     * @throws PssInternalException
     */
    public void startAndWaitForStatus(long maxWaitTimeMillis, GuiApi gui) throws PssInternalException {
    	controlAndWaitForStatus(new AgentOperationStart(), true, maxWaitTimeMillis, false, gui);
    } 

    /**
     * stops the agent
     * 
     * @throws PssInternalException
     */
    public void stop() throws PssInternalException {
    	stop(null);
    }
    
    /**
     * GUI version stops the agent
     * 
     * @param gui
     * @throws PssInternalException
     */
    public void stop(GuiApi gui) throws PssInternalException {
        controlAndWaitForStatus(new AgentOperationStop(), false, 0, false, gui);
    }
    
    /**
     * stops the agent and waits for its status to move to stopped.
     * 
     * @param maxTimeWaitMillis maximum time in milliseconds to wait, 0 uses the default timeout
     * @throws PssInternalException
     */
    public void stopAndWaitForStatus(long maxTimeWaitMillis) throws PssInternalException {    	
    	stopAndWaitForStatus(maxTimeWaitMillis, null);
    }
    
    /**
     * stops the agent and waits for its status to move to stopped.
     * 
     * @param maxTimeWaitMillis maximum time in milliseconds to wait, 0 uses the default timeout
     * @param guiApi which has the options for user dialog
     * @throws PssInternalException
     */
    public void stopAndWaitForStatus(long maxTimeWaitMillis, GuiApi guiApi) throws PssInternalException {    	
    	controlAndWaitForStatus(new AgentOperationStop(), true, maxTimeWaitMillis, false, guiApi);
    }
    
    /**
     * tries to stop an agent as many times as needed until success, skip or abort by the user
     * @param guiApi provides the infrastructure to handle the user dialogs
     * @param maxTimeWaitMillisPrm maximum time in milliseconds to wait for each attempt
     * @throws PssInternalException
     */
    public void stopAndWaitForStatusGuiWrapper(GuiApi guiApi, long maxTimeWaitMillisPrm) throws PssInternalException {
    	controlAndWaitForStatusGuiWrapper(guiApi, maxTimeWaitMillisPrm, true);
    }
        
    /**
     * tries to start an agent as many times as needed until success, skip or abort by the user
     * @param guiApi provides the infrastructure to handle the user dialogs
     * @param maxTimeWaitMillisPrm maximum time in milliseconds to wait for each attempt
     * @throws PssInternalException
     */
    public void startAndWaitForStatusGuiWrapper(GuiApi guiApi, long maxTimeWaitMillisPrm) throws PssInternalException {
    	controlAndWaitForStatusGuiWrapper(guiApi, maxTimeWaitMillisPrm, false);
    }
    
	/**
	 * This loops until the operation succeeds, the user skips, or control errors are being
	 * ignored. Without a GUI the error is thrown straight away.
	 */
	private void controlAndWaitForStatusGuiWrapper(GuiApi guiApi, long maxTimeWaitMillisPrm, boolean stopOperation) throws PssInternalException {
        AgentsLogger.getLogger().fine("stop (" + stopOperation + ") for agent " + m_agent.getAgentDescription(UiLanguage.DEFAULT));
        ButtonType userAction;
        NotifyRequestMessageNotification nrm;
        UiButtons buttons;
        UiMessage uim;
        while (true) {
        	try {
        		if (stopOperation)
        			stopAndWaitForStatus(maxTimeWaitMillisPrm, guiApi);
        		else
        			startAndWaitForStatus(maxTimeWaitMillisPrm, guiApi);
        		
        		return;  // all is well...
        		
        	} catch (PssInternalException ex) {	
        		// An ignored error ends the loop quietly, so the caller cannot tell success apart
        		// from an ignored failure.
        		if (m_ignoreControlErrors) {
            		// agent is not running but that is ok
           			AgentsLogger.getLogger().fine("ignoring error", ex);
           			break;
            	} else if (!GuiApi.isGuiMode(guiApi))
            		throw ex;
        		
    			uim = new UiMessage(ex);
    			
				buttons = new UiButtons();
				buttons.add(ButtonType.RETRY);
				buttons.add(ButtonType.SKIP);
				buttons.add(ButtonType.ABORT);
				nrm = new NotifyRequestMessageNotification(buttons, uim);
				userAction = guiApi.signalUserAction(nrm, ex).getButton();
				// Choosing ABORT signals an abort and then continues. If signalProcessAbort
				// returns without throwing, the loop tries the operation again.
				if (userAction.equals(ButtonType.ABORT))
					guiApi.signalProcessAbort(new InfraException(uim));
				if (userAction.equals(ButtonType.SKIP))
					break;
        	}
        }
	}

    /**
     * restarts the agent
     * 
     * @throws PssInternalException
     */
    public void restart() throws PssInternalException {
        // This stop does not wait for the stopped status. The fixed 2-second pause is the only gap
        // before the start.
        stop();
        EnhancedTime.sleep(2000);
        start();
    }
    
    /**
     * stops the agent and waits for its status to move to stopped and then starts it.
     * 
     * @param maxTimeWaitMillis maximum time in milliseconds to wait for the stop, 0 uses the default timeout
     * @throws PssInternalException
     */
    public void restart(long maxTimeWaitMillis) throws PssInternalException {
        // Only the stop waits for its status. The start is sent and not waited on.
        stopAndWaitForStatus(maxTimeWaitMillis);
        start(); 
    }
    
    private Element sendAgentRequest(AgentOperation request) throws PssInternalException{
        String agentKey = m_agent.getKey(false, false);
        // Every request is sent as the user named "admin", whatever the caller is.
        int userId = DbUser.loadByName("admin", true).getId();

        Element data = new Element("data");
        data.addContent(new Element("AGENT_KEY").setText(agentKey));
        data.addContent(new Element("command").setText(request.getRequestCode()));
        data.addContent(new Element("login-user-id").setText(Integer.toString(userId)));

        // The request goes out as one "perform-agent-request" carrying the agent key, the
        // operation code and the user id. Only the first response is read.
        Requestor requestor = new Requestor("in-agents-simple", "/main");
        requestor.addRequest("perform-agent-request", data);

        // send request
        requestor.sendRequests();
        Element response = requestor.getFirstResponse();
        
        return response;
    }
    
    private String sendAgentRequestAndGetStatus(AgentOperation request) throws PssInternalException {
        Element response;	
        String status;
        
        try {
        	response = sendAgentRequest(request);
        	status = AgentResponseStatus.getStatus(response);
        } catch (PssInternalException ex) {
        	// When control errors are ignored, a failed send gives a null status rather than an
        	// exception.
        	if (m_ignoreControlErrors) {
        		// agent is not running but that is ok
        		status = null;
        	} else {
            	status = request.getRequestDescription() + " failed for agent " + m_agent.getAgentDescription(UiLanguage.DEFAULT);
        		throw new InfraException(ex, status);
        	}
        	
       		return status;
        }
        
        return status;
    }
    
    /**
     * handles the asynchronous operations and gives the option to wait on them
     * @param request - what is being done - e.g. agent start, stop or status
     * @param waitForStatus determines if target status should be waited for
     * @param maxWaitMillis maximum wait time in milliseconds, 0 uses the default timeout from the registry
     * @param returnValueHasAssignment determines if a result is expected, in which case errors are always thrown
     * @param guiApi used for progress messages
     * @return null or the status if accessing status
     * @throws PssInternalException
     */
    private String controlAndWaitForStatus(AgentOperation request, boolean waitForStatus, long maxWaitMillis, boolean returnValueHasAssignment, GuiApi guiApi) throws PssInternalException {
        AgentsLogger.getLogger().fine(request.getRequestDescription() + " for agent " + m_agent.getAgentDescription(UiLanguage.DEFAULT));
        
        // A wait of 0 means the default timeout from the registry is used. That value is used for
        // both the wait and as the value passed on to waitForStatus.
        if (maxWaitMillis == 0)
        	maxWaitMillis = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/agents-default-timeout");
        try {
        	boolean istatus;
        	
        	try {
        		// isAllowed runs with the main-thread flag forced to true, and the caller's flag
        		// is restored even if it throws.
        		MainThread.setMainThread(true);
        		istatus = m_agent.isAllowed(request, null, m_ignoreNonBlockingForBatch, m_ignoredBlockingActionItems);
        	}  finally {
        		MainThread.setMainThread(m_isMainThread);
        	}
        	
        	// An operation that is not allowed is skipped silently and returns null. No request is
        	// sent and there is no wait.
        	if (!istatus) {
            	AgentsLogger.getLogger().fine("not allowed for agent");
        		return null;
        	}
        } catch (Exception ex) {
        	AgentsLogger.getLogger().fine("got error from isAllowed", ex);
        	
        	// errors are only ignored when no result is expected by the caller
        	if (m_ignoreControlErrors && !returnValueHasAssignment)
        		return null;
        	else
        		throw new InfraException(ex, request.getRequestDescription() + " failed for agent " + m_agent.getAgentDescription(UiLanguage.DEFAULT));
        }

        // These are message ids: 11533/11534 announce the request, and 11535/11536 announce the
        // wait. Which one is shown depends on whether the operation is a start or a stop.
        int startOperationId = 11533;
    	int endOperationId = 11534;
    	
        updateProgress(guiApi, startOperationId, endOperationId, request);
    	String status = sendAgentRequestAndGetStatus(request);
        
        if (waitForStatus) {
        	startOperationId = 11535;
        	endOperationId = 11536;
        	updateProgress(guiApi, startOperationId, endOperationId, request);
        	
        	waitForStatus(request, maxWaitMillis);
        }
        
        return status;
    }
    
    private void updateProgress(GuiApi gui, int startOperationId, int endOperationId, AgentOperation command) throws PssInternalException {
    	// Only start and stop show progress. A start uses startOperationId and a stop uses
    	// endOperationId.
    	int messageIndex;
    	if (command instanceof AgentOperationStart)
    		messageIndex = startOperationId;
    	else {
    		if (command instanceof AgentOperationStop)
    			messageIndex = endOperationId;
    		else
    			return; // no progress message for other operations
    	}

    	UiMessage uiMessage = new UiMessage(messageIndex);
    	String niceProductInstallation = ComponentInstallationType.getNiceTranslation(
    						m_agent.getProductCode(), m_agent.getInstallationCode(), UiLanguage.DEFAULT);
    	uiMessage.setParameter("agent", niceProductInstallation);
    	uiMessage.setParameter("server", m_agent.getServer().getName());
    	GuiApiProgress.updateProgressMessage(gui, uiMessage);
    }
    
    /**
     * waits for the agent to reach the targeted status
     * 
     * @param request
     * @param maxTimeMilli maximum wait time provided in milliseconds
     * @throws PssInternalException
     */
    private void waitForStatus(AgentOperation request, long maxTimeMilli) throws PssInternalException {
        // The status is polled every 3 seconds, so the wait can run up to about one poll past
        // maxTimeMilli. A maxTimeMilli of 0 or less skips the polling and goes straight to the
        // timeout handling.
        final int SLEEP_SECONDS = 3;  // what is the polling rate between status checks in seconds
        String status;
        long startTime = System.currentTimeMillis();
        
        // the number of milliseconds waited for total compared to the request
        while ((System.currentTimeMillis() - startTime) < maxTimeMilli) {
            status = getStatus(null);
            
            // A null status means the status query was skipped or ignored, and waiting stops at
            // once. Otherwise waiting succeeds when the reported status equals the operation's
            // request code, compared without case.
            if (status == null)
                return;
            else if (status.equalsIgnoreCase(request.getRequestCode()))
            	return;
            
            EnhancedTime.sleep(SLEEP_SECONDS * 1000);
        }
        
        // When control errors are ignored, a timeout returns normally, just as if the status had
        // been reached.
        if (!m_ignoreControlErrors) {
        	// timeout exception
        	Throwable message = null;
        	InfraException timeOutEx = new InfraException(message, "timeout " + maxTimeMilli + " passed waiting for agent " + m_agent.getAgentDescription(UiLanguage.DEFAULT));
            timeOutEx.setErrorNumber(11503);
            String niceInstallation = ComponentInstallationType.getNiceTranslation(
            						m_agent.getProductCode(), m_agent.getInstallationCode(), UiLanguage.DEFAULT);            
            timeOutEx.setParameter("agent", niceInstallation);
            timeOutEx.setParameter("server", m_agent.getServer().getName());
            // The time parameter is given in whole seconds. For example, 90500 ms shows as 90.
            timeOutEx.setParameter("time", maxTimeMilli/1000);
            throw timeOutEx;
        }
    }
    
    /**
     * queries the agent for its current status
     * 
     * @param guiApi used for user dialogs on errors, may be null
     * @return Status
     * @throws PssInternalException
     */
    public String getStatus(GuiApi guiApi) throws PssInternalException {
        AgentsLogger.getLogger().finer("status for agent " + m_agent.getAgentDescription(UiLanguage.DEFAULT));
        String status;
        ButtonType userAction;
        NotifyRequestMessageNotification nrm;
        UiButtons buttons;
        UiMessage uim;
        
        while (true) {
        	try {
        		AgentOperation command = new AgentOperationStatus();
            	// This passes true for returnValueHasAssignment, so an isAllowed failure is thrown
            	// even when control errors are ignored, and it is then handled by the catch below.
            	status = controlAndWaitForStatus(command, false, 0, true, guiApi);
                
            	AgentsLogger.getLogger().fine(status + " result status for agent " + m_agent.getAgentDescription(UiLanguage.DEFAULT));
                return status;
        	} catch (PssInternalException ex) {             	
            	if (m_ignoreControlErrors) {
            		// agent is not running but that is ok
           			AgentsLogger.getLogger().fine("ignoring error", ex);
           			status = null;
            		break;
            	} else if (!GuiApi.isGuiMode(guiApi))
            		throw ex;
            	
            	else {
            		// in Gui mode
            		uim = new UiMessage(ex);
        			
    				buttons = new UiButtons();
    				buttons.add(ButtonType.RETRY);
    				buttons.add(ButtonType.SKIP);
    				buttons.add(ButtonType.ABORT);
    				nrm = new NotifyRequestMessageNotification(buttons, uim);
    				userAction = guiApi.signalUserAction(nrm, ex).getButton();
    				// ABORT continues the loop, and so retries, unless signalProcessAbort throws.
    				// SKIP returns null.
    				if (userAction.equals(ButtonType.ABORT))
    					guiApi.signalProcessAbort(new InfraException(uim));
    				else {
    					if (userAction.equals(ButtonType.SKIP)) {
    						status = null;
    						break;
    					}
    				}
            	}
        	}
        }

        return status;
    }
       
    /**
     * calls the agent's ivp() function which is used to validate the installation
     * 
     * @return the errors reported by the IVP check, empty if there are none
     * @throws PssInternalException 
     */
    public UiMessages ivp() throws PssInternalException {
        try {
        	// The flag is set before the request and restored in finally. A missing response child
        	// is not guarded against.
        	MainThread.setMainThread(true);
        	
        	AgentOperation command = new AgentOperationIvp();
        	Element request = sendAgentRequest(command);

        	Element resdata = request.getChild(AgentResponse.RESPONSE);
        	Element xmlIvpErrors = resdata.getChild("IVP_ERRORS");
        	
        	// A response without an IVP_ERRORS element means the IVP check found nothing, so an
        	// empty list is returned.
        	if (xmlIvpErrors == null)
        		return new UiMessages();
        	else {
        		UiMessages ivpErrors = new UiMessages(xmlIvpErrors, true, null, null );
        		return ivpErrors;
        	}
        } finally {
    		MainThread.setMainThread(m_isMainThread);
    	}
    }
    
    /** returns the agent's toString */
    public String toString() {
    	return m_agent.toString();
    }
}
