package com.sydalia.pulse.pulsepoint.sampler.productsControl;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

/**
 * Whether a product that the point samples is available now, by its availability kind
 * (AVAILABLE, TIMED or REGULAR, kept in productType); sampling results feed it.
 */
public abstract class ProductAvailability
{
  protected static LogServices rlogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.Sampler.ProductsControl", "PU", "PUPNT", true);

  protected String productCode;

  /**
   * This constructor leaves it unset, so each subclass assigns it.
   */
  protected String productType;

  public ProductAvailability(String productCodeParam)
  {
    productCode = productCodeParam;
  }

  public String getProductCode()
  {
    return productCode;
  }

  public abstract boolean isAvailable();

  /**
   * Each sampling result of the product is passed in here, so a subclass can change what
   * isAvailable returns.
   */
  public abstract void sampleResult(boolean result);
}
