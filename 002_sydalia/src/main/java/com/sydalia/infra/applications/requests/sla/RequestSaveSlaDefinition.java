/*
 * Saves an SLA definition built from the request for the requested SLA type: it reads is-edit and
 * login-user-id, checks the user's update permission, then updates an existing definition when
 * is-edit is true or adds a new one when it is false.
 */
package com.sydalia.infra.applications.requests.sla;

import com.sydalia.infra.applications.core.sla.SlaDefinition;
import com.sydalia.infra.applications.core.sla.SlaType;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestSaveSlaDefinition implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "save-sla";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element replyContent) throws Throwable {

		SlaType slaType = RequestHelper.getSlaType(request);
		boolean isEdit = XmlUtility.getChildTextMandatoryAsBoolean(request, "is-edit");
		int loginUserId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");

		SlaDefinition slaDefinition = new SlaDefinition(request, isEdit, slaType);

		// The check runs before update or add, so if it throws, neither write is attempted and the
		// reply content stays empty.
		slaDefinition.verifyUpdatePermission(loginUserId);

		if (isEdit)
			slaDefinition.update();
		else
			slaDefinition.add();
	}
}
