package com.sydalia.api.dataloader.functions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * FunctionsManager is responsible on process the records according to the given
 * configuration.
 * 
 *
 */
public class FunctionsManager implements Configurable {

	/** The function array. */
	private ArrayList<FunctionInterface> functionArray = new ArrayList<FunctionInterface>();

	/**
	 * {@inheritDoc}
	 */
	public void init(Conf conf) {
		// Functions are created in configuration order, and the iterator returns them in that
		// order. A function that reads a field another function writes must come after it.
		Iterator<Conf> confIterator = conf.getConf("fields").getConfs("field");
		Conf fieldConf = null;
		FunctionInterface funcObj = null;
		while (confIterator.hasNext()) {
			fieldConf = confIterator.next();
			// InstanceFactory creates each function from its own entry, so each one's init
			// receives that entry.
			funcObj = (FunctionInterface) InstanceFactory.newInstance(fieldConf);
			functionArray.add(funcObj);
		}
	}

	/**
	 * Gets the iterator.
	 * 
	 * @return the iterator
	 */
	public Iterator<FunctionInterface> getIterator() {
		// Live iterator over the list in configuration order.
		return functionArray.iterator();
	}
}
