package com.sydalia.pulse.pulsepoint.sampler.productsControl;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;

/**
 * TOCO: add statically configured / trigered inital product's available state
 */
public class UnCheckableProductAvailability extends ProductAvailability
{
  /**
   * Contract flow description.
   * Additional information for contract interface files
   */
  private static final String INITIAL_DESCRIPTION = "Product's availability state. Product of AVAILABLE type is always considered as available";

  
  /**
   * Constructor of products that are always assumed as available
   */
  public UnCheckableProductAvailability(String productCodeParam) 
  {
    super(productCodeParam);
    
    productType = "AVAILABLE";
    
    IVPController.getInstance().insertHookedIVPMessage(new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.productsControl.productAvailability.AVAILABLE", productCodeParam, INITIAL_DESCRIPTION));
  }
  
  
  /**
   * Always true, so failures never change this product's state.
   */
  public synchronized boolean isAvailable()
  {
    return true;
  }
  
  /**
   * Samples are deliberately ignored because an AVAILABLE product keeps no fail count.
   */
  public void sampleResult(boolean result)
  {
  }
  
}
