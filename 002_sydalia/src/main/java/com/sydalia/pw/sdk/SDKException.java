package com.sydalia.pw.sdk;

//*********************************************
// Class SDKException
//*********************************************
/**
 * SDK Exception internal class.
 * Used by the Plugin, Plugout and Util classes.
 *
 **/
class SDKException extends Exception {


  /**
   * Variable to hold the exception code.
   **/
  private String m_errMsgCode = null;

  /**
   * Variable to hold the exception message parameters
   * used by shared logger to finish a message.
   **/
  private String[] m_errMsgParams = null;

  /**
   * Variable to hold the exception trace parameters
   * used by shared logger to finish a message.
   **/
  private String[] m_trcParams = null;

  /**
   * Variable to hold the exception message.
   **/
  private String m_errMsg = null;

  /**
   * Constructor.
   *
   * @param code The exception code (not null)
   * @param msg The exception text
   * @param msgParams The exception message parameters
   * @param trcParams The exception trace parameters
   * @param exc The thrown exception class
   *
   * @return Void
   *
   * @exception No exception thrown
   *
   **/
  public SDKException( String   code,
                       String   msg,
                       String[] msgParams,
                       String[] trcParams,
                       Throwable exc ) {

    // Call the Exception superclass
    super( exc );

    // Init the message Code
    m_errMsgCode = code;

    // Init the message params
    m_errMsgParams = msgParams;

    // Init the trace params
    m_trcParams = trcParams;

    // Init the error message
    m_errMsg = msg;

  } // end of constructor

  /**
   * Method to retrieve the message code
   *
   * @param void
   *
   * @return m_errMsgCode Exception code
   *
   **/
  public String getCode() {

    // This code is what run() logs and sends after "+FAIL".
    return m_errMsgCode;

  } // end of getCode

  /**
   * Method to retrieve the message params
   *
   * @param void
   *
   * @return m_errMsgParams The params for the code
   *
   **/
  public String[] getMsgParams() {

    // May be null; several throw sites pass no parameters.
    return m_errMsgParams;

  } // end of getMsgParams

  /**
   * Method to retrieve the trace params
   *
   * @param void
   *
   * @return m_trcParams The trace params
   *
   **/
  public String[] getTrcParams() {

    // retrieveTechCode puts the raw input line here instead of in the message parameters.
    return m_trcParams;

  } // end of getTrcParams

  /**
   * Method to retrieve the message
   *
   * @param void
   *
   * @return m_errMsg The error message
   *
   **/
  public String getMessage() {

    // This overrides Throwable.getMessage, so it returns only msg, which every throw site in these
    // files passes as null; the cause's text is not used.
    return m_errMsg;

  } // end of getMessage


} // end of class
