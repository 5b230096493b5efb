/*
 * Detection entry for the PeopleSoft add-on of an Oracle instance, bound to the
 * install-psoft-extension parameter and editable after detection. It is enabled only when the base
 * detector allows it and the named Oracle instance, if it is already stored for the collector
 * server, permits a PeopleSoft inter-point. The checked state comes from a public static rule that
 * takes the enabled flag, the base checked flag and the parameters.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOraclePeoplesoft extends CollectionEntryDetectAddon
{
	public EntryOraclePeoplesoft(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("collector-server-machine-name");
	}

	protected ComponentInstallationType getAddonType()
	{
		return RegisteredProductOracle.TYPE_PEOPLESOFT;
	}

	protected String getAddonParameter()
	{
		return "install-psoft-extension";
	}

	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	protected boolean isEnabled() throws PssInternalException
	{
		if (!super.isEnabled())
			return false;

		if (!isAllowedInterpoint())
			return false;

		return true;
	}

	private boolean isAllowedInterpoint() throws PssInternalException
	{
		String instance = getParameters().getParameterValue("instance-name", true);
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), server, false, true);

		// Only an instance found under the Oracle technology is tested against the PeopleSoft
		// inter-point rule.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, instance, false, false);

		if (dbInstance == null) // Instance does not exist yet
			return true;

		return InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
	}

	protected boolean isChecked() throws PssInternalException
	{
		// Enablement is computed here and passed to the static rule together with the base class's
		// checked state.
		return isChecked(isEnabled(), super.isChecked(), getParameters());
	}

	/**
	 * When enabled, the base checked state is returned unchanged. When disabled, it is forced to
	 * true only if the application type is PeopleSoft. Example: disabled, base unchecked and type
	 * PeopleSoft gives true; disabled with any other type gives the base value.
	 */
	public static boolean isChecked(boolean p_isEnabled, boolean p_isCheked, Parameters p_params) throws PssInternalException
	{
		if (p_isEnabled)
			return p_isCheked;

		if (!new ApplicationType(p_params).isType("PeopleSoft"))
			return p_isCheked;

		return true;
	}
}
