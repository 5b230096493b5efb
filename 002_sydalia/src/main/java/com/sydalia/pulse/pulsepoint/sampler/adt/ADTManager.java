package com.sydalia.pulse.pulsepoint.sampler.adt;

import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsepoint.sampler.IllegalInstanceOperationException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a status per registered instance ID. The map is synchronized so each single call on it is
 * atomic, and each InstanceADT guards its own status, so readers and writers of one instance do
 * not tear each other's values.
 */
public class ADTManager implements ADTServices, IVPSupportable
{
	/**
	* A reference to a shared object for logging through the logger services.
	*
	* @see 	com.sydalia.shared.util.logger.wrapper.LogServices
	*/
	public static LogServices rLogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler.adt", "PU", "PUPNT", true);
	
	//list of instances registered to this ADT component
	//It contains InstanceADT objects indexed by their IDs
	private Map<String,InstanceADT> instances = Collections.synchronizedMap(new HashMap<String,InstanceADT>());
/**
 * Adds a new instance to the instances list. 
 * If an instance with the same ID already exists in the list a log message is printed and the request is ignored.
 *
 * @param instanceId  		the ID of the instance to add.
 * @param instanceName		the name of the instance to add.
 *
 */		
	public void addInstance(String instanceId, String instanceName)
	{
		//if the desiered instance already exists don't do anything 
		if (instances.containsKey(instanceId))
		{
			// Adding an ID that is already present never replaces the existing entry, so its
			// current status survives a repeated registration.
			if (rLogger.finerActive())
				rLogger.finer( (new StringBuffer()).append("3521000: The Instance-(").append(instanceId).append(") requested to be added to the instnaces list already exists").toString());
		}
		else
		{
			//create a new InstanceADT object and add it to the instances map
			InstanceADT instance = new InstanceADT(instanceName);
			// A new instance always starts with status -1 until setInstanceStatus is called.
			instances.put(instanceId,instance);
			if (rLogger.finerActive())
				rLogger.finer( (new StringBuffer()).append("3521001: A new instance name-(").append(instanceName).append(") id-(").append(instanceId).append(") was added to the instances list").toString());
		}	
		return;
	}
	
/**
* Removes an existing instance from the instances list.
* If an instance with the given ID is not found in the list a log message is printed and the request is ignored.
*
* @param instanceId  		the ID of the instance to remove.
*
*/			
	public void removeInstance(String instanceId)
	{	
		//if the desiered instance exists
		if (instances.containsKey(instanceId))
		{
			//it's time to remove it
			instances.remove(instanceId);
			if (rLogger.finerActive())
				rLogger.finer( (new StringBuffer()).append("3521002: The Instance id-(").append(instanceId).append(") was removed from the instnaces list").toString());
		}
		else
		{	
			// Removing an unknown ID is not an error, only a finer-level log entry, so removal can
			// be repeated without harm.
			if (rLogger.finerActive())
				rLogger.finer( (new StringBuffer()).append("3521003: instance id-(").append(instanceId).append(") was not found in instances list for removing").toString());
		}
			
		return;
	}
	
/**
 * Sets the extended status for an existing instance in the instances list.
 * If an instance with the given ID is not found in the list an IllegalInstanceOperationException is thrown.
 *
 * @param instanceId  		the ID of the instance to set the status for.
 * @param instanceStatus	the new status of the instance.
 *
 * @exception	IllegalInstanceOperationException   With the message given relevant only if the required command is not allowed. 
 *			
 */			
	public void setInstanceStatus(String instanceId, int instanceStatus) throws IllegalInstanceOperationException
	{
		//search the instance
		InstanceADT instance = instances.get(instanceId);
		
		// Unlike add and remove, an unknown ID here is a caller error and is reported by exception
		// instead of being ignored.
		if(instance != null)
		{
			//update it's new status
			instance.setStatus(instanceStatus);
		}
		else
		{
			//if not found throw an IllegalInstanceOperationException	
			throw new IllegalInstanceOperationException( (new StringBuffer()).append("instance id-(").append(instanceId).append(") was not found in the instances list for setting the instance status").toString());
		}	
		
		return;
	}
	
/**
 * Gets the extended status for an existing instance in the instances list.
 * If an instance with the given ID is not found in the list an IllegalInstanceOperationException is thrown.
 *
 * @param instanceId  		the ID of the instance to get the status for.
 *
 * @return int              The staus of the requested instance.
 *
 * @exception	IllegalInstanceOperationException   With the message given relevant only if the required command is not allowed. 
 *			
 */				
	public int getInstanceStatus(String instanceId) throws IllegalInstanceOperationException 
	{
		//search the instance
		InstanceADT instance = instances.get(instanceId);
		
		// A null from the map means the ID was never added or was already removed, so no default
		// status is returned.
		if(instance != null)
		{
			//get it's status
			int status = instance.getStatus();
			return status;
		}
		else
		{
			//or throw an IllegalInstanceOperationException exception
			throw new IllegalInstanceOperationException( (new StringBuffer()).append("instance id-(").append(instanceId).append(") was not found in the instances list for getting the instance status").toString());
		}	
	}
    
	/**
	 * Holds the name only for the log message written when an out-of-range status is rejected; the
	 * ID lives as the map key.
	 */
	public class InstanceADT
	{
		//the extended status of the instance
		private int status = -1;
		private String instanceName;
	
		public InstanceADT(String newInstanceName)
		{
			instanceName = newInstanceName;
		}
		
		protected synchronized int getStatus()
		{
			return status;
		}
		
		protected synchronized void setStatus(int newStatus)
		{
		//only -1, 0, 1 and 2 are valid; any other value is logged and stored as -1
			if(newStatus == -1 || newStatus == 0 || newStatus == 1 || newStatus == 2)
				status = newStatus;
			else
			{
                // Log level 2 with message code 3521004, taking the instance name and the rejected
                // value as parameters. For example, setting 5 logs this and leaves the status at
                // -1.
                rLogger.log(2, "3521004", new Object[]{instanceName, new Integer(newStatus)});
				status = -1;
			}
		}
	}
	
	 /**
     * Generate the information about the component to expose to IVP 
     * 
     * @see com.sydalia.pulse.pulseInfra.ivp.IVPSupportable#generateIVPMessages()
     */
    public ArrayList<IVPMessage> generateIVPMessages() {
        ArrayList<IVPMessage> ar = new ArrayList<IVPMessage>();
       
         
        // The payload comes from this object's toString(), which is not overridden here.
        IVPMessage infoMessage = new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.adt", "_none_", "The status of the actual downtime", "TO_STRING_OBJECT_TYPE", toString());
        ar.add(infoMessage);
     
        return ar;
    }
}
