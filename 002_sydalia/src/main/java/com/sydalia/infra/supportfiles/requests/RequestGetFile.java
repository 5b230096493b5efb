/*
 * Streams the support file whose path is stored in the session under SESSION_NAME. performRequest
 * does nothing; the content comes only from getResponseStream. RequestMakeSupport must store the
 * name before this runs.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.requests.progress.GuiApi;

import java.io.FileInputStream;
import java.io.InputStream;

import org.jdom.Element;

/**********************************************************************/

public class RequestGetFile
extends GuiApi
{
  /**
   * Session key shared with RequestMakeSupport, which stores the generated file name, and
   * RequestRemoveSupportFile, which deletes that file.
   */
  public static final String  SESSION_NAME = "support-file-name";

  /************************************************************/
  /*		performRequest                                    */
  /************************************************************/
  public void performRequest(Element request, Element response)
  throws Throwable
  {
    // nop. the file is returned by getResponseStream()
    return;
  }

  /************************************************************/
  /*		getResponseStream                                   */
  /************************************************************/
  public InputStream getResponseStream()
  throws Exception
  {
    String	fileName = (String)getSessionObject(SESSION_NAME);
	SupportLogger.fine("getting support file stream " + fileName);
    // Each call opens a new stream, and nothing here closes it. A missing session value or file
    // makes this throw.
    return new FileInputStream(fileName);
  }


} // end of RequestGetFile

/**********************************************************************/
