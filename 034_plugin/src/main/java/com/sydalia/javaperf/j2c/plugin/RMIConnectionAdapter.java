package com.sydalia.javaperf.j2c.plugin;

import java.io.IOException;

/**
 * run and cleanup do nothing. This adapter only wraps the connection so it can be created through
 * the factory.
 */
public class RMIConnectionAdapter extends ConnectionAdapter {
  public static ConnectionAdapterFactory getConnectionAdapterFactory() {
    return connectionAdapterFactory;
  }

  private RMIConnectionAdapter( Connection connection ) {
    super( connection );
  }

  public void run() {
  }

  public void cleanup() {
  }

  public String toString() {
    StringBuffer stringBuffer = new StringBuffer( "RMIConnectionAdapter[" );

    stringBuffer.append( "ConnectionAdapter: " ); stringBuffer.append( super.toString() ); stringBuffer.append( ';' );
    return ( stringBuffer.append( ']' ).toString() );
  }

  /**
   * One stateless factory instance is shared by all callers.
   */
  private final static ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();

  private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
    public ConnectionAdapter createConnectionAdapter( Connection connection ) throws IOException {
      return new RMIConnectionAdapter( connection );
    }
  }
}
