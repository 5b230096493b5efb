/*
 * Adds or removes an ignore entry for one dashboard key, driven by the type, dashboard-key and
 * expire-in-days arguments. The work runs in doWorkOnMainJvm: it parses the type, builds a
 * DashboardIgnoreHandle for the proxy and key, and deletes the entry on remove. On add it first
 * checks the key exists, then stores it with an optional expiry time.
 */
package com.sydalia.infra.cli.drivers.dashboard;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.dashboard.core.Dashboard;
import com.sydalia.infra.dashboard.core.DashboardIgnoreHandle;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.ui.UiLanguage;

public class DriverDashboardHandle extends DriverRunThroughMainLocally {
	public static final String TYPE_ADD = "add";
	public static final String TYPE_REMOVE = "remove";
	
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("dashboard-key");
		getArguments().addValidArgument("type");
		getArguments().addValidArgument("expire-in-days");
	}

	protected void doWorkOnMainJvm() throws PssInternalException {
		boolean add;
		// The comparison is exact and case-sensitive, so only "add" or "remove" pass; any other
		// value, such as "Add", raises an InfraException.
		String type = getArguments().getArgument("type", true);
		if (type.equals(TYPE_ADD))
			add = true;
		else if (type.equals(TYPE_REMOVE))
			add = false;
		else
			throw new InfraException(null, "type can be add or remove");
		
		DbProxy dbProxy = getArguments().getProxy();
		
		String key = getArguments().getArgument("dashboard-key", true);
		
		DashboardIgnoreHandle dashboardIgnoreHandle = new DashboardIgnoreHandle(dbProxy, key);
		// Removal returns before checkKey runs, so a key can be deleted even when the dashboard no
		// longer knows it, and expire-in-days is ignored.
		if (add == false) {
			dashboardIgnoreHandle.delete();
			return;
		}
		
		checkKey(key);

		Long ignoreTime = null;
		// The argument is optional, so ignoreTime stays null when it is absent and add receives
		// null.
		Integer expireInDays = getArguments().getArgumentAsInteger("expire-in-days", false);
		if (expireInDays != null)
			ignoreTime = I3Time.getTime() + 24L*60*60*1000*expireInDays;
		dashboardIgnoreHandle.add(ignoreTime);
	}

	private void checkKey(String key) throws PssInternalException {
		// The Dashboard is built only to ask whether the key exists.
		Dashboard dashboard = new Dashboard(UiLanguage.DEFAULT, getUserManager(), true, true, null, null);
		if (dashboard.isKeyExist(key))
			return;
		else {
			// Error 11298 carries the rejected key as its dashboard-key parameter.
			InfraException exception = new InfraException(11298, "key not found");
			exception.setParameter("dashboard-key", key);
			throw exception;
		}
	}

}
