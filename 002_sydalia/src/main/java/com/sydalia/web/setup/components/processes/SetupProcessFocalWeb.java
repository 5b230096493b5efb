/*
 * Sets up the focal server of the web product. It reports the web product code, extends the
 * inherited collection entries with a support-matrix check, a dependency check and a
 * default-server entry, and declares one mandatory focal component whose server comes from the
 * "focal-server-machine-name" parameter.
 */
package com.sydalia.web.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.entries.focal.EntryWebFocalDefaultServer;
import com.sydalia.web.setup.components.entries.focal.EntryWebFocalDependencies;
import com.sydalia.web.setup.components.entries.focal.EntryWebFocalSupportMatrix;

public class SetupProcessFocalWeb extends SetupProcessIndepthFocal
{

    @Override
    public ProductCode getFocalProductCode()
    {
        return RegisteredProductWeb.PRODUCT_CODE;
    }
    
    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
    	// The base entries come first and the three web entries are appended after them in this
    	// order.
    	CollectionEntries entries = super.getCollectionEntries();
    	entries.addEntry(new EntryWebFocalSupportMatrix(this));
    	entries.addEntry(new EntryWebFocalDependencies(this));
    	entries.addEntry(new EntryWebFocalDefaultServer(this));
    	return entries;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        ComponentsInstallations components = new ComponentsInstallations();
        FactoryComponentInstallation factory = new FactoryComponentInstallation();

        // This is the only component registered, so a focal setup run installs nothing but the
        // focal server component.
        ComponentInstallation focal = factory.produceMandatoryUnique(this, RegisteredProductWeb.TYPE_FOCAL, "focal-server-machine-name");
        components.addComponentInstallation(focal);
    	
        return components;
    }
}
