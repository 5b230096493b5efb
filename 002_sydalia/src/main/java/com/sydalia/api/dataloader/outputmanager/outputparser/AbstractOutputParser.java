/*
 * Stores the record field name, read from the "name" configuration key in init, for subclasses to
 * use in parse.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.sharedutil.configuration.Conf;

public abstract class AbstractOutputParser implements OutputParserInterface{
	public String recordFieldName;
	
	public void init(Conf conf){
		recordFieldName = conf.getString("name");
	}

}
