/*
 * Gives the auto-discovery product a ProductSetupHandler that supplies nothing to the setup
 * framework. All five query methods return null, and loadParameters does nothing, so callers of
 * this handler get no components, file packages, installers, setup processes or collection
 * entries.
 */
package com.sydalia.autodiscovery.setup.components;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductSetupHandlerAutoDiscovery  extends ProductSetupHandler 
{
	    public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException {
	        return null;
	    }
	    
	    public PackagesSpecifier getFilesHandler(ComponentInstallation component) throws PssInternalException {
	        return null;
	    }

		/**
		 * Has an empty body, so the passwords and flag have no effect here.
		 */
		public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean flag)
				throws PssInternalException
		{
		}

		public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation component)
				throws PssInternalException
		{
			return null;
		}

		public SetupProcesses reportSetupProcesses() throws PssInternalException
		{
			return null;
		}

		public CollectionEntries getCollectionEntries(SetupProcess setupProcess)
				throws PssInternalException
		{
			return null;
		}
	}
