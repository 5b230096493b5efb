/*
 * Offers the instance names of the "other" technology known to the current proxy, sorted, as a
 * table for "instance-name". When "application-type-filter" is present, the entry runs in
 * application-installer mode. In that mode the list is narrowed to "apptier-name", that name
 * becomes the default, and the entry is disabled. Otherwise the default comes from the instance
 * stored under "instance-id", if there is one.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntryOtherInstanceName extends CollectionEntryDetectTable {

	/**
	 * Key of the parameter holding a numeric instance id. getDefaultInstanceName uses it to load
	 * the default name.
	 */
	public static final String INSTANCE_ID = "instance-id";
	
	public EntryOtherInstanceName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("detected-proxy-id");
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-name";
	}
	
	/**
	 * Only the presence of the parameter counts. Any non-null value, even an empty string,
	 * switches on installer mode.
	 */
	private boolean isApplicationInstaller() throws PssInternalException {
		String applicationFilter = getParameters().getParameterValue("application-type-filter", false);
		if(applicationFilter==null) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void buildTable() throws PssInternalException {
		setNames(getRequiredField(), getRequiredField()+"-display"); 

		// Every instance of the "other" technology under the process's proxy is loaded before any
		// filtering.
		DbInstances dbInstances = DbInstances.loadByTechnology(getSetupProcess().getProxy(), RegisteredProductInsight.TECHNOLOGY_OTHER, true);
		
		if(isApplicationInstaller()) {
			
			String test = getParameters().getParameterValue("apptier-name", true); // throw exception if not exist.
			dbInstances = dbInstances.filterByName(test);
		}
		
		List<String> instancesNames = new ArrayList<String>();
		
		for(final DbInstance dbInstance : dbInstances) {
			String instanceName = dbInstance.getName();
			
			// Outside edit mode, repeated names are dropped. For example, names [b, a, b] give [a,
			// b] in add mode and [a, b, b] in edit mode.
			if(!instancesNames.contains(instanceName) || getSetupProcess().getMode() instanceof SetupModeEdit) {				
				// in edit mode we allow multiple 
				instancesNames.add(dbInstance.getName());
			}
		}
		
		// Sorting happens before the rows are added, so the table appears in ascending String
		// order, where uppercase letters sort before lowercase ones.
		Collections.sort(instancesNames);
		
		for(String instanceName : instancesNames) {
			// The name serves as both the value and the display text.
			addRow(instanceName, instanceName);
		}
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		
		String instanceName = getDefaultInstanceName();
		
		// When no default can be found, existing defaults are left untouched.
		if(instanceName==null) {
			return;
		}
		
		getDefaults().setDefaultValue(getRequiredField(), instanceName);
		getDefaults().setDefaultValue(getRequiredField()+"-display", instanceName);
	}
	
	private String getDefaultInstanceName() throws PssInternalException {
		
		if(isApplicationInstaller()) {
			return getParameters().getParameterValue("apptier-name", true);
		}
		
		String instanceId = getParameters().getParameterValue(INSTANCE_ID, false);
		if(instanceId==null) {
			return null;
		}
		
		// A non-numeric "instance-id" makes parseInt throw a NumberFormatException. A missing
		// instance is handled by the null check below.
		DbInstance dbInstance = DbInstance.loadById(Integer.parseInt(instanceId), false); 
		if(dbInstance==null) {
			return null;
		}
		
		return dbInstance.getName();		
	}
	
	protected boolean isEnabled() throws PssInternalException {
		
		// In installer mode the name is fixed to "apptier-name", so the user may not change it.
		if(isApplicationInstaller()) {
			return false;
		}
		
		return super.isEnabled();
	}
}
