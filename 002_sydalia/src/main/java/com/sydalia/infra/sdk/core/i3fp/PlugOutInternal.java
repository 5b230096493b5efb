/*
 * Undoes the server-side part of an SDK plug-in installation. serverClassFunction reads and checks
 * tech_code the same way PlugInInternal does, then runs doInternal and replies "+OK" or a "+FAIL"
 * block with the exception message. doInternal removes the technology's admin entities and then
 * deletes its plug-in indication entry from the registry, at the path given by
 * InstallerInsightSdkPlugIn. m_techCode must be set before doInternal runs.
 */
package com.sydalia.infra.sdk.core.i3fp;

import com.sydalia.infra.dialogs.setup.TechnologyAdminEntities;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightSdkPlugIn;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.setup.ScriptInputHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.PrintStream;

/**
 * performs the PSS server-side UN-installation of an SDK plug-in.<br>
 * this involves removing its admin dialogs and its plug-in indication.<br>
 *
 */
public class PlugOutInternal implements ServerClassInterface {







	public static final String SERVICE_ID = "in-plug-out-internal";










	/**
	 * Technology code of the current request; both removal steps read it.
	 */
	private String m_techCode;



	public void serverClassFunction(ServerClassDataInterface serverClassData) throws PssInternalException {


		// retrieve technology:


		ScriptInputHandler inputHandler = new ScriptInputHandler(serverClassData.getInputStream());

		m_techCode = inputHandler.getParameterValue("tech_code", true);
		// Checked before the try block, so an exception here propagates rather than producing a
		// +FAIL reply.
		ResourceTypeTechnology.isPreservedTechnology(m_techCode, true);




		// return output:


		PrintStream out = new EnhancedOutputStream(serverClassData.getOutputStream()).getUtf8PrintStream();

		try {

			doInternal();

			// No line break after "+OK", matching the prefix test in PlugRequestResultSimple.
			out.print("+OK");

		}catch(PssInternalException exception) {

			out.println("+FAIL");
			out.println("+ErrorCode:Error in processing infra internal plug-in : %reason%");
			out.println("+PARAM reason=" + exception.getMessage());
			exception.printMessageStackTrace(out);
		}
	}












	public void doInternal() throws PssInternalException {

		// Dialogs are removed first; if that throws, the plug-in indication entry stays in the
		// registry.
		removeAdminDialogs();
		removeSdkPlugInIndication();
	}







	private void removeSdkPlugInIndication()
	throws PssInternalException {

		String path = InstallerInsightSdkPlugIn.getSdkPlugInIndicationPath(m_techCode);
		QuickRegistry.delete(path);
	}









	private void removeAdminDialogs() throws PssInternalException {

		try {

			TechnologyAdminEntities.removeAdminEntities(m_techCode);

		} catch (InfraException e) {
			// The removal error is wrapped with the technology code for the +FAIL message.
			throw new InfraException(e, "error removing Admin Dialogs of technology " + m_techCode);
		}
	}
}
