/*
 * Scheduled job that, once this node is flagged as main and MainThread allows the run, syncs LDAP
 * users and roles through LdapToI3SyncService only when LDAP management is on; failures are logged
 * as warnings, not rethrown.
 */
package com.sydalia.infra.login.ldap;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;

public class LdapToI3SyncManager implements Runnable {

	private Logger m_logger = LdapLogger.getLogger();
	
	public LdapToI3SyncManager() {}
	
	public void run() {
		try {
			MainThread.setMainThread(true);
			// Returns without syncing when MainThread declines this scheduled run.
			if(!MainThread.handleMainScheduledTask()){
				return;
			}
			m_logger.fine("starting LDAP sync...");
			// handle only if LDAP is used and writeable LDAP
			if ( LDAPServices.isUsingLDAPManagment() ) {
				LdapToI3SyncService.getInstance().syncNow();
			} else {
				m_logger.fine("LDAP configuration is off, operation aborted.");
			}
			m_logger.fine("LDAP sync done.");
		} catch (PssInternalException e) {
			m_logger.log(Level.WARNING, "1002300","failed to sync LDAP users and roles.", null, e);
		}
		
		
	}

	
	
}
