package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * The request handler class
 */
public class AlertsFocalPointInfraHandler extends Handler {

  /**
   * default constructor
   */
  public AlertsFocalPointInfraHandler() throws PssInternalException {
    // Registers no requests, so this handler accepts none.
    super();
  }

  /**
   * Fills the request table with the requests that this handler will be able to
   * handle; this handler registers none.
   */
  protected void fillRequestsTable() throws PssInternalException {
  }
}
