/*
 * Registers one request name, apply-license, under the service id in-license-simple by adding it
 * with its RequestApplyLicense class to the request table that Handler keeps.
 */
package com.sydalia.infra.license;

import com.sydalia.infra.license.requests.RequestApplyLicense;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * <p>Title: LicensesHandlerSimple</p>
 */

public class LicensesHandlerSimple
    extends Handler {

	public static final String SERVICE_ID          = "in-license-simple";

	public LicensesHandlerSimple() throws PssInternalException {
		super();
	}

	protected void fillRequestsTable()
		throws PssInternalException {

		if (requestApplyLicenseClass == null) {
			RequestApplyLicense[] tmpArray = new RequestApplyLicense[0];
			// The component type of a zero-length array is the RequestApplyLicense Class itself;
			// it is cached in a static field and only looked up while that field is still null.
			requestApplyLicenseClass = tmpArray.getClass().getComponentType();
		}
		addRequestType("apply-license", requestApplyLicenseClass);
	}

	private static Class requestApplyLicenseClass;

}// end LicensesHandlerSimple
