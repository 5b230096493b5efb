/*
 * Echo service that copies the whole request stream unchanged to the response stream.
 */
package com.sydalia.infra.update.test;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

public class RequestTestScript implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-test-action-item-new-api";

	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		EnhancedInputStream requestInputStream = new EnhancedInputStream(myData.getInputStream());
		// With both flags cleared, the copy leaves the input and output streams open for whoever
		// owns them.
		requestInputStream.setCloseInputOnEnd(false);
		requestInputStream.setCloseOutputOnEnd(false);
		requestInputStream.copyTo(myData.getOutputStream());
	}
}
