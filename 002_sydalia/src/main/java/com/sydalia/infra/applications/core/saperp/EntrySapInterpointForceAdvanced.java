/*
 * Decides whether setup must switch to advanced mode so that SAP connection details can be
 * entered. Only SAP ABAP ERP applications can require it. For them, advanced mode is forced when
 * the addon is not marked installed, or when any of these resolves to empty: the addon flag,
 * application server, client ID, encrypted password, user, system name or system number. Values
 * found non-empty along the way are copied into the parameters.
 */
package com.sydalia.infra.applications.core.saperp;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntrySapInterpointForceAdvanced extends CollectionEntryForceAdvanced 
{
	public EntrySapInterpointForceAdvanced(SetupProcess setupProcess) throws PssInternalException 
	{
		super(setupProcess);
	}

	protected String getForceAdvancedText() throws PssInternalException 
	{
	    // Rather than returning text, this always throws error 17523, so any caller asking for the
	    // prompt text receives the exception.
	    InfraException e = new InfraException(17523, "click advanced to set sap details");
	    throw e;
	}

	protected boolean isForceAdvancedRequired() throws PssInternalException 
	{
		ApplicationType applicationType = new ApplicationType(getParameters());
	    if(applicationType.isType("SAP ABAP ERP") == false) return false;
	    
	    
	    InterfaceSetupProcessWithSapInterpoint sapInterpoint = (InterfaceSetupProcessWithSapInterpoint)getSetupProcess();
	    String installedParameter = sapInterpoint.getParameterNameAddonInstalled();
		// A missing value counts as not installed, which forces advanced mode.
		boolean installed = getFromDefaultsOrParametersAsBooleanWithDefault(installedParameter, false);

		if(!installed)
		    return true;
		
        // Checks stop at the first empty value, so parameters checked after it are not copied into
        // the parameters on that call.
        if (isEmptyAndSet(installedParameter))  return true;
		if (isEmptyAndSet(sapInterpoint.getParameterNameApplicationServer()))  return true;
        if (isEmptyAndSet(sapInterpoint.getParameterNameClientId()))  return true;
        if (isEmptyAndSet(sapInterpoint.getParameterNameSapEncryptedPassword()))  return true;
        if (isEmptyAndSet(sapInterpoint.getParameterNameSapUser()))  return true;
        if (isEmptyAndSet(sapInterpoint.getParameterNameSystemName()))  return true;
        if (isEmptyAndSet(sapInterpoint.getParameterNameSystemNumber()))  return true;
        return false;
	}

	private boolean isEmptyAndSet(String parameterName) throws PssInternalException
	{
		// The value is read from the defaults or the parameters, and a non-empty value is written
		// back so later steps find it in the parameters.
		String parameterValue = getFromDefaultsOrParameters(parameterName, false);
		EnhancedString string = new EnhancedString(parameterValue);
		if(string.isEmptyOrNull())
		    return true;
		getParameters().setParameter(parameterName, parameterValue);

		return false;        
	}
}
