/*
 * Deletes the support file whose name RequestMakeSupport stored in the session. It does so only
 * when the registry flag for deleting support files is true; otherwise it returns without touching
 * the session value. A failed delete is retried once per second, up to the registry retry count,
 * and then the last error is thrown.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;

import org.jdom.Element;

/**********************************************************************/

public class RequestRemoveSupportFile
extends GuiApi
{

  /************************************************************/
  /*		performRequest                               */
  /************************************************************/
  public void performRequest(Element request, Element response)
  throws Throwable
  {
	SupportLogger.fine("delete support file");
	if (!QuickRegistry.getValueBoolean("/registry/products/infrastructure/support/settings/delete-support-file"))
	{
		SupportLogger.fine("skipping delete support file due to settings");
		return;
	}
	
    String	fileName = (String)getSessionObject(RequestGetFile.SESSION_NAME);
    FilesHandler fh = new FilesHandler();
    int nCount = 0;
    // This is the total number of attempts, not the number of extra tries.
    int nCountMax = QuickRegistry.getValueInt("/registry/products/infrastructure/support/settings/number-of-retries-to-delete-support-file");
    while(true)
    {
    	try
    	{
    		fh.deleteFile(fileName);
    		break;
    	}
    	catch(PssInternalException e)
    	{
    		nCount++;
    		// With a maximum of 3, the first two failures each sleep and retry, and the third
    		// failure (nCount 3) rethrows, giving three attempts. A maximum of 0 or 1 gives a
    		// single attempt.
    		if (nCount < nCountMax)
    		{
    			SupportLogger.fine("try to delete file again retries " + nCount);
    			// Blocks the request thread for one second per retry, so the wait is at most one
    			// second less than the maximum number of seconds.
    			Thread.sleep(1000);
    			continue;
    		}
    		else
    		{
    			throw e;
    		}
    	}
    }
	SupportLogger.fine("finish deleting support file " + fileName);

    return;
  } // end of performRequest
  
  

} // end of RequestRemoveSupportFile

/**********************************************************************/
