package com.sydalia.infra.license.requests;

import com.sydalia.infra.infraRequest.InfraDBUtils;
import com.sydalia.infra.license.core.actions.apply.LicenseApplier;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

/**
 * <p>Title: RequestApplyLicense</p>
 * <p>Description:
 * Request to apply a new license on the infra server.</p>
 */
public class RequestApplyLicense implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "apply-license";

    public InputStream getReturnedStream() throws Exception {return null;}

    /**
     * Gets an updated license from the infra server request, loads the license in the infra server and responds with an updated login
     * data (based on the new license).
     * @param request the incoming request XML
     * @param response The response with updated login information
     * @throws Throwable Problem applying the new license or responding with updated login data
     */
    public void doWork(Element request, Element response) throws Throwable
    {
        // The permission check on resource "IN" comes before applying, so the license is changed
        // only after verifyPermission returns.
        User user = RequestsCommonData.getUserLoggedIn(request);
        user.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN"));
        new LicenseApplier().applyLicenseFromRequest(request);

        // Login runs after the license is applied, so the returned login data reflect the new
        // license.
        Element requestResponse = InfraDBUtils.login(user).getRootElement();
        // A JDOM element can have only one parent, so it must be detached before being added to
        // the response.
        requestResponse.detach();
        response.addContent(requestResponse);
    }
}
