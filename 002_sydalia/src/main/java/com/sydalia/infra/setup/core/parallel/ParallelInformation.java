package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.update.core.install.SetupProcessUpdate;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Holds the setup process of one session and checks whether a new request collides with it.
 */
public class ParallelInformation
{
	// error code for collision while updating
	public static final int ERROR_UPDATE = 23038;
	
	// error code for collision regarding  setup
	public static final int ERROR_SETUP = 17651;
	
	public static final String PARALEL_ERROR = "parallel-error";
	
	private SetupProcess m_process;

	public ParallelInformation(ParallelRequest request) throws PssInternalException 
	{
		m_process = request.getSetupProcess();
	}
	
	public void updateFromRequest(ParallelRequest request) throws PssInternalException
	{
		if(request.getSetupProcess()==null)
			return;
		// Only parameters are copied; the stored process object itself is kept.
		m_process.getParameters().setParameters(request.getSetupProcess().getParameters());
	}
	
	public boolean match(ParallelRequest request)
	{
		if(request.getSetupProcess()!=null && request.getSetupProcess().equals(m_process))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks for collision between 2 sessions
	 * First session is the source
	 * Second session is the new session request
	 */
	public void checkCollision(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException
	{
		// only setup collects actions.
		// collection of action items does not disturb other processes
		SetupProcess requestProcess = newRequest.getSetupProcess();
		if(requestProcess==null)
			return;

		//collistion on focal
		//both installing
		if(checkCollisionFocal(newRequest,existingSession))
		{
			return;
		}
		
		// collistion on the same instance
		checkCollisionInstance(newRequest,existingSession);		
		
		// check collision on update
		checkCollisionUpdate(newRequest,existingSession);
		
		// check collision on server
		checkCollisionServer(newRequest,existingSession);
	}

	private void checkCollisionUpdate(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException
	{
		// Any update process on either side collides, regardless of server or proxy.
		if( (newRequest.getSetupProcess() instanceof SetupProcessUpdate)  ||
		 (m_process instanceof SetupProcessUpdate))
		{
			// if there is an update process it will disturb or be disturbed
			InfraException e = new InfraException(null, "update collision");
			e.setInternalData(PARALEL_ERROR,Boolean.TRUE);
			e.setErrorNumber(ERROR_UPDATE);
			
			// close the gui
			if(!(newRequest.getSetupProcess().getMode() instanceof SetupModeInstall))
				e.setCloseGui(true);
			
			// show info about the disturbing process
			e.setParameter("setup-process",m_process.getNiceName());
			e.setParameter("client",existingSession.getClientMachine());
			throw e;
		}
	}

	private void checkCollisionInstance(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException
	{
		// only tier setups might collide
		if(!(newRequest.getSetupProcess() instanceof SetupProcessTier))
			return;
		
		if(!(m_process instanceof SetupProcessTier))
			return;
		
		if(!isSameServer(newRequest))
		{
			return;
		}
		
		// if there is an setup installation in progress it will disturb or be disturbed
		InfraException e = new InfraException(null, "setup collision");
		e.setErrorNumber(ERROR_SETUP);
		e.setInternalData(PARALEL_ERROR,Boolean.TRUE);
		
		// close the gui
		if(!(newRequest.getSetupProcess().getMode() instanceof SetupModeInstall))
			e.setCloseGui(true);
				
		e.setParameter("setup-process",m_process.getNiceName());
		e.setParameter("client",existingSession.getClientMachine());
		throw e;
	}
	
	private void checkCollisionServer(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException
	{
		// only server setups might collide
		if(!(newRequest.getSetupProcess() instanceof SetupProcessServer))
			return;
		
		if(!(m_process instanceof SetupProcessServer))
			return;
		
		if(!isSameServer(newRequest))
		{
			return;
		}
		
		// collision if there is an setup server installation in progress
		InfraException e = new InfraException(null, "setup collision");
		e.setInternalData(PARALEL_ERROR,Boolean.TRUE);
		// Server setups use their own error number instead of ERROR_SETUP.
		e.setErrorNumber(17709);
		
		// close the gui
		if(!(newRequest.getSetupProcess().getMode() instanceof SetupModeInstall))
			e.setCloseGui(true);
				
		e.setParameter("setup-process",m_process.getNiceName());
		e.setParameter("client",existingSession.getClientMachine());
		throw e;
	}

	/**
	 * Different known proxies mean different servers; otherwise both server names must be known
	 * and equal, and an unknown name counts as a different server.
	 */
	private boolean isSameServer(ParallelRequest newRequest) throws PssInternalException
	{
		Integer newProxy = getProxy(m_process);
		Integer existingProxy = getProxy(newRequest.getSetupProcess());
		if(newProxy!=null && existingProxy!=null )
		{
			if(!newProxy.equals(existingProxy))
				return false;
		}

		String newServerName = getServer(m_process);
		String existingServerName = getServer(newRequest.getSetupProcess());
		if(newServerName!=null && existingServerName!=null)
		{
			if(!newServerName.equals(existingServerName))
			{
				return false;
			}
			else
				return true;
		}
		
		return false;
	}

	private Integer getProxy(SetupProcess process) throws PssInternalException
	{
		if(process==null)
			return null;
		Parameters parameters = process.getParameters();
		if(parameters==null)
			return null;
		
		DbProxy proxy = EntryProxyId.detectProxy(parameters,false); 
		if(proxy==null)
			return null;
		
		return proxy.getId();
	}
	
	private String getServer(SetupProcess process) throws PssInternalException
	{
		if(process==null)
			return null;
		Parameters parameters = process.getParameters();
		if(parameters==null)
			return null;
		
		// Each process kind keeps its target machine in its own parameter; other kinds give null.
		if(process instanceof SetupProcessServer)
		{
			String server = parameters.getParameterValue("handle-server-machine-name", false);
			return server;
		}
		else if(process instanceof SetupProcessTierWithCollector)
		{
			String server = parameters.getParameterValue("collector-server-machine-name", false);
			return server;
		}
		else if(process instanceof SetupProcessIndepthFocal)
		{
			String server = parameters.getParameterValue("focal-server-machine-name", false);
			return server;			
		}
			
		
		return null;
	}

	private boolean checkCollisionFocal(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException
	{
		//collision on focal
		//both installing
		if(!(newRequest.getSetupProcess() instanceof SetupProcessIndepthFocal))
			return false;
		
		if(!(m_process instanceof SetupProcessIndepthFocal))
			return false;
		
		// Two focal setups collide only when both change the database, and then the GUI is always
		// closed.
		if(!newRequest.getSetupProcess().getMode().isDbChanging())
			return false;
		
		if(!m_process.getMode().isDbChanging())
			return false;
		
		// if there is an setup installation in progress it will disturb or be disturbed
		InfraException e = new InfraException(null, "setup collision");
		e.setInternalData(PARALEL_ERROR,Boolean.TRUE);
		e.setErrorNumber(ERROR_SETUP);
				
		e.setCloseGui(true);
				
		e.setParameter("setup-process",m_process.getNiceName());
		e.setParameter("client",existingSession.getClientMachine());
		throw e;
	}
	
	public String toString()
	{
		return m_process.getParameters().toString();	
	}
}
