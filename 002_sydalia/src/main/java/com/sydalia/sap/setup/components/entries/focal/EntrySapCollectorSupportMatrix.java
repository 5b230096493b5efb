/*
 * Ties the SAP collector installation type to the generic support-matrix entry, which checks it
 * against the server named by a setup parameter. That parameter is focal-server-machine-name, the
 * same one the focal support matrix returns, so the collector is matched against the focal server
 * machine.
 */
package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapCollectorSupportMatrix extends EntrySupportMatrixForServerParameter {
	public EntrySapCollectorSupportMatrix ( SetupProcess setupProcess ) throws PssInternalException {
		super ( setupProcess );
	} // EntrySapCollectorSupportMatrix ( SetupProcess )

	protected ComponentInstallationType getComponentInstallationType () throws PssInternalException {
		return RegisteredProductSap.TYPE_COLLECTOR;
	} // getComponentInstallationType

	public String getServerParameterName () throws PssInternalException {
		return "focal-server-machine-name";
	} // getServerParameterName

} // class EntrySapCollectorSupportMatrix
