/*
 * Handles the "sdk-plug-in-process" request. performRequest reads the apptier name and the
 * installation package from the input XML parameters and runs SdkPlugInCore's plug-in, with this
 * request as the progress API. It appends the returned details element to the output root and then
 * marks progress as completed.
 */
package com.sydalia.infra.sdk.requests.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.sdk.core.SdkPlugInCore;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

public class RequestSdkPlugInProcess extends GuiApiProgress
{
	public static final String REQUEST_TYPE                   = "sdk-plug-in-process";
	public static final String SDK_TECHNOLOGY_APPTIER_NAME    = "sdk-apptier-name";
	public static final String SDK_INSTALLATION_PACKAGE       = "sdk-installation-package";

	public void performRequest(Element i_inputRoot, Element i_outputRoot) throws Throwable
	{
		Parameters parameters = ParametersXml.produce(i_inputRoot);
		String apptierName = parameters.getParameterValue(SDK_TECHNOLOGY_APPTIER_NAME,true);
		String installationPackage = parameters.getParameterValue(SDK_INSTALLATION_PACKAGE,true);

		Element details = new SdkPlugInCore(apptierName, installationPackage).doPlugIn(this);
		i_outputRoot.addContent(details);
		// Reached only if doPlugIn returns; if it throws, the exception propagates and completion
		// is never reported.
		GuiApiProgress.updateProgressCompleted(this);
	}
}
