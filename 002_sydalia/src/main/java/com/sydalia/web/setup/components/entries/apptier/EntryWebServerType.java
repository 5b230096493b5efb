/*
 * Builds the list of web server type names that can be chosen for the "web-type" field. The
 * constructor adds "is-cluster" to the scope, and getList hands the work to getWebServersTypes.
 * That method walks the server types in the shared CollectorInstallConfiguration instance and
 * keeps the ones that fit both the cluster mode and the application type. It returns their names
 * sorted without regard to case.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.IgnroeCaseComparator;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryWebServerType extends CollectionEntryDetectList
{

	/*******************************************************************************/

	public EntryWebServerType(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// The list depends on the cluster flag, so "is-cluster" is part of this entry's scope.
		addScope("is-cluster");
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "web-type";
	}

	@Override
	protected List<String> getList() throws PssInternalException
	{
		return getWebServersTypes();
	}

	/*******************************************************************************/

	public List<String> getWebServersTypes() throws PssInternalException
	{
		// The application type is read once, before the loop, and the same value is used for every
		// server type.
		boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
		String applicationType = new ApplicationType(getParameters()).getType();
		List<String> webServerTypes = new LinkedList<String>();
		for (WebServerType webServerType : CollectorInstallConfiguration.getInstance().getWebServerTypes())
		{
			// In cluster mode, types without cluster support are dropped. Outside cluster mode
			// this check lets every type through.
			if (isCluster && !webServerType.isClusterSupport())
			{
				continue;
			}
			// Verify mapping supports this application type
			if (webServerType.isApplicationTypeRelevant(applicationType))
			{
				webServerTypes.add(webServerType.getName());
			}
		}
		// Sorting ignores case, so "apache" and "Apache" sort as the same word.
		Collections.sort(webServerTypes, new IgnroeCaseComparator());
		return webServerTypes;
	}
}
