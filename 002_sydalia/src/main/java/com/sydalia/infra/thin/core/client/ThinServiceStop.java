/*
 * Shutdown hook thread whose run asks ThinService.shut to stop registered workers.
 */
package com.sydalia.infra.thin.core.client;

public class ThinServiceStop extends Thread {

  public void run() {
    ThinService.shut();
  }

}
