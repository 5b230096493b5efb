/*
 * Tracks a product's availability by actively sending it a keep-alive request through a
 * KeepAliveService. The boolean answer is passed to stateUpdated, which
 * CheckableProductAvailability provides. The product starts as unavailable, and the constructor
 * registers an IVP info message saying so. checkAvailability carries out one request, adds the
 * JUnit pause when it is configured, and then reports the resulting state.
 */
package com.sydalia.pulse.pulsepoint.sampler.productsControl;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;

/**
 * TODO: add multi threads support?
 */
public class RegularProductAvailability extends CheckableProductAvailability
{
  /**
   * Contract flow description.
   * Additional information for contract interface files
   */
  private static final String INITIAL_DESCRIPTION = "Product's availability state. REGULAR type product's availability state is considered as unknown until the first clarification.\n" +
                                                    "The clarification is a Keep-Alive message that is sent to the product.\n" +
                                                    "The availability state of the product will be defined accordingly to Keep-Alive response.";


  /**
   * These connection settings come from ProductConfig through ProductsControlManager and are
   * passed unchanged to keepAlive.request on every check.
   */
  private int        accessKind;
  private String     keepAliveAPI;
  private String     serverName;
  private String     messageCode;
  private long       timeOut;

  private String     installationId;

  // Service used to send the keep-alive request
  private KeepAliveService keepAlive;


  /**
   * Constructor of Real products that need to be checked for availability by active
   * senting TEST messages
   * TOCO: use tiggered results to support EM automated event generation impelemntation
   * TOCO: add product availability cashung
   */
  public RegularProductAvailability(int accessKindParam, String productCodeParam, long keepAliveIntervalParam, int maxFailsAllowedParam,
                                    String keepAliveAPIParam, String serverNameParam, String messageCodeParam, String installationIdParam, long timeOutParam,
                                    KeepAliveService keepAliveParam) 
  {
    super(productCodeParam, keepAliveIntervalParam, maxFailsAllowedParam);
    
    // The tracker starts as unavailable, so the product stays unavailable until the first
    // keep-alive answer is applied, as INITIAL_DESCRIPTION states.
    available = false;
    accessKind = accessKindParam;
    keepAliveAPI = keepAliveAPIParam;
    serverName = serverNameParam;
    messageCode = messageCodeParam;
    timeOut = timeOutParam;
    installationId =  installationIdParam;

    keepAlive = keepAliveParam;

    productType = "REGULAR";
    
    // An IVP message is inserted for each instance, keyed by the REGULAR path and this product
    // code.
    IVPController.getInstance().insertHookedIVPMessage(new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.productsControl.productAvailability.REGULAR", productCodeParam, INITIAL_DESCRIPTION));
  }
  
  
  protected boolean checkAvailability()
  {
    boolean newAvailability = false;
    
    if (rlogger.finerActive())
      rlogger.finer("3523102: Executing keep-alive request...");
    
    // The request runs on the calling thread, and its raw result is not returned directly but
    // handed to stateUpdated.
    newAvailability = keepAlive.request(accessKind, serverName, getProductCode(), messageCode, keepAliveAPI, installationId, timeOut);

    // The pause happens after the request and before the state update.
    if (ProductsControlManager.runMode == ProductsControlManager.JUNIT_MODE)
    {
      if (ProductsControlManager.JUnitSleepTime > 0)
      {
        try
        {
          Thread.sleep(ProductsControlManager.JUnitSleepTime);
        }
        catch (InterruptedException e)
        {
          // On interruption the message goes to standard error and the check still continues to
          // stateUpdated.
          System.err.println("JUnit sleep interrupted");
        }
      }
    }
    
    stateUpdated(newAvailability);

    // The method returns the field as stateUpdated left it, not the raw request result.
    return available;
  }

}
