/*
 * Serves data-load requests by passing each request unchanged to an AbstractDataLoadHandler
 * implementation chosen by the pw-data-load configuration.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.FPConf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

public class DataLoadHandler implements ServerClassInterface 
{

    protected AbstractDataLoadHandler abstractDataLoadHandler;


    public DataLoadHandler() 
    {
        Conf pwDataLoadConf = FPConf.getConf().getConf("pw-data-load");
        // Created once per DataLoadHandler; the configured class must extend
        // AbstractDataLoadHandler, or this cast fails.
        abstractDataLoadHandler = (AbstractDataLoadHandler) InstanceFactory
        		.newInstance( pwDataLoadConf);
	} 
	
	public void serverClassFunction(ServerClassDataInterface sd) throws Exception {
		abstractDataLoadHandler.recieve(sd);
	}

}
