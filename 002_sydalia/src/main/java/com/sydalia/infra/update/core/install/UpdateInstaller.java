package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassRestart;

import org.jdom.Element;

/**
 * responsible for invocation of InterfaceUpdateClass
 */
public abstract class UpdateInstaller implements Cloneable
{
    /**
     * Error number for a failure where no rollback ran: the mode was not INSTALL or the manifest
     * has no rollback support.
     */
    public static final int ERROR_FAILED_WITHOUT_ROLLBACK = 21313;
    /**
     * Error number for a failure where the update class rollback and the package rollback cleanup
     * both finished.
     */
    public static final int ERROR_FAILED_AND_ROLLBACK_OK = 21323;
    /**
     * Error number for a failure where the rollback threw; the rollback code and text are added to
     * the error.
     */
    public static final int ERROR_FAILED_AND_ROLLBACK_FAILED = 21324;

    /**
     * name of java class in the jar
     */
    private String m_className;

    /**
     * parameters of the installation class
     */
    private Element m_parameters;
    
    /**
     * the installation class instance
     */
    private InterfaceUpdateClass m_updateClassInstance = null;

    /**
     * load the update class
     * 
     * @param className -
     *            name of the install java class
     * @param updateId -
     *            id of the update
     * @param tempFolderForClasses - temp folder for classes handling
     * @return installation class
     * @throws Throwable
     */
    protected abstract Class<?> loadClass(String className, UpdateId updateId, String tempFolderForClasses) throws Throwable;

    /**
     * initialize of the class
     * 
     * @param className -
     *            name of the install java class
     * @param parameters -
     *            parameters for the update
     * @throws PssInternalException
     */
    public void initalize(String className, Element parameters, UpdateId updateId) throws PssInternalException
    {
        m_className = className;
        m_parameters = parameters;
    }

    /**
     * create and initialize the installation class instance, if not created yet
     * 
     * @param update
     * @throws PssInternalException
     */
    private void createUpdateClassInstance(Update update, String tempFolderForClasses) throws PssInternalException
    {
    	// The update class is created and initialized once per installer and reused in later modes
    	// such as DISK_SPACE followed by INSTALL.
    	if (m_updateClassInstance != null)
    	{
    		return;
    	}
    	
        try
        {
            @SuppressWarnings("unchecked")
			Class<? extends InterfaceUpdateClass> loadedClass = (Class<? extends InterfaceUpdateClass>) loadClass(m_className, update.getId(),
                    tempFolderForClasses);
            m_updateClassInstance = new EnhancedClass<InterfaceUpdateClass>(loadedClass).newInstance();
        }
        catch (Throwable e)
        {
            throw new InfraException(e, "failed loading class " + m_className);
        }
        // Runs outside the try, so its PssInternalException passes through without the "failed
        // loading class" wrapper.
        m_updateClassInstance.initialize(m_parameters);
    }

    public String toString()
    {
        return m_className;
    }

    /**
     * @return xml representation of the installer
     * @throws PssInternalException
     */
    public Element toXml() throws PssInternalException
    {
        Element xml = new Element("update-class");
        xml.setAttribute("name", m_className);
        if (m_parameters != null)
        {
            // Clones and detaches so the returned XML does not move the stored parameters into
            // another document.
            xml.addContent(((Element) m_parameters.clone()).detach());
        }
        return xml;
    }

    /**
     * @return the parameters
     */
    public Element getParameters()
    {
        return m_parameters;
    }
    
    /**
     * log update
     */
    private void logUpdate(Update update,DbServer server, UpdateClassUtilities utilities,Throwable e) throws PssInternalException
    {
        String resource;
        // The log resource differs between success and failure; the error, when present, is passed
        // on to the history logger.
        if (e == null)
        {
            resource = "1002053";
        }
        else
        {
            resource = "1002054";
        }
        Object[] additionalLogged = null;
        String addtionalLoggedData = utilities.getAddtionalForLog();
        if (addtionalLoggedData != null)
        {
            additionalLogged = new Object[] {addtionalLoggedData };
        }
        UpdateLogger.getHistoryLogger().log(Level.CONFIG,resource,"update history",new Object[] {update.getId().toString(),server.getName()+"("+server.getProxy().getAlias()+")"},additionalLogged,e);    
    }

    /**
     * run the install class
     * 
     * @param parameters - UpdatesApplyParameters, for recording statistics, etc
     * @param update -
     *            Update to be installed
     * @param server -
     *            DbServer to install on
     * @throws PssInternalException
     */
    public ActionItems invoke(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException
    {
    	try
    	{
    		return invokeWorker(parameters, update, server);
    	} catch (Throwable e)
    	{
    		// Every failure, including an already wrapped update error, gets one more layer naming
    		// the update and the server.
    		InfraException infraException = new InfraException(e, "error applying update " + update + " on server " + server.getName());
    		throw infraException;
    	}
    }
    
    /**
     * run the install class
     * 
     * @param parameters - UpdatesApplyParameters, for recording statistics, etc
     * @param update -
     *            Update to be installed
     * @param server -
     *            DbServer to install on
     * @throws PssInternalException
     */
    private ActionItems invokeWorker(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException, InfraException
    {
    	// Updates already in the installed DVD version are refused before anything touches the
    	// server.
    	if (update.isIncludedAsPartOfDvd())
    	{
     		throw new InfraException( null, "update is already included as part of the installed DVD version");
    	}
		
		// One utilities object per invocation collects the action items returned to the caller.
		UpdateClassUtilities utilities = new UpdateClassUtilities(parameters, update, server);
		
    	//handle packages removal on proxy, before invoking InterfaceUpdateClass
    	handlePackagesRemoval(parameters, update, server);
		
		//if staging only is set, do not run the update class for servers marked as "staging only"
		if (!handleStagingOnly(parameters, update, server))
		{
			// Skipped for staging-only servers, but action items are still added and returned.
			runUpdateClass(parameters, update, server, utilities);
		}
		//add relevant action item information if we're running in 'prepare only mode'
		if (parameters.getMode().equals(UpdateClassMode.PREPARE))
		{
	        // In PREPARE mode the update is registered with the proxy distribution source whether
	        // or not the update class ran.
	        DistributionSource.getInstance().addUpdate(server.getProxy(), update.getId());		
	        utilities.getActionItems().setSetupParameter("pre-update-action-item", true);
		}
		
		utilities.getActionItems().invokeAdd();
		
		// Only INSTALL results feed the recover action items.
		if (parameters.getMode().equals(UpdateClassMode.INSTALL))
		{		
			//handle recover action items building
			parameters.getRecoverActionItems().add(utilities.getActionItems(), server);
		}
		
		return utilities.getActionItems();
    }

	private void runUpdateClass(UpdatesApplyParameters parameters, Update update, DbServer server,
			UpdateClassUtilities utilities) throws PssInternalException
	{
		//create an instance of the update class
		createUpdateClassInstance(update, parameters.getTempFolder());
		try
		{
		    if (parameters.getMode().equals(UpdateClassMode.DISK_SPACE))
		    {
		        long required = m_updateClassInstance.getDiskSpaceRequirements(utilities);
		        if (required != 0)
		        {
		        	UpdateLogger.fine("required disk space of update " + update + " is " + required);
		        }
		        parameters.getDiskSpace().reportRequired(server, required);
		    }
		    else if (parameters.getMode().equals(UpdateClassMode.RESTART))
		    {
			    // RESTART and RESTART_INSTALL need the update class to also implement
			    // InterfaceUpdateClassRestart; otherwise the cast throws and goes to
			    // handleApplyError.
			    InterfaceUpdateClassRestart restartClass = (InterfaceUpdateClassRestart)m_updateClassInstance;
			    restartClass.restart(utilities);
		    }
		    else if (parameters.getMode().equals(UpdateClassMode.RESTART_INSTALL))
		    {
			    InterfaceUpdateClassRestart restartClass = (InterfaceUpdateClassRestart)m_updateClassInstance;
			    restartClass.install(utilities);
		    }
		    else if (parameters.getMode().equals(UpdateClassMode.PREPARE))
		    {
				m_updateClassInstance.createPreActionItems(utilities);
				CacheUpdate.updateMainStandard();
			}
		    else
		    {
		    	// Any mode not matched above runs the full install followed by cache refresh and
		    	// history logging. The distribution cache is cleared before install so it is read
		    	// fresh.
		    	DistributionSource.clearCache();
		    	m_updateClassInstance.install(utilities);
		    	I3FocalPointMain.updateBrand();
		    	CacheUpdate.updateMainStandard();
		    	CacheUpdate.updateListener(server, null, true);				    		  
		    	logUpdate(update, server, utilities, null);
		    	// Runs only after a successful install, so package rollback data is kept on
		    	// failure and can be used by rollback.
		    	utilities.packagesRollbackRemoveIfRequired();
		    }    		
		}
		catch (Throwable e)
		{
			// handleApplyError always throws, so a failed run never returns normally.
			handleApplyError(parameters, update, server, utilities, e);
		}
	}

	/**
	 * handle errors occured during the run of the install class, within the runUpdateClass() method
	 * 
	 * @param parameters
	 * @param update
	 * @param server
	 * @param utilities
	 * @param applyError
	 * @throws PssInternalException
	 */
	private void handleApplyError(UpdatesApplyParameters parameters,
			Update update, DbServer server, UpdateClassUtilities utilities,
			Throwable applyError)
			throws PssInternalException
	{
		boolean rollback = false;		
		Throwable rollbackError = null;
		try
		{
		    // Rollback runs only in INSTALL mode and only when the manifest declares support.
		    if (parameters.getMode().equals(UpdateClassMode.INSTALL))
		    {
		    	if (update.getManifest().isRollbackSupport())
		    	{
		    		m_updateClassInstance.rollback(applyError, utilities);
		    		utilities.packagesRollbackRemoveIfRequired();
		    		// Set only after both rollback steps finish, so a throw from either leaves
		    		// rollback false and records rollbackError.
		    		rollback = true;
		    	}
		    }
		}
		catch (Throwable e)
		{
			rollbackError = e;
		}		    
		// The failure is written to the history log whether or not rollback succeeded.
		logUpdate(update, server, utilities, applyError);
		throwWrappedError(parameters, applyError, update, server, rollback, rollbackError);
	}
    
    /**
     * handles packages removal, by removing them from the proxy
     * it is done only in install mode, before invoking the update class
     * has no effect if the PSS Focal Point product is not installed on the server
     * @param parameters
     * @param update
     * @param server
     * @throws PssInternalException
     */
    private void handlePackagesRemoval(UpdatesApplyParameters parameters, Update update,  DbServer server) throws PssInternalException
    {
		if (!parameters.getMode().equals(UpdateClassMode.INSTALL))
		{
			return;
		}
		// Package removal on the proxy needs the Focal Point product on the server.
		if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false))
		{
			return;
		}
		update.handlePackagesRemoval(server.getProxy());
    }

	/**
	 * handle staging only for the update run
	 * if staging only is set, function returns true, meaning that the update operation shall not be executed on the server
	 * has no effect if the PSS Focal Point product is not installed on the server
	 * 
	 * @param parameters
	 * @param update
	 * @param server
	 * @return
	 * @throws PssInternalException
	 */
	private boolean handleStagingOnly(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException
    {
		// Returns true, meaning skip the update class, only when auto staging is on, Focal Point
		// is installed and the server is not in the update's filtered server list.
		if (!update.getManifest().isAutoStaging())
		{
			return false;
		}
		
		if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false))
		{
			return false;
		}
		
		if (parameters.getMode().equals(UpdateClassMode.INSTALL))
        {
        	//download all packages of the update
			update.getManifest().getPackages().downloadAll(parameters.getGuiApi(), false);
        }
				
        if (update.getServersByFilter(false, false).contains(server))
		{
			return false;
		}
		
		return true;
    }	

	/**
	 * throws an exception describing a failure of Update class, if such occurred 
	 * @param parameters
	 * @param applyError
	 * @param update
	 * @param server
	 * @param rollback
	 * @param rollbackError
	 * @throws PssInternalException
	 */
	private void throwWrappedError(UpdatesApplyParameters parameters,
			Throwable applyError, Update update, DbServer server,
			boolean rollback, Throwable rollbackError)
			throws PssInternalException
	{
		InfraException updateError = new InfraException(applyError, "error in update");
		int errorNumber;
		// A rollback error wins over the rollback flag when choosing the error number.
		if (rollbackError != null)
		{
			errorNumber = ERROR_FAILED_AND_ROLLBACK_FAILED;
			UiMessage rollbackMessage = PssInternalException.getError(rollbackError);
			updateError.setParameter("rollback-error-code", rollbackMessage.getCode());
		    String message = rollbackMessage.getText();
			// "None" stands in for a missing text so the message parameter is always set.
			if (message == null)
			{
				message = "None";
			}
			updateError.setParameter("rollback-error-desc", message);
			updateError.addLogAdditionalParameter("\nrollback stack:\n" + PssInternalException.getMessageStackTrace(rollbackError, true) + "\n");
		}
		else if (rollback)
		{
			errorNumber = ERROR_FAILED_AND_ROLLBACK_OK;
		}
		else
		{
			errorNumber = ERROR_FAILED_WITHOUT_ROLLBACK;
		}
		updateError.setErrorNumber(errorNumber);
		updateError.setParameter("update-error-code", PssInternalException.getError(applyError).getCode());
	    String message = PssInternalException.getError(applyError).getTextSafe(parameters.getLanguage()); 
		if (message == null)
		{
			message = "None";
		}
		updateError.setParameter("update-error-desc", message);
		updateError.setParameter("update", update.toString());
		updateError.setParameter("server", server.getName());
		throw updateError;
	}
    
    /**
     * create a new instance of this object, using clone
     */
    public UpdateInstaller deepClone() throws PssInternalException
    {
        try
        {
        	// Object.clone is shallow: the copy shares the parameters element and any created
        	// update class instance.
        	UpdateInstaller other = (UpdateInstaller) clone();
            return other;
        }
        catch (Exception e)
        {
        	throw new InfraException( e, "clone failed");
        }
    }
}
