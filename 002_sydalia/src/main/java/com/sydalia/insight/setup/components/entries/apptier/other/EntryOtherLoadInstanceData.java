/*
 * Copies the settings of an existing "other" instance that the user picks under
 * "other-copy-instance-id". It first clears eight "other-" defaults. It then loads the picked
 * instance's stored parameters into a separate SetupProcessTierOther and passes them in as
 * defaults. Clearing comes first, so an empty choice or an unknown instance leaves the defaults
 * empty instead of keeping an earlier copy.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherLoadInstanceData  extends CollectionEntryNoResponse {

	/**
	 * The parameter's value is used as an instance name in the lookup below, not as a numeric id.
	 */
	private static final String COPY_ID = "other-copy-instance-id";

	public EntryOtherLoadInstanceData(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope(COPY_ID);
		addScope("detected-proxy-id");
	}

	/**
	 * Whatever the caller passes, the scope check always runs with forceMandatory set to false.
	 */
	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException {
		return super.isScopeExist(false);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGH;
	}

	@Override
	protected void execute() throws PssInternalException {
		//clean the defaults, then fetch the data of the selected instance
		removeDefaults();

		// The cast requires the current process to be a SetupProcessTierOther.
		SetupProcessTierOther process = (SetupProcessTierOther)getSetupProcess();

		// The copy process starts from an empty Parameters object, so the loaded values are not
		// mixed with the current process's parameters.
		SetupProcessTierOther otherProcess = new SetupProcessTierOther();
		otherProcess.init(new Parameters(), null);
		String instance = process.getParameters().getParameterValue(COPY_ID, true);
		if(instance.equals("")){ //no instance selected, just clean the defaults
			return;
		}

		// The lookup uses the current proxy, the "other" technology and the chosen name. When
		// nothing is found, the method returns and the defaults stay cleared.
		DbInstance dbInstance = DbInstance.loadByProxyAndName(process.getProxy(), RegisteredProductInsight.TECHNOLOGY_OTHER, instance, true, false);

		if(dbInstance == null) {
			return;
		}

		// The instance name, its server's machine name and that server's proxy alias are set
		// before loadParameters runs.
		otherProcess.getParameters().setParameter("instance-name", dbInstance.getName());
		otherProcess.getParameters().setParameter("instance-server-machine-name", dbInstance.getServer().getName());
		otherProcess.getParameters().setParameter("proxy-alias", dbInstance.getServer().getProxy().getAlias());

		// The FULL setting means passwords are loaded along with the other stored parameters.
		otherProcess.loadParameters(LoadPasswords.FULL,true);
		
		// Every loaded parameter is passed to the defaults, not only the eight keys cleared above.
		getDefaults().setParametersFromUser(otherProcess.getParameters(), true, true);
	}

	/**
	 * Any new "other-" setting filled by the copy should be listed here too. Otherwise a value
	 * from an earlier selection would stay when the user picks a different instance or none.
	 */
	private void removeDefaults() throws PssInternalException{
		getDefaults().removeDefaultValue("other-apptier-type");
		getDefaults().removeDefaultValue("other-protocol-type");
		getDefaults().removeDefaultValue("other-monitor-ports");
		getDefaults().removeDefaultValue("other-monitor-method");
		getDefaults().removeDefaultValue("other-static-ports");
		getDefaults().removeDefaultValue("other-dynamic-ports-include-programs");
		getDefaults().removeDefaultValue("other-dynamic-ports-exclude-programs");
		getDefaults().removeDefaultValue("other-remote-servers");
	}
}
