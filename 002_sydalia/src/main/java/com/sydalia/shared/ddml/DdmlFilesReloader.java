package com.sydalia.shared.ddml;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.partition.SinglePartitionList;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.PrintStream;

/**
 * this class is used in order to reload the cached DdmlFilesReader instances
 * (and the partition list on oracle) so the ddml files are read again
 *
 */
public class DdmlFilesReloader implements ServerClassInterface {

	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
		// The request body is drained and ignored; only the call itself triggers the reload.
		EnhancedInputStream eis = new EnhancedInputStream(myData.getInputStream());
		eis.copyToNull();
		
		DdmlFilesReader.refresh();
		
		// Only the "pw" pool type decides whether the partition list is refreshed too.
		String dbmsType = ConnectionManager.getInstance().getPoolType("pw");
		if(dbmsType.equalsIgnoreCase("oracle"))
		{
			SinglePartitionList.refresh();
		}
		
		PrintStream print = new PrintStream(myData.getOutputStream());
		// Reports completion as a progress line of 100 out of 100.
		print.println("+PROGRESS");
		print.println("+100 100");
	}

}
