/*
 * Exposes the web instances found by EntryDotNetDetectInstances as the rowset for the
 * "detected-web-instances" field. getRowset finds that detection entry by class and returns its
 * current web rowset. getConnections maps the four row fields directly and maps the rowset field
 * as a complex connection.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class EntryDotNetDetectWebInstances extends CollectionEntryDetectRowset
{
	
	private static final String DETECTED_WEB_INSTANCES = "detected-web-instances";
	
	public EntryDotNetDetectWebInstances(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	/**
	 * The same lazily cached class object as in EntryDotNetDetectType, held here in this class's
	 * own static field.
	 */
	private static Class cachedDetectInstancesClass;
	
	protected Element getRowset() throws PssInternalException
	{
		CollectionEntries entries = getEntries();
		EntryDotNetDetectInstances instances = null;
		
		Class detectInstancesClass = cachedDetectInstancesClass;
		
		if (detectInstancesClass == null)
		{
			EntryDotNetDetectInstances[] array = new EntryDotNetDetectInstances[0];
			
			detectInstancesClass = array.getClass().getComponentType();
			
			cachedDetectInstancesClass = detectInstancesClass;
		}
		
		// Requires an EntryDotNetDetectInstances entry in the same entries. The rowset it holds is
		// empty until that entry's execute has run.
		instances = (EntryDotNetDetectInstances)entries.getFirstEntryByClass(detectInstancesClass);
		
		return instances.getWebDetectedInstances();
	}
	
	protected String getRequiredField() throws PssInternalException
	{
		return "detected-web-instances";
	}
	
	protected DetectorParametersConnections getConnections() throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		
		// These names match the children of the moved rows. instance-name is the name the
		// detection entry maps default-instance-name to.
		connections.addImmediateConnection("instance-name");
		connections.addImmediateConnection("type");
		connections.addImmediateConnection("process-name");
		connections.addImmediateConnection("application-name");
		connections.addComplexConnection(DETECTED_WEB_INSTANCES);
		
		return connections;
	}
	
}
