/*
 * Maps the four request codes of the applications progress service to the classes that serve them.
 * The classes are cached in static fields the first time fillRequestsTable runs and are reused by
 * every later handler instance. The table itself is filled through addRequestType of the
 * ProgressHandler base.
 */
package com.sydalia.infra.applications;

import com.sydalia.infra.applications.requests.custom.RequestSaveTemplate;
import com.sydalia.infra.applications.requests.install.RequestAdoptInstances;
import com.sydalia.infra.applications.requests.install.RequestDeleteApplication;
import com.sydalia.infra.applications.requests.install.RequestDisconnectInstance;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
 * a handler for requests with progress regard the applications service
 */
public class HandlerApplicationsProgress extends ProgressHandler
{

	
	//
	// 01. PUBLIC MEMBERS
	//
	

	/**
	 * SERVICE ID tag for the applications service
	 */
	public static final String SERVICE_ID = "in-applications-progress";
	
	
	
	//
	// 02. PRIVATE STATIC MEMBERS
	//
	
	
	/**
	 * Global request recognized by the Applications Service.
	 */
	private static Class adoptInstancesClass;
	/**
	 * Like adoptInstancesClass, each of these fields is null until fillRequestsTable first assigns
	 * it.
	 */
	private static Class deleteApplicationClass;
	private static Class saveTemplateClass;
	private static Class disconnectInstanceClass;

	
	//
	// PUBLIC METHODS
	//
	
	
	/**
	 * Constructor
	 */
	public HandlerApplicationsProgress() throws PssInternalException
	{
	}

	
	
	//
	// PROTECTED METHODS
	//
	
	
	
	/**
	 * @see ProgressHandler#fillRequestsTable()
	 */
	protected void fillRequestsTable() throws PssInternalException
	{
		// The component type of an empty array's class is the same Class as the class literal; the
		// null check skips even that step once the field is set.
		if(adoptInstancesClass == null) adoptInstancesClass = (new RequestAdoptInstances[0]).getClass().getComponentType();
		addRequestType("adopt-instances", adoptInstancesClass);
		
		if(saveTemplateClass == null) saveTemplateClass = (new RequestSaveTemplate[0]).getClass().getComponentType();
		addRequestType("save-template", saveTemplateClass);

		if(deleteApplicationClass == null) deleteApplicationClass = (new RequestDeleteApplication[0]).getClass().getComponentType();
		addRequestType("delete-application", deleteApplicationClass);
		
		if(disconnectInstanceClass == null) disconnectInstanceClass = (new RequestDisconnectInstance[0]).getClass().getComponentType();
		// Every call registers all four codes, whether the classes were cached or not.
		addRequestType("disconnect-instance", disconnectInstanceClass);
	}
}
