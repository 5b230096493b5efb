package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.HashMap;
import java.util.Iterator;

/**
 * this class holds all the parsers needed to parse the output records,
 * keyed by field name.
 * Output name = parser name must be identical.
 */
public class OutputParserManager implements Configurable{

	private HashMap<String, OutputParserInterface> parsersHash = new HashMap<String, OutputParserInterface>();	
	
	public OutputParserManager() {
		super();		
	}
	
	/**
	 * Builds one parser per fields/field entry; each entry's "name" is both the map key and,
	 * through init, the record field read.
	 */
	public void init(Conf conf) {

		Iterator<Conf> confIterator = conf.getConf("fields").getConfs("field");
		while (confIterator.hasNext()){
			Conf fieldConf = confIterator.next();
			addParser(fieldConf.getString("name"), (OutputParserInterface)InstanceFactory.newInstance(fieldConf));
		}
		
		
	}	
	
	public void addParser(String fieldName, OutputParserInterface pi) {
		// A repeated field name replaces the earlier parser.
		parsersHash.put(fieldName, pi);
	}	
	
	public OutputParserInterface getParser(String fieldName) {
		// Returns null when no parser was configured for the name.
		OutputParserInterface oi = parsersHash.get(fieldName);	
		
		return oi;
	}

}
