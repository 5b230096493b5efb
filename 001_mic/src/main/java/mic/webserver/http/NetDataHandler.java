package mic.webserver.http;

import java.util.Properties;

/**
 *  Implement this interface to extend the functionality of the
 *  MiniWebServer to send and receive application specific data.
 */
public interface NetDataHandler {

  // -- these constants describe the different service request types supported by the handlers --

  //constants for bean operations
  int BEAN_LIST = 0;
  int BEAN_JAR = 1;
  int BEAN_DESC = 2;

  //constants for metric operations
  int METRIC_LIST = 10;
  int METRIC_DATA = 11;
  int METRIC_POST = 12;
  int METRIC_SHUT_DOWN = 13;

  //constants for probe operations
  int PROBE_FILTER = 20;
  int PROBE_COLLECT = 21;
  int PROBE_ENCODING = 22;
  int PROBE_DATA_COMM = 23;
  int PROBE_CURRENT_TIME = 24;
  int PROBE_RESET = 25;

  /**
   * processes the http client request, and returns the data to
   * be sent as byte array. For GET http request this method is invoked
   */
  byte[] retrieveResponseData(Properties requestData) throws Throwable;

  /**
   * processes the http client POST request
   */
  byte[] postRequestData(Properties requestData, byte[] data) throws Throwable;
}
