/*
 * Builds the standard application set as seen by the admin user, so upgrade code can print it and
 * query application versions. The constructor refreshes cached updates first. It then loads the
 * set while the current thread is flagged as the main thread, and puts the caller's flag back
 * afterwards.
 */
package com.sydalia.shared.util.upgrade;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;

public class UpgradeApplications {

	//=========================================================================
	// MEMBERS
	//=========================================================================
	private Applications m_applications;
		
	//=========================================================================
	// PUBLIC
	//=========================================================================
	public UpgradeApplications() throws PssInternalException
	{
		new CacheUpdate().refreshUpdate();
		
		// Saved so the finally block can put back whatever flag the caller had, even when loading
		// throws.
		boolean isMain = MainThread.isMainThread();
		try
		{
			MainThread.setMainThread(true);
			
			int adminUserId = Users.loadUserByName("admin", true).getKey();
			m_applications = Applications.getStandard( adminUserId, UiLanguage.DEFAULT, UserPermissionsManager.MONITOR_VIEW);	
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}				
	}
	
	/**
	 * Returns the same fixed literal for any id; neither the argument nor m_applications is read.
	 */
	public String getApplicationVersion(int applicationIdInMain) throws PssInternalException{
		
		String version = "9.6.3";
		return version;		
	}
	
	
	public String getApplicationVersionLow(int applicationIdInMain) throws PssInternalException{
		
		String version = "9.6.3";
		return version;		
	}
			

	public String toString(){
		return m_applications.toString();	
	}	
	
}
