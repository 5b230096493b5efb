/*
 * Adapts the generic focal dependency entry to the SAP focal installation type and the SAP
 * instance technology.
 */
package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapFocalDependencies extends EntryFocalDependencies {
	public EntrySapFocalDependencies ( SetupProcess setupProcess ) throws PssInternalException	{
		super ( setupProcess, RegisteredProductSap.TYPE_FOCAL );
	} // EntrySapFocalDependencies ( SetupProcess )

	
	
	/**
	 * overwrite super to allow data collector dependency
	 */
	protected boolean isUninstallAllowedForExisting ( DbInstallation xInstallation ) throws PssInternalException {
		// An existing installation whose installation code is the SAP collector's is always
		// accepted for uninstall, so a collector present on the system does not block the focal.
		// Every other installation is judged by the parent's rule.
		if ( RegisteredProductSap.INSTALLATION_COLLECTOR.equals ( xInstallation.getType ().getInstallationCode () ) )
			return true;

		return super.isUninstallAllowedForExisting ( xInstallation );
	} // isUninstallAllowedForExisting ( DbInstallation )

	protected TechnologyCode getInstancesTehcnology () {
		// Supplies the SAP technology code to the parent class under the method name as it stands.
		return RegisteredProductSap.TECHNOLOGY_SAP;
	} // getInstancesTehcnology ()

} // class EntrySapFocalDependencies
