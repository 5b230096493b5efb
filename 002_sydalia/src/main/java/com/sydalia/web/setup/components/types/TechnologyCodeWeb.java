/*
 * Technology code "WW" for the web technology, answering the capability queries the setup
 * framework asks of a technology. Nearly all feature checks return true unconditionally. The focal
 * product is always the web product code, and remote monitoring maps to the web remote
 * installation code, so these two answers tie the technology back to the product types.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.LinkedList;

public class TechnologyCodeWeb extends TechnologyCode {

	public TechnologyCodeWeb() {
		super("WW");
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy i_dbProxy) {
		// The database proxy is ignored; the same product code is returned for any proxy,
		// including null.
		return RegisteredProductWeb.PRODUCT_CODE;
	}

	@Override
	public LinkedList<ApplicationCode> getValidApplications() {
		// A new list is built on each call, so callers can modify it freely; it always holds four
		// codes, in the order WEB, SAP, PST, SBL.
		LinkedList<ApplicationCode> l_applications = new LinkedList<ApplicationCode>();
		l_applications.add(ApplicationCode.WEB);
		l_applications.add(ApplicationCode.SAP);
		l_applications.add(ApplicationCode.PST);
		l_applications.add(ApplicationCode.SBL);
		return l_applications;
	}

	@Override
	public boolean isSupportForPwOracle() throws PssInternalException {
		// Every support flag below is a constant true, independent of configuration or database
		// state.
		return true;
	}
	
	@Override
    public boolean isSupportForPwSqlServer() throws PssInternalException {
        return true;
    }

	@Override
	public boolean isShowHistoricalDataSupported() {
		return true;
	}

	@Override
	public boolean isShowInAddCluster() throws PssInternalException {
		return true;
	}

	@Override
	public boolean isClusterAutoInstall() throws PssInternalException {
		return true;
	}

	@Override
	public boolean isApptierSupportApplicationCode() throws PssInternalException {
		return true;
	}

	@Override
	public boolean isSmartlinkForEnvironment() {
		return true;
	}

	@Override
	public boolean isSts() {
		return true;
	}
	
	@Override
	public boolean isTransactionColoring() throws PssInternalException {
		return true;
	}
	
	@Override
	public boolean isPeoplesoft() throws PssInternalException {
		return true;
	}

	@Override
	public boolean isSprOrdering() {
		return true;
	}

	@Override
	public InstallationCode getRemoteMonitoringInstallationCode() throws PssInternalException {
		// Links the technology to the remote collector installation code used by the remote
		// collector component type.
		return RegisteredProductWeb.INSTALLATION_REMOTE;
	}
}
