/*
 * Ties the SAP focal installation type to the generic support-matrix entry, which checks it
 * against the server named by the focal-server-machine-name parameter.
 */
package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapFocalSupportMatrix extends EntrySupportMatrixForServerParameter {
	public EntrySapFocalSupportMatrix ( SetupProcess setupProcess ) throws PssInternalException {
		super ( setupProcess );
	} // EntrySapFocalSupportMatrix ( SetupProcess )

	protected ComponentInstallationType getComponentInstallationType () throws PssInternalException {
		return RegisteredProductSap.TYPE_FOCAL;
	} // getComponentInstallationType

	public String getServerParameterName () throws PssInternalException {
		// Same parameter name as the collector support matrix, so both components are checked
		// against one focal server machine.
		return "focal-server-machine-name";
	} // getServerParameterName

} // class EntrySapFocalSupportMatrix
