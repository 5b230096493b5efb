package com.sydalia.javaperf.converter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts one client on a server socket, waits for a twelve-character handshake, then hands out
 * the socket writer that later output goes to.
 */
public class DataProcessingEngineWriter {

  private static String ID = "Pebbles AAA ";

  private Writer _out = null;
  private BufferedReader _in = null;
  private ServerSocket _serverSocket = null;
  private Socket _clientSocket = null;
  private boolean _initialized = false;

  public DataProcessingEngineWriter() {
    super();
  }

  /**
   * Closes the socket I/O streams.
   */
  public void closeConnection() {
    // Called before initialize() the fields are still null, and the resulting exception is printed
    // and swallowed.
    try {
      _out.close();
      _in.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Open connection to the socket.
   * 
   * @param port
   * @return Writer
   */
  private Writer openConnection(int port) {
    String handshakeString = null;
    char[] handshakeChars = new char[12];
    int charactersRead = 0;

    try {
      if (!_initialized) {
        _serverSocket = new ServerSocket(port);
        _clientSocket = _serverSocket.accept();
        _out = new PrintWriter(_clientSocket.getOutputStream(), true);
        _out.flush();
        _in = new BufferedReader(new InputStreamReader(_clientSocket
            .getInputStream()));

        // Handshake with socket
        while (charactersRead < 12 || !(new String(handshakeChars)).equals(ID)) {
          if (charactersRead == 12)
            charactersRead = 0;
          int n = _in.read(handshakeChars, charactersRead, 12 - charactersRead);
          if (n == -1)
            throw new SocketException("Connection closed during handshake");
          charactersRead += n;
        }
        System.out.println("Connection successful.");

        // Set only after the handshake succeeds, so initialize() hands back this same writer from
        // then on and ignores any port passed later.
        _initialized = true;
      }
    }
    catch (SocketException e) {
      System.out.println("Connection reset by peer");
      // Any failure while opening the socket ends the whole process.
      System.exit(-1);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
    return _out;
  }

  /**
   * Initializes the writer by opening the server socket connection on the
   * given port.
   * 
   * @return Writer
   */
  public Writer initialize(int port) {
    // Subsequent callers get the already opened writer instead of
    // re-initializing the connection.
    if (_initialized) {
      return _out;
    }
    return openConnection(port);
  }
}
