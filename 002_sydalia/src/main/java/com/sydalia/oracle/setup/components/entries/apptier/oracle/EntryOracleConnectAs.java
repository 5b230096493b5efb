/*
 * Offers the Oracle connect-as choice as a list of every OracleConnectAs code. isNormalOnly
 * decides whether only NORMAL is possible. The same test picks NORMAL over SYSDBA as the default
 * and disables the entry, and EntryOracleConnectAsVerify reuses it to reject other values.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.types.OracleConnectAs;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleConnectAs  extends CollectionEntryDetectList 
{   
	public EntryOracleConnectAs(SetupProcess setupProcess) throws PssInternalException
	{
        super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-connect-as";
	}
	
	/**
	 * The list always holds every type. When only NORMAL applies, the entry is disabled rather
	 * than the list being filtered.
	 */
	protected List<String> getList() throws PssInternalException
	{
		return getAvailableList();
	}
	
	/**
	 * Either condition alone makes NORMAL the only option: the DBA user is not enabled, or the
	 * schema is manual.
	 */
	public static boolean isNormalOnly(SetupProcess setupProcess) throws PssInternalException
	{
		if(!OracleDbaUser.isEnabled(setupProcess))
		{
			return true;
		}
		if(InstallerOracleCollector.isManualSchema(setupProcess))
		{
			return true;
		}
		return false;
	}
    
    protected void handleDefaults() throws PssInternalException
    {
    	OracleConnectAs connectAs = OracleConnectAs.SYSDBA;
    	if(isNormalOnly(getSetupProcess()))
    	{
    		connectAs = OracleConnectAs.NORMAL;
    	}
    	this.getDefaults().setDefaultValue("oracle-connect-as",connectAs);
    }
    
	/**
	 * Builds a new list on each call, in the order getAllTypes returns, holding codes rather than
	 * enum objects.
	 */
	public static List<String> getAvailableList() throws PssInternalException
	{
		List<String> optionsList = new LinkedList<String>();
		for(OracleConnectAs connectAs:OracleConnectAs.getAllTypes())
		{
			optionsList.add(connectAs.getCode());
		}
		return optionsList;
	}
	
	/**
	 * In the normal-only case this returns false before the base class is consulted.
	 */
	protected boolean isEnabled() throws PssInternalException
	{
		if(isNormalOnly(getSetupProcess()))
		{
			return false;
		}
		return super.isEnabled();
	}
}
