package com.sydalia.api.dataloader.functions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The Abstract class of all Dynamic Functions. Dynamic functions are function
 * that able to set value to output field shuold not have to be speciaed during
 * configuration. All Dynamic Functions need to extend this class.
 * 
 * 
 */
public abstract class DynamicAbstractFunction implements FunctionInterface {

	/**
	 * The input field names, in configuration order. Subclasses read them at run time instead of
	 * through bound public fields.
	 */
	protected LinkedList<String> linkedList;

	/**
	 * {@inheritDoc}
	 */
	public void init(Conf conf) {
		//init the fileds list object
		linkedList = new LinkedList<String>();
		// Replaced on each init, so calling init again drops the earlier sources.
		Conf filedsConf = null;
		Field currField = null;

		// bind the function out filed
		try {
			// The output field is bound through reflection exactly as in AbstractFunction, so it
			// must be a public field of the subclass.
			currField = this.getClass().getField(conf.getString("name"));
			currField.set(this, conf.getString("bind-name"));
		} catch (Exception ex) {
			throw new ConfigurationException(ex.getClass() + ": "
					+ ex.getMessage());
		}

		//mapped the in fields to the linked list of the function
		Iterator<Conf> sources = conf.getConf("sources").getConfs("source");

		// Only "bind-name" is used. The source "name" is ignored and duplicates are kept.
		while (sources.hasNext()) {
			filedsConf = sources.next();
			try {
				//the fileds are addded to this list
				linkedList.add(filedsConf.getString("bind-name"));
			} catch (Exception ex) {
				throw new ConfigurationException(ex.getClass() + ": "
						+ ex.getMessage());
			}
		}
	}
}
