package com.sydalia.pulse.pulsepoint.sampler.productsControl;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;

/**
 * TOCO: add statically configured / trigered inital product's available state
 */
public class TimedProductAvailability extends CheckableProductAvailability
{
  /**
   * Contract flow description.
   * Additional information for contract interface files
   */
  private static final String INITIAL_DESCRIPTION = "Product's availability state. Product of TIMED type is considered as available as long as sampling process succeedes.\n" +
                                                    "After getting configurable ammount of consistent failes, the product will be considered as UNAVAILABLE.\n"+
                                                    "If product is considered as UNAVAILABLE it will became AVAILABLE after configurable period of time.";

  
  /**
   * Constructor of Time type products that needs their availability rechecking and restoration after 
   * configurable period of time
   */
  public TimedProductAvailability(String productCodeParam, long keepAliveIntervalParam, int maxFailsAllowedParam) 
  {
    super(productCodeParam, keepAliveIntervalParam, maxFailsAllowedParam);
    
    // TIMED products take the inherited initial state; the constructor does not set available
    // itself.
    productType = "TIMED";      
    
    IVPController.getInstance().insertHookedIVPMessage(new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.productsControl.productAvailability.TIMED", productCodeParam, INITIAL_DESCRIPTION));
  }


  /**
   * There is no real probe: each check toggles the state, so an unavailable product comes back as
   * available after the keep-alive interval, and an available one is reported unavailable.
   */
  protected boolean checkAvailability()
  {
    stateUpdated(!available);
    
    return available;
  }
}
