/*
 * Registers the services request types with the base Handler. fillRequestsTable maps each request
 * name to the class that serves it through addRequestType. Each class comes from a per-type static
 * field that is filled on first use and reused by every later handler instance. Seven names are
 * registered, one for each cached field.
 */
package com.sydalia.infra.services;

import com.sydalia.infra.services.requests.RequestChangePasswordsEncryption;
import com.sydalia.infra.services.requests.RequestGeneralAuthenticationChange;
import com.sydalia.infra.services.requests.RequestGeneralAuthenticationGet;
import com.sydalia.infra.services.requests.RequestGetInstalledServices;
import com.sydalia.infra.services.requests.RequestSpecificAuthenticationChange;
import com.sydalia.infra.services.requests.RequestSpecificAuthenticationDelete;
import com.sydalia.infra.services.requests.RequestSpecificAuthenticationGet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class ServicesHandler extends Handler
{
    public static final String SERVICE_ID = "in-services";

    /**
     * These static fields start null and are set the first time fillRequestsTable runs. They are
     * shared by all instances and not synchronized, so two concurrent first calls may each compute
     * and store the same Class object.
     */
    private static Class cachedChangePasswordEncryptionClass = null;

    private static Class cachedGeneralAuthenticationChangeClass = null;

    private static Class cachedSpecificAuthenticationDeleteClass = null;

    private static Class cachedGetInstalledServicesClass = null;

    private static Class cachedSpecificAuthenticationChangeClass = null;

    private static Class cachedSpecificAuthenticationGetClass = null;

    private static Class cachedGeneralAuthenticationGetClass = null;

    public ServicesHandler() throws PssInternalException
    {
    }

    /**
     * Each block reads its cached Class, computes it only when the field is still null, and then
     * registers it under its request name.
     */
    protected void fillRequestsTable() throws PssInternalException
    {
        Class requestClass;
        requestClass = cachedChangePasswordEncryptionClass;
        if (requestClass == null)
        {
            // Building an empty array and taking its component type yields the same Class object
            // as RequestChangePasswordsEncryption.class.
            requestClass = new RequestChangePasswordsEncryption[] {}
                            .getClass().getComponentType();
            cachedChangePasswordEncryptionClass = requestClass;
        }
        addRequestType("change-password-encryption", requestClass);

        requestClass = cachedGeneralAuthenticationChangeClass;
        if (requestClass == null)
        {
            requestClass = new RequestGeneralAuthenticationChange[] {}.getClass()
                .getComponentType();
            cachedGeneralAuthenticationChangeClass = requestClass;
        }
        // The generic name change-authentication is served by the general authentication change
        // request.
        addRequestType("change-authentication", requestClass);

        requestClass = cachedSpecificAuthenticationDeleteClass;
        if (requestClass == null)
        {
            requestClass = new RequestSpecificAuthenticationDelete[] {}.getClass()
            .getComponentType();
            cachedSpecificAuthenticationDeleteClass = requestClass;
        }
        addRequestType("delete-specific-authentication", requestClass);

        requestClass = cachedGetInstalledServicesClass;
        if (requestClass == null)
        {
            requestClass = new RequestGetInstalledServices[] {}.getClass()
                .getComponentType();
            cachedGetInstalledServicesClass = requestClass;
        }
        addRequestType("get-installed-services", requestClass);

        requestClass = cachedSpecificAuthenticationChangeClass;
        if (requestClass == null)
        {
            requestClass = new RequestSpecificAuthenticationChange[] {}.getClass()
            .getComponentType();
            cachedSpecificAuthenticationChangeClass = requestClass;
        }
        addRequestType("change-specific-authentication", requestClass);

        requestClass = cachedSpecificAuthenticationGetClass;
        if (requestClass == null)
        {
            requestClass = new RequestSpecificAuthenticationGet[] {}.getClass()
            .getComponentType();
            cachedSpecificAuthenticationGetClass = requestClass;
        }
        addRequestType("get-specific-authentication", requestClass);

        requestClass = cachedGeneralAuthenticationGetClass;
        if (requestClass == null)
        {
            requestClass = new RequestGeneralAuthenticationGet[] {}.getClass()
                .getComponentType();
            cachedGeneralAuthenticationGetClass = requestClass;
        }
        // The name get-listener-authentication is served by the general authentication get
        // request, not by a listener-specific class.
        addRequestType("get-listener-authentication", requestClass);
    }

}
