package com.sydalia.infra.communication.services;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.NullOutputStream;

/**
 * Server class for pinging server class
 * 
 */
public class PongServer implements ServerClassInterface
{
  /**
   * Service identification
   */
  public static final String SERVICE_ID = "in-ping-pong";

  @Override
  public void serverClassFunction(ServerClassDataInterface myData) throws Exception
  {
    // Consume input stream from client, and do nothing
    EnhancedInputStream ein = new EnhancedInputStream(myData.getInputStream());
    // Keeps the underlying stream open while draining the request, so the reply can still be
    // written on the same connection.
    ein.setCloseInputOnEnd(false);
    ein.copyTo(new NullOutputStream());
    // send back pong and the relative folder of server
    String result = "PONG" + CommunicationRootFolder.getRootFolder();
    myData.getOutputStream().write(result.getBytes("UTF-8"));
  }
}
