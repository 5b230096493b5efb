/*
 * Deletes an existing SLA definition named in an XML request, after checking the update permission
 * of the request's login user; no reply content or stream is produced.
 */
package com.sydalia.infra.applications.requests.sla;

import com.sydalia.infra.applications.core.sla.SlaDefinition;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteSlaDefinition implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "delete-sla";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element replyContent) throws Throwable {

		SlaDefinition definition = SlaDefinition.loadExisting(request);
		int loginUserId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");

		// The check runs before delete, so nothing is removed until the user's update rights have
		// been verified.
		definition.verifyUpdatePermission(loginUserId);
		definition.delete();
	}

}
