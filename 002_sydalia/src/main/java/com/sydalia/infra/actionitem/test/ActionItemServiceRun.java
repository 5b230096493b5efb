package com.sydalia.infra.actionitem.test;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;

public class ActionItemServiceRun implements ServerClassInterface
{
	
	/**
	 * The base interface function. It copies the invocation input to the standard output, leaving the streams open,
	 * and reports completion.
	 * 
	 * @param myData the data input/output for the server class
	 */
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
		// get the streams
		System.out.println("script invoked, input is:\n");
		EnhancedInputStream is = new EnhancedInputStream(myData.getInputStream());
		// Neither stream is closed after the copy: System.out is still used for the last message,
		// and the input belongs to myData.
		is.setCloseInputOnEnd(false);
		is.setCloseOutputOnEnd(false);
		is.copyTo(System.out);
		
		// report we're done
		ScriptOutputHandler.reportDone(myData.getOutputStream());
		System.out.println("script is done");
	}
}
