package com.sydalia.infra.applications.core;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The smartlink settings of an environment: its correlation code and the smartlink order of its
 * tiers.
 */
public class ApplicationSmartlink {

	private DbEnvironment m_dbEnvironment;

	public ApplicationSmartlink(DbEnvironment dbEnvironment) {
		m_dbEnvironment = dbEnvironment;
	}

	/**
	 * Turns smartlink correlation of the environment on or off, and when asked tells its instances.
	 */
	public static void setEnvironmentSmartlink(DbEnvironment dbEnvironment, boolean enable, boolean inform) throws PssInternalException {
		// Enabling stores the SMT correlation code; disabling stores NONE.
		dbEnvironment.setCorrelationCode(enable ? Correlation.SMT.getCode() : Correlation.NONE.getCode());
		dbEnvironment.update();
		new ApplicationSmartlink(dbEnvironment).update();
		// With inform false, the proxies' listeners are not told here.
		if (inform) {
			new ApplicationsInformer().informEnvironmentUpdate(dbEnvironment);
		}
	}

	/**
	 * Numbers the smartlink tiers of the environment again, after its tiers changed.
	 */
	public void update() throws PssInternalException {
		// A new EntityApplication is built for every call, from the environment as it is then.
		new EntityApplication(m_dbEnvironment).setSprOrder();
	}
}
