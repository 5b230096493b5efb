/*
 * Gives the setup framework the DB2 product's handler. It reports two setup processes, a focal one
 * and a tier one. It picks a package specifier for a component installation by comparing the
 * installation's type. Collection entries, components and installers are not provided here: those
 * three queries return null for every process, and parameter loading does nothing.
 */
package com.sydalia.db2.setup.components;

import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2ForBa;
import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2ForI3fp;
import com.sydalia.db2.setup.components.processes.SetupProcessFocalDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessTierDb2;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductSetupHandlerDb2 extends ProductSetupHandler {

	public SetupProcesses reportSetupProcesses() throws PssInternalException {

		// A new collection is built on each call, holding one new focal process and one new tier
		// process.
		SetupProcesses processes = new SetupProcesses();

		processes.addSetupProcess(new SetupProcessFocalDb2());
		processes.addSetupProcess(new SetupProcessTierDb2());
		return processes;
	}

	public CollectionEntries getCollectionEntries(SetupProcess process)	throws PssInternalException {

		return null;
	}
	public ComponentsInstallations getComponents(SetupProcess process)	throws PssInternalException {

		return null;
	}
	public Installers getInstallers(	SetupProcess process,
			ComponentInstallation componentInstallation) throws PssInternalException {

		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation installation) throws PssInternalException {

		// Compares with equals against the infrastructure's TYPE_BA and TYPE_FOCAL constants, not
		// the DB2 types in RegisteredProductDb2; any other type, for example a DB2 collector type,
		// falls through to null.
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) {

			return new PackagesSpecifierDb2ForBa();
		} 
		else if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)) {

			return new PackagesSpecifierDb2ForI3fp();
		}
		else {
		// Callers must handle null for installation types that have no DB2 package specifier.
		return null;
		}
	}
	
	public void loadParameters(SetupProcess process, LoadPasswords event, boolean verifyParameters) throws PssInternalException
    {
	
    }
}
