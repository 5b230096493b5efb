/*
 * Adds a product-registry blocklist to the base instance-name validation. The names come from the
 * children of "apptiers/OT/blocked-names". A blocked name raises an InfraException that carries
 * the name. An accepted name is stored as the "apptier-name" default. The entry runs at SYNTAX
 * priority and is scoped to "instance-name".
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.List;

import org.jdom.Element;

public class EntryOtherInstanceNameValidate extends EntryInstanceNameValidate {

	public EntryOtherInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("instance-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}
	
	/**
	 * Public and static, so it can be called without an entry. Each blocked element's text is
	 * compared without regard to case, so a blocked "Abc" also rejects "abc" and "ABC".
	 */
	public static boolean isNameAllowed(String instanceName) throws PssInternalException {
		SetupRegistrySettings registrySettings = SetupRegistrySettings.getInstance();
        Element mainTree = registrySettings.getProductTree(RegisteredProductInsight.PRODUCT_CODE, "apptiers/OT/blocked-names");
        List list = mainTree.getChildren();
        for(Object blocked : list) {
        	Element blockedXml = (Element)blocked;
        	if(instanceName.equalsIgnoreCase(blockedXml.getText())) {
        		return false;
        	}
        }
		return true;
	}
	
	@Override
    protected void execute() throws PssInternalException {
		// The base validation runs first, so its errors take precedence over the blocklist check.
		super.execute();
		String instanceName = getParameters().getParameterValue("instance-name", true);
		if(!isNameAllowed(instanceName)) {
			InfraException e = new InfraException(null, "name disallowed");
			e.setErrorNumber(17662);
			e.setParameter("name", instanceName);
			throw e;
		}		
		// Reached only for names that pass both checks.
		getDefaults().setDefaultValue("apptier-name", instanceName);
	}
	
	@Override
	protected UiMessage getUiValidationErrorMessage() {
		// Supplies the message that the validation uses in place of the base class's message.
		return new UiMessage(17538);
	}	
}
