/*
 * Checks that the PW installation and the i3fp installation run on servers reporting the same
 * version. doTest loads the unique database installation of each component type. Only when PW is
 * installed does it ask the proxy for the version of each installation's server. A mismatch puts
 * both installations' text into the status and fails the check; with no PW installation the check
 * passes.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl.i3fp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeI3fp;
import com.sydalia.infra.update.core.version.ServersVersionsFromProxy;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.pw.setup.components.types.ComponentInstallationTypePwFocal;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * 	Validate i3fp version equals to PW version
 */

public class PwVersionValidation extends AbstractVerifier 
{
	/*************************************************************************************************************************************************************************************************************
	 * 																		Framework Functions
	 *************************************************************************************************************************************************************************************************************/

		/**
		 * initialize an instance of this class
		 * 
		 * @param configuration
		 * @throws Exception
		 */
		public void init(Conf configuration) throws Exception
		{
			//Operate base init
			super.init(configuration);
		}
	
		
	/*************************************************************************************************************************************************************************************************************
	 * 																			Main Validations
	 *************************************************************************************************************************************************************************************************************/
		
		/**
		 * Perform verification action.
		 * 
		 * @param status
		 * @param taskParameters
		 * @return true if validation ok
		 * @throws Exception
		 */
		protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception
		{		
			// Both lookups pass the same two false flags; a null result is treated below as that
			// component not being installed.
			DbInstallation pwDbInstallation =  DbInstallation.loadByComponentInstallationTypeUnique(new ComponentInstallationTypePwFocal(), false, false);
			DbInstallation i3fpDbInstallation =  DbInstallation.loadByComponentInstallationTypeUnique(new ComponentInstallationTypeI3fp(), false, false);
		
			// Without PW there is nothing to compare, so the method falls through and returns
			// true.
			if(pwDbInstallation != null) //PW installed
			{
				// One version source serves both lookups, so both versions come from the same
				// proxy query path.
				ServersVersionsFromProxy servers = new ServersVersionsFromProxy();
				UpdateVersion pwServerVersion  = servers.getServerVersion(pwDbInstallation.getServer());
				UpdateVersion i3fpServerVersion = servers.getServerVersion(i3fpDbInstallation.getServer());
				// Versions are compared with UpdateVersion.equals, not by their text.
				if(!pwServerVersion.equals(i3fpServerVersion))
				{
					// The status receives the installations' toString text, not the server
					// versions compared above.
					status.put("I3FP_VERSION", i3fpDbInstallation.toString());
					status.put("PW_VERSION", pwDbInstallation.toString());
					return false;
				}
			}
			return true;
		}
}
