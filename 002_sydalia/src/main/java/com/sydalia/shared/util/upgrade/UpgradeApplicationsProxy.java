/*
 * Fetches per-application version strings from a remote installer service once, at construction,
 * and answers later lookups from memory. The constructor sends a single get-upgrade-applications
 * request, takes the first response and walks each <environment> under <environments>. For each
 * one it files TPM_VERSION and TPM_VERSION_LOW under the same ENV_ID_IN_PROXY key in two maps.
 * Both getters go through getVersion, which throws InfraException for an unknown id.
 */
package com.sydalia.shared.util.upgrade;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;

import org.jdom.Element;

public class UpgradeApplicationsProxy {
	
		//=========================================================================
		// MEMBERS
		//=========================================================================
		private HashMap<Integer,String> m_versionHigh = new HashMap<Integer,String>();	
		private HashMap<Integer,String> m_versionLow = new HashMap<Integer,String>();
			
		//=========================================================================
		// PUBLIC
		//=========================================================================
		public UpgradeApplicationsProxy() throws PssInternalException
		{
			Requestor requestor = new Requestor("in-installer-online");
			requestor.addRequest("get-upgrade-applications");
			requestor.sendRequests();
			
			// Only the first response is parsed, and analyzeResponse requires an <environments>
			// child in it.
			Element response = requestor.getFirstResponse();
			
			analyzeResponse(response);
							
		}
		
		private void analyzeResponse(Element response) throws PssInternalException
		{
			Element applications = XmlUtility.getChildMandatory(response, "environments");
			for (Element application: XmlUtility.getChildren(applications, "environment"))
			{
				// The id is read once per map; if two environments share an id, the later one's
				// versions replace the earlier ones in both maps.
				update(application, "TPM_VERSION", m_versionHigh);
				update(application, "TPM_VERSION_LOW", m_versionLow);
			}			
		}
		
		private void update(Element application, String elementName, HashMap<Integer,String> versions) throws PssInternalException
		{
			int id = XmlUtility.getChildTextMandatoryAsInt(application, "ENV_ID_IN_PROXY");
			String version = XmlUtility.getChildTextMandatory(application, elementName);
			
			versions.put(id, version);
		}
		
		public String getApplicationVersion(int applicationIdInProxy) throws PssInternalException
		{
			return getVersion(m_versionHigh, applicationIdInProxy);		
		}
		
		public String getApplicationVersionLow(int applicationIdInProxy) throws PssInternalException
		{
			return getVersion(m_versionLow, applicationIdInProxy);					
		}
		
		private String getVersion(HashMap<Integer,String> versions, int applicationIdInProxy) throws PssInternalException
		{
			String version = null;
			
			version = versions.get(applicationIdInProxy);
			// A null means no environment carried this id, so the caller gets an exception rather
			// than a null version.
			if (version == null)
			{
				throw new InfraException(null, ("proxy's application id " + applicationIdInProxy + " not found"));
			}

			return version;	
		}


}
