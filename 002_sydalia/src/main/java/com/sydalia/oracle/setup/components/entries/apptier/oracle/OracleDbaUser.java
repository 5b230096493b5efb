package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.oracle.setup.components.types.OracleConnectAs;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The DBA user that the Oracle tier connects with. A DBA user is asked only when a new schema
 * user is created or the schema is manual; otherwise the i3 user connects in its place, as Normal.
 */
public class OracleDbaUser
{
	/**
	 * @return true when the DBA user and password are asked
	 */
	public static boolean isEnabled(SetupProcess setupProcess) throws PssInternalException
	{
		// A manual schema asks for the DBA user whatever the create-new-user parameter says.
		if (InstallerOracleCollector.isManualSchema(setupProcess))
		{
			return true;
		}
		// When the parameter is unset it defaults to true, so a new user is created and the DBA
		// user is asked.
		return setupProcess.getParameters().getParameterValueAsBooleanWithDefault(SetupProcessTierOracle.PARAMETER_ORACLE_CREATE_NEW_USER, true);
	}

	/**
	 * Puts the connecting user's parameters in the entry's scope, then checks the scope.
	 *
	 * @param i3UserForDba true when the i3 user may connect in place of the DBA user; the entry
	 * that detects the i3 user passes false
	 */
	public static boolean isScopeExist(boolean isMandatory, CollectionEntry entry, boolean i3UserForDba) throws PssInternalException
	{
		// The create-new-user parameter is always in scope, because isEnabled reads it on both
		// branches.
		entry.addScope(SetupProcessTierOracle.PARAMETER_ORACLE_CREATE_NEW_USER);
		if (isEnabled(entry.getSetupProcess()))
		{
			entry.addScope(SetupProcessTierOracle.PARAMETER_ORACLE_DBA_USER);
			entry.addScope(SetupProcessTierOracle.PARAMETER_ORACLE_DBA_ENCRYPTED_PASSWORD);
			entry.addScope(SetupProcessTierOracle.PARAMETER_ORACLE_CONNECT_AS);
		}
		else
		{
			// When disabled, the DBA parameters leave the scope. The i3 user and password take
			// their place only when i3UserForDba is true.
			entry.removeScope(SetupProcessTierOracle.PARAMETER_ORACLE_DBA_USER);
			entry.removeScope(SetupProcessTierOracle.PARAMETER_ORACLE_DBA_ENCRYPTED_PASSWORD);
			entry.removeScope(SetupProcessTierOracle.PARAMETER_ORACLE_CONNECT_AS);
			if (i3UserForDba)
			{
				entry.addScope(SetupProcessTierOracle.PARAMETER_ORACLE_I3_USER);
				entry.addScope(SetupProcessTierOracle.PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD);
			}
		}
		// The scope is adjusted before the base check, so the check sees the parameters for the
		// current choice.
		return entry.isScopeExistSuper(isMandatory);
	}

	public static String getDbaUser(SetupProcess setupProcess) throws PssInternalException
	{
		Parameters parameters = setupProcess.getParameters();
		// getDbaUser, getDbaEncryptedPassword and getConnectAs branch on the same isEnabled test,
		// so the user, password and connect-as always come from one source.
		if (isEnabled(setupProcess))
		{
			return parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_DBA_USER, true);
		}
		return parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_I3_USER, true);
	}

	public static String getDbaEncryptedPassword(SetupProcess setupProcess) throws PssInternalException
	{
		Parameters parameters = setupProcess.getParameters();
		if (isEnabled(setupProcess))
		{
			return parameters.getPasswordParameterValueAsEncrypted(SetupProcessTierOracle.PARAMETER_ORACLE_DBA_ENCRYPTED_PASSWORD, true);
		}
		return parameters.getPasswordParameterValueAsEncrypted(SetupProcessTierOracle.PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD, true);
	}

	public static String getConnectAs(SetupProcess setupProcess) throws PssInternalException
	{
		if (isEnabled(setupProcess))
		{
			return setupProcess.getParameters().getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_CONNECT_AS, true);
		}
		// The i3 user, connecting in the DBA's place, always connects as Normal.
		return OracleConnectAs.NORMAL.getCode();
	}
}
