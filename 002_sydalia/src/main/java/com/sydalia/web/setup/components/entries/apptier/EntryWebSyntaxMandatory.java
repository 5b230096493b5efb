/*
 * Runs syntax-level checks on the web server settings without asking the user anything.
 * isScopeExist rebuilds the type-dependent part of the scope on each call: it clears four optional
 * fields, checks the base scope, adds the fields that fit the produced WebServerTypeCode, and then
 * checks again. execute validates the same fields along with the chain of version, application and
 * application version. It also requires the filters and dynamic-instrumentation flags to be
 * supported when set, and at least one of them to be on.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.types.WebServerTypeCode;
import com.sydalia.web.setup.components.types.bits.FactoryWebServerBits;

public class EntryWebSyntaxMandatory extends CollectionEntryNoResponse
{

	/*******************************************************************************/

	public EntryWebSyntaxMandatory(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope("install-filters");
		addScope("install-dynamic-instrumentation");
	}

	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
	{
		// Clearing first means fields added for an earlier type do not stay in scope after
		// "web-type" changes.
		removeScope("web-real-name");
		removeScope("web-iis-instance-number");
		removeScope("web-configuration-file");
		removeScope("web-server-bits");
		// This first check makes sure "web-type" is available before WebServerTypeCode.produce
		// reads it.
		if (!super.isScopeExist(forceMandatory))
		{
			return false;
		}
		WebServerTypeCode type = WebServerTypeCode.produce(getParameters());
		// Check type
		if (WebServerTypeCode.IIS.equals(type))
		{
			addScope("web-real-name");
			addScope("web-iis-instance-number");
		}
		else if ((!WebServerTypeCode.OTHER.equals(type)) && (!type.isEmptyConfiguration()))
		{
			addScope("web-configuration-file");
		}
		if (WebServerTypeCode.APACHE.equals(type) || WebServerTypeCode.IPLANET.equals(type))
		{
			addScope("web-server-bits");
		}
		// The second check covers the type-specific fields just added.
		return super.isScopeExist(forceMandatory);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		// "web-type" is checked for emptiness before it is turned into a WebServerTypeCode.
		parameters.validateNotEmpty("web-type");
		WebServerTypeCode type = WebServerTypeCode.produce(getParameters());
		// Check version
		if (CollectorInstallConfiguration.getInstance().getWebServerType(parameters).isVersionListEnabled())
		{
			parameters.validateNotEmpty("web-server-version");
			parameters.validateCollection("web-server-version", true, CollectorInstallConfiguration.getInstance().getWebServerType(parameters).getWebServerVersionNames(null), true);
			// Apps
			if (CollectorInstallConfiguration.getInstance().getWebServerType(parameters).getWebServerVersion(parameters).isApplicationsListEnabled())
			{
				parameters.validateNotEmpty("web-application-used");
				parameters.validateCollection("web-application-used", true, CollectorInstallConfiguration.getInstance().getWebServerType(parameters).getWebServerVersion(parameters).getApplicationNamesList(null), true);
				if (CollectorInstallConfiguration.getInstance().getWebServerType(parameters).getWebServerVersion(parameters).getApplication(parameters).isVersionListEnabled())
				{
					parameters.validateNotEmpty("web-application-used-version");
					parameters.validateCollection("web-application-used-version", true, CollectorInstallConfiguration.getInstance().getWebServerType(parameters).getWebServerVersion(parameters).getApplication(parameters).getApplicationVersionNames(), true);
				}
			}
		}
		// Check type
		if (WebServerTypeCode.IIS.equals(type))
		{
			parameters.validateNotEmpty("web-real-name");
			parameters.validateInteger("web-iis-instance-number");
		}
		else if ((!WebServerTypeCode.OTHER.equals(type)) && (!type.isEmptyConfiguration()) && CollectorInstallConfiguration.getInstance().getWebServerType(parameters).isInstallDirMandatory())
		{
			parameters.validateNotEmpty("web-configuration-file");
		}
		if (WebServerTypeCode.APACHE.equals(type) || WebServerTypeCode.IPLANET.equals(type))
		{
			// The result is not kept; this line only looks up the "web-server-bits" value by name.
			new FactoryWebServerBits().getByName(getParameters().getParameterValue("web-server-bits", true));
		}
		// Both flags are checked as booleans before they are read as booleans below.
		parameters.validateBoolean("install-filters", true);
		parameters.validateBoolean("install-dynamic-instrumentation", true);
		validateSupported(parameters, "install-filters", CollectorInstallConfiguration.getInstance().getWebServerType(parameters).isServerSideEnabled(parameters));
		validateSupported(parameters, "install-dynamic-instrumentation", CollectorInstallConfiguration.getInstance().getWebServerType(parameters).isDynamicInstEnabled(parameters));
		boolean webFilters = parameters.getParameterValueAsBoolean("install-filters", true);
		boolean dynamicInst = parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true);
		// Example: with filters false and dynamic instrumentation false, the entry fails with
		// message 17649. Any other combination passes this step.
		if ((!dynamicInst) && (!webFilters))
		{
			throw new InfraException(new UiMessage(17649));
		}
	}

	/*******************************************************************************/

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		// Marks this entry as a syntax-level check.
		return CollectionEntryPriority.SYNTAX;
	}

	/*******************************************************************************/

	private void validateSupported(Parameters parameters, String parameterName, boolean isSupported) throws PssInternalException
	{
		parameters.validateBoolean(parameterName, true);
		boolean value = parameters.getParameterValueAsBoolean(parameterName, true);
		if (value && (!isSupported))
		{
			UiMessage message = new UiMessage(17650);
			message.setParameter("parameter-name", parameterName);
			throw new InfraException(message);
		}
	}
}
