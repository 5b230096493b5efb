package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Represent an implementation for Record the difference is that this record holds both the XML name and the nick name.
 * In this way the user can specify the Nick name in the functional specification that is constant between different
 * versions of the product.  
 * 
 */
public class WrapperRecord extends DefaultRecord
{
	/*
	 * @see  com.sydalia.api.dataloader.infra.record.DefaultRecord#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf)
	{
		// Uses the wrapper catalog so nick names resolve too; arrays are then sized from that
		// catalog.
		catalog = WrapperCatalog.newInstance(conf);
		initArrays();
	}
}
