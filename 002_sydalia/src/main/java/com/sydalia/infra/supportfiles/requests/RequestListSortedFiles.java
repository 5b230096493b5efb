package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.core.listfiles.SortedFilesList;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;

/*
 * Public Functions
 *    ----------------
 * 1. void serverClassFunction(ServerClassDataInterface myData)
 */

public class RequestListSortedFiles
implements ServerClassInterface
{
  public static final String SERVICE_ID = "in-support-list-files";

  /*
  *	Discards the input stream, writes the files under the current folder sorted
  * by date to a file and answers "+OK".
  */
  public void serverClassFunction(ServerClassDataInterface myData)
  throws Exception
  {
  	EnhancedInputStream	xmlIS = new EnhancedInputStream(myData.getInputStream());
	// The request body carries nothing, but it is read to the end before the reply is written.
	xmlIS.copyToNull();
	EnhancedFile			outFile = new EnhancedFile("support/server_data/date_sorted_files.txt");
	outFile.createFoldersForFile();
	
	// This walks the process's current working folder.
	SortedFilesList files = new SortedFilesList(".");
	files.print(outFile.getUtf8PrintStream(false));
	// "+OK" is sent only after the list has been printed without an exception.
	String strResponse = "+OK\n";
	myData.getOutputStream().write(strResponse.getBytes("UTF-8"));
  }
  
}
