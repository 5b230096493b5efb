package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulsepoint.sampler.adt.ADTServices;
import com.sydalia.pulse.pulsepoint.sampler.pdt.PDTServices;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class counts the nodes related to each instance.
 * An instance is added to the ADT and PDT when its first node is added,
 * and removed from them when its last node is removed.
 */

public class ICManager implements ICServices {

	/**
	 * Shown as the description of the message built by generateIVPMessages.
	 */
	private final static String IC_DESCRIPTION = "Instance Counter (IC) object.";
	private static LogServices rlogger =
		LogWizard.getLogger(
						"com.sydalia.alerts.informpoint.sampler",
			"PU",
			"PUPNT",
			true);
	// Maps each instance id to its nodes counter
	private Map<String,ICounter>instances;
	// Hold a pointer to instances mapping table:
	private ADTServices m_adt;
	// Hold a pointer to pdt service object
	private PDTServices m_pdt;
	/**
	 * Constructor
	 *
	 * @param adt a pointer to the adt of the informpoint.
	 * @param pdt to pdt of the informpoint.
	 */
	public ICManager(ADTServices adt, PDTServices pdt){
		// Set the value members
		m_adt = adt;
		m_pdt = pdt;
		// instantiate the map object
		instances = new HashMap<String,ICounter>();

	}
	/**
	 * Add a node of an instance
	 *
	 * If the instance already exists its nodes counter is increased,
	 * otherwise it is added to the ADT and PDT.
	 *
	 * @param instanceId
	 * @param instanceName
	 */
	public void addInstance(String instanceId, String instanceName) {
		// The first node of an instance creates a counter starting at 1 and registers the instance
		// in the ADT and then the PDT; later nodes only increment.
		Object obj = instances.get(instanceId);
		if (obj == null) {
			// instance is not exists
			instances.put(instanceId, new ICounter());
			if (rlogger.finerActive()) {
				rlogger.finer("3526000: Instance "+instanceName+ "("+instanceId+") was added to Instance Counter IC module.");
			}
			// Add the instance to the ADT
			m_adt.addInstance(instanceId, instanceName);
			// Add the instance to the PDT
			m_pdt.addInstance(instanceId, instanceName);

		} else {
			ICounter counter = (ICounter) obj;
			counter.increase();
			if (rlogger.finerActive()) {
				rlogger.finer("3526001: Instance "+instanceName+ "("+instanceId+"): Nodes counter increased. Now " + counter.counter+" nodes are related to this instance.");
			}
		}
	}
	/**
	 * Remove a node of an instance
	 *
	 * if there is no instance with this id, an Illegal Operation
	 * exception is thrown.
	 *
	 * @param instanceId
	 * @throws IllegalInstanceOperationException
	 */
	public void removeInstance(String instanceId) throws IllegalInstanceOperationException {
		// Removing more times than added throws instead of letting the count go negative.
		Object obj = instances.get(instanceId);
		if (obj == null) {
			throw new IllegalInstanceOperationException("No instance was found with "+instanceId+" id");
		} else {
			ICounter counter = (ICounter) obj;
			// When the count reaches 0 the instance is removed from ADT, PDT and this map.
			// Example: two adds then two removes leave no entry.
			boolean shouldRemove = counter.decrease();
			if (rlogger.finerActive()) {
				rlogger.finer("3526002: Instance "+"("+instanceId+"): Nodes counter decreased. Now " + counter.counter+" nodes are related to this instance.");
			}
			if (shouldRemove) {
				// Should remove instance from ADT and PDT
				// 1. remove from ADT
				m_adt.removeInstance(instanceId);
				// 2. remove from PDT
				m_pdt.removeInstance(instanceId);
				// 3. remove from IC
				instances.remove(instanceId);
			}
		}

	}
	/**
	 * Dump the data as text
	 *
	 * @return String.
	 */
	public String dumpData() {
		// Built only for diagnostics; the iteration order follows the HashMap and is not stable.
		String retVal = "Instances Counter (IC) module data:\n-----------------------------------\n";
		String instanceName = null;
		ICounter counter = null;
		Iterator<String> it = instances.keySet().iterator();
		while (it.hasNext()) {
			// The map key is the instance id, though the variable is named instanceName.
			instanceName = it.next();
			counter = instances.get(instanceName);
			retVal += "Instance-("+instanceName+") is related to "+counter.counter+" nodes\n";
		}
		return retVal;
	}
	/**
	 * Generate IVP object
	 *
	 * @return
	 */
	public ArrayList<IVPMessage> generateIVPMessages() {
		ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>();
		// Wraps the text dump in a single info message; the list always has one element.
		IVPInfoMessage icMessage = new IVPInfoMessage(
				"com.sydalia.pulse.pulsepoint.sampler.ic",
				"_none_",
				IC_DESCRIPTION,
				"TO_STRING_OBJECT_TYPE",
				dumpData()
		);
		retVal.add(icMessage);
		return retVal;
	}

	/**
	 * Holds the number of nodes related to an instance
	 */
	static class ICounter {
		// The instances counter
		int counter = 1;

		public ICounter() {
		}
		// Increment the instances
		public void increase(){
			counter++;
		}
		// Decrement the counter instances
		// Hold return value true if we the counter is zero
		// and we can remove the instance from the ADT
		public boolean decrease(){
			// Returns true only on the step that reaches exactly 0.
			counter--;
			if (counter ==0){
				return true;
			}
			else return false;
		}
	}
}
