/*
 * Registers three license request names: retrieve-licenses, agents-snapshot and
 * check-product-license. Each name is mapped to its request class under the service id
 * in-licenses, and the handler reports itself as streaming. For each name, fillRequestsTable first
 * resolves the request class into a static field and then adds the pair to the Handler table.
 */
package com.sydalia.infra.license;

import com.sydalia.infra.license.requests.RequestAgentsSnapshot;
import com.sydalia.infra.license.requests.RequestCheckProductLicense;
import com.sydalia.infra.license.requests.RequestRetrieveLicenses;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * <p>Title: LicensesHandlerStreaming</p>
 *
 * <p>Description: This Class handles on-line licensing services requests </p>
 */


public class LicensesHandlerStreaming
    extends Handler {

	public static final String SERVICE_ID = "in-licenses";

	public LicensesHandlerStreaming() throws PssInternalException {
		super();
	}

	/**
	 * Always true, so requests under this service id are treated as streaming ones.
	 */
	public boolean isStreamingMode() {
		return true;
	}

	protected void fillRequestsTable()
		throws PssInternalException {

		// A zero-length array's component type is the request class itself. Each of the three
		// static fields is filled only while it is null, so later calls reuse the cached Class.
		if (requestRetrieveLicensesClass == null) {
			RequestRetrieveLicenses[] tmpArray = new RequestRetrieveLicenses[0];
			requestRetrieveLicensesClass = tmpArray.getClass().getComponentType();
		}
		addRequestType("retrieve-licenses", requestRetrieveLicensesClass);

		if (requestAgentsSnapshotClass == null) {
			RequestAgentsSnapshot[] tmpArray = new RequestAgentsSnapshot[0];
			requestAgentsSnapshotClass = tmpArray.getClass().getComponentType();
		}
		addRequestType("agents-snapshot", requestAgentsSnapshotClass);


		if (requestCheckProductLicenseClass == null) {
			RequestCheckProductLicense[] tmpArray = new RequestCheckProductLicense[0];
			requestCheckProductLicenseClass = tmpArray.getClass().getComponentType();
		}
		addRequestType("check-product-license", requestCheckProductLicenseClass);

	}


	private static Class requestCheckProductLicenseClass;
	private static Class requestAgentsSnapshotClass;
	private static Class requestRetrieveLicensesClass;

}
