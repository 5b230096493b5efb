/*
 * Test consumer for new-format packages that prints the instance id, name and server, the raw data
 * and the tables view to standard output.
 */
package com.sydalia.infra.thin.core.server.consumer;

import com.sydalia.shared.util.thin.InterfaceConsumerWorkerNew;
import com.sydalia.shared.util.thin.InterfaceThinPackageNew;
import com.sydalia.shared.util.thin.InterfaceThinTablesManager;

public class ConsumeWorkTesterNew implements InterfaceConsumerWorkerNew
{

	public void handle(InterfaceThinPackageNew data) throws Exception 
	{
		StringBuffer result = new StringBuffer();
		result.append("\n\ngot data for instance " + data.getInstanceId() + ":" + data.getInstanceName()+ " on " + data.getInstanceServerName() + "\n");
		result.append("raw data:\n" + data.getData().getRawAsString());
		
		InterfaceThinTablesManager tables = data.getDataAsTables();
		result.append("\n\ntables data:" + tables);
		
		System.out.println(result);
	}

}
