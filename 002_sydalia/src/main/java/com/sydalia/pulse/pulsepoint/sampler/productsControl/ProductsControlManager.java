/*
 * Keeps a registry of products keyed by product code, each wrapped in an availability tracker
 * chosen from the configured availability kind. addProduct must run first: it builds the tracker
 * and registers a thread group of the same name with the multi-threading services. isAvailable and
 * sampleResult then look the tracker up by code and delegate to it. An unknown code makes them
 * throw IllegalProductOperationException. Every REGULAR tracker uses the KeepAliveService given to
 * the constructor. The static runMode and JUnitSleepTime fields are read by
 * RegularProductAvailability to add a pause after each keep-alive request.
 */
package com.sydalia.pulse.pulsepoint.sampler.productsControl;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.multiThreads.mts.IllegalGroupOperationException;
import com.sydalia.shared.multiThreads.mts.MTSServices;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * TOCO: support product removal capability
 */
public class ProductsControlManager implements ProductsControlServices
{
  /**
   * The two values runMode can take; only JUNIT_MODE changes behaviour, in
   * RegularProductAvailability.checkAvailability.
   */
  public static final int LIVE_MODE  = 1;
  public static final int JUNIT_MODE = 2;
  
  
  /**
   * Map of products for which the availability is controlled
   */
  private Map<String, ProductAvailability> products;
  
  /**
   * Services provided by multi-Threading supporting module
   */
  private MTSServices mts;

  /**
   * Service used to send keep-alive requests to REGULAR products
   */
  private KeepAliveService keepAlive;
  
  /**
   * Static, so one setting applies to every manager and every REGULAR tracker in the JVM; it
   * defaults to live behaviour with no extra pause.
   */
  public static int runMode = LIVE_MODE; 
  /**
   * Milliseconds handed to Thread.sleep after each keep-alive request, used only when runMode is
   * JUNIT_MODE and the value is above zero, so the default 0 disables it.
   */
  public static int JUnitSleepTime = 0;

  
  private static LogServices rlogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.Sampler.ProductsControl", "PU", "PUPNT", true);


  /**
   * Uses UtilKeepAlive, so REGULAR products send their keep-alive requests through
   * Util.sendXMLTest.
   */
  public ProductsControlManager(MTSServices mtsParam) 
  {
    this(mtsParam, new UtilKeepAlive());
  }

  //keep-alive conversion
  public ProductsControlManager(MTSServices mtsParam, KeepAliveService keepAliveParam) 
  {
    // The finerActive check avoids building log strings when finer logging is off; the same
    // pattern is used throughout.
    if (rlogger.finerActive())
      rlogger.finer("3523000: ProductsControl Manager constructor started...");
      
    mts = mtsParam;
    //keep-alive conversion
    keepAlive = keepAliveParam;
    // The synchronized wrapper makes each individual get, put and containsKey call on the map
    // atomic.
    products = Collections.synchronizedMap(new HashMap<String, ProductAvailability>());

    if (rlogger.finerActive())
      rlogger.finer("3523001: ProductsControl module created");
  }
  
  
  /**
   * Rejects a repeated code, then creates and stores the tracker, then creates the MTS group named
   * after the product code with the product's thread limit.
   */
  public void addProduct(ProductConfig productConfig) 
    throws IllegalProductOperationException
  {
    String productCode = productConfig.getCode();

    // The duplicate check comes before any tracker or group is created, so the product already
    // registered under that code is left untouched.
    if (products.containsKey(productCode))
    {
      throw new IllegalProductOperationException("Product with such a code already exists (" + productCode + ")");
    }
    
    ProductAvailability newProductAvailability = createInstance(productConfig.getAvailabilityKind(), productConfig);
    
    products.put(productCode, newProductAvailability);
    
    //Note: it is a must to define max threads in groups for avaialable products
  //since the default MTS group is not created if at least one user defined
  //groups exists. In order to ensure that useres threds will not be run
  //without group first group is created here
    try
    {
      mts.addGroup(productCode, productConfig.getMaxThreadsAllowed());
    }
    catch (IllegalGroupOperationException e)
    {
      // Group errors are rethrown as the product-level exception, carrying only the original
      // message text.
      throw new IllegalProductOperationException(e.getMessage());
    }
  }
  
  
  /**
   * Builds the tracker for kind 1, 2 or 3. AVAILABLE uses only the code. TIMED adds the keep-alive
   * interval and max fails. REGULAR also takes the access kind, API, server, message code,
   * installation id, timeout and the shared keepAlive service.
   */
  private ProductAvailability createInstance(int availabilityKind, ProductConfig product)
  {
    ProductAvailability newProductAvailability = null;

    switch (availabilityKind)
    {
      case 1: // AVAILABLE
                                         if (rlogger.finerActive())
                                           rlogger.finer("3523002: New AVAILABLE product added:" + product.getCode());

                                         newProductAvailability = new UnCheckableProductAvailability(product.getCode());
                                         break;
      case 2: // TIMED
                                     if (rlogger.finerActive())
                                       rlogger.finer("3523003: New TIMED product added:" + product.getCode() + 
                                        "\nKeep Alive interval:" + product.getKeepAliveInterval() +
                                        "\nMax fails allowed  :" + product.getMaxFailsAllowed());

                                     newProductAvailability = new TimedProductAvailability(product.getCode(), product.getKeepAliveInterval(), product.getMaxFailsAllowed());
                                     break;

      case 3: // REGULAR
                                       if (rlogger.finerActive())
                                         rlogger.finer("3523004: New REGULAR product added:" + product.getCode() + 
                                          "\nAccess Kind        :" + ProductConfig.getAccessKindString(product.getAccessKind()) +
                                          "\nKeep Alive interval:" + product.getKeepAliveInterval() + 
                                          "\nMax fails allowed  :" + product.getMaxFailsAllowed() + 
                                          "\nKeepAlive API      :" + product.getKeepAliveAPI() + 
                                          "\nServer name        :" + product.getServerName() + 
                                          "\nMessage code       :" + product.getMessageCode() + 
                                          "\nKeep Alive timeout :" + product.getTimeOut());

                                       newProductAvailability = new RegularProductAvailability(product.getAccessKind(),
                                               product.getCode(), 
                                               product.getKeepAliveInterval(),
                                               product.getMaxFailsAllowed(),
                                               product.getKeepAliveAPI(),
                                               product.getServerName(),
                                               product.getMessageCode(),
                                               product.getInstallationId(),
                                               product.getTimeOut(),
                                               keepAlive);
                                       break;
    }
    
    return newProductAvailability;
  }
  
  
  /**
   * The answer comes from the product's tracker; an AVAILABLE product always answers true.
   */
  public boolean isAvailable(String productCode)
    throws IllegalProductOperationException
  {
    ProductAvailability product = products.get(productCode);
    
    if (product == null)
    {
      throw new IllegalProductOperationException("Product with such a code doesn't exists (" + productCode + ")");
    }

    return product.isAvailable();
  }

  
  /**
   * Passes one sampling outcome to the product's tracker; an AVAILABLE product ignores it.
   */
  public void sampleResult(String productCode, boolean result)
    throws IllegalProductOperationException
  {
    ProductAvailability product = products.get(productCode);
    
    if (product == null)
    {
      throw new IllegalProductOperationException("Product with such a code doesn't exists (" + productCode + ")");
    }
    
    product.sampleResult(result);
  }

  //TODO: temporary - until the utils class is modified to implement ketp alive interface
  public static class UtilKeepAlive implements KeepAliveService
  {
    /**
     * Passes every argument unchanged and in the same order to Util.sendXMLTest and returns its
     * boolean as the keep-alive answer.
     */
    public boolean request(int accessKind, String server, String productCode, String message, String API, String installationId, long timeout)
    {
      return(Util.sendXMLTest(accessKind, server, productCode, message, API, installationId, timeout));
    }
  }
}
