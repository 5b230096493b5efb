/*
 * Setup process for a local Siebel tier. It reports a Siebel technology code and appends
 * Siebel-specific collection entries to the inherited ones. It also holds the parameter names
 * under which Siebel installers and entries store and read values. It declares no components or
 * required processes of its own.
 */
package com.sydalia.siebel.setup.components.processes;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetGatewayServer;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetPassword;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetUser;
import com.sydalia.siebel.setup.components.entries.EntrySiebelInstanceNameValidate;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;

public class SetupProcessTierSiebel extends SetupProcessTierLocal {

	// parameters for copying and using
	public static String PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME = "siebel-database-instance-name";
	public static String PARAMETER_SIEBEL_DATABASE_SERVER_NAME = "siebel-database-server-name";
	public static String PARAMETER_SIEBEL_PATH = "siebel-path";
	public static String PARAMETER_SIEBEL_USER = "siebel-user";
	
	/**
	 * The encrypted key is the one stored through RegistryParameterEncrypted; the clear-password
	 * key is a separate name.
	 */
	public static String PARAMETER_SIEBEL_ENCRYPTED_PASSWORD = "siebel-encrypted-password";
	public static String PARAMETER_SIEBEL_CLEAR_PASSWORD = "siebel-clear-password";
	public static String PARAMETER_SIEBEL_GATEWAY_SERVER = "siebel-gateway-server";

	
	public TechnologyCode getInstanceTechnology() {
		// A new TechnologyCodeSiebel instance is created on each call.
		return new TechnologyCodeSiebel();
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// The Siebel entries are appended after the inherited ones, in this order; the last one is
		// tied to the infrastructure's Siebel technology constant.
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntrySiebelInstanceNameValidate(this));
		entries.addEntry(new EntrySiebelGetGatewayServer(this));
		entries.addEntry(new EntrySiebelGetPassword(this));
		entries.addEntry(new EntrySiebelGetUser(this));
		entries.addEntry(new EntryTierName(this));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL));
		return entries;
	}

	@Override
	protected ComponentsInstallations getComponents()
			throws PssInternalException {
		// Null means this process adds no components; product handlers such as
		// ProductSetupHandlerSqlServer supply them instead.
		return null;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		// Null here means the process declares no required processes.
		return null;
	}

}
