package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulsepoint.RBDException;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.reporter.ReporterServices;
import com.sydalia.pulse.pulsepoint.sampler.adt.ADTManager;
import com.sydalia.pulse.pulsepoint.sampler.adt.ADTServices;
import com.sydalia.pulse.pulsepoint.sampler.pdt.PDTConfig;
import com.sydalia.pulse.pulsepoint.sampler.pdt.PDTManager;
import com.sydalia.pulse.pulsepoint.sampler.pdt.PDTServices;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.IllegalProductOperationException;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductConfig;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductsControlManager;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductsControlServices;
import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.MTSManager;
import com.sydalia.shared.multiThreads.mts.MTSServices;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;

import org.jdom.Element;

/**
 *   Sampler Manager.
 *
 *   Provide services for products with remote node maintenance capabilities
 *   in order to:
 *     - Add indicator nodes to be sample / maintained
 *     - Delete indicator nodes from samplig
 *     - update indicator nodes settings
 *     - Resample indicator
 *
 */
public class SamplerManager implements SamplerServices
{

  // System run mode constants
	public static final int LIVE_MODE = 1 ; // regular LiveMode (default)
	public static final int JUNIT_MODE = 2 ; // JUnit test mode

	// Run mode - If not LIVE_MODE then the SamplerManager
	//            serve for garbading all incaming requests.
	public static int runMode = LIVE_MODE ;

	// JUnit: this is the sleep time we should stay in to generate
	//        the effect of messages processing
	public static long JUnitSleepTime = 0 ;


	/**
	 * Static fields set here are shared by every instance; a second manager replaces the managers
	 * used by Indicator and the static services.
	 */
	static private LogServices rLogger = LogWizard.getLogger ( "com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT" , true );

	// Products Control Manager
	ProductsControlServices productsControlManager ;

	// Shared Multi-Thread Services (MTS)
	MTSServices mts ;

	// Pointer to a list of nodes
	Nodes nodes;

	/**
   * Constructor -
   *               Manager of the sampler services
   * @param reporter -
   *            the reporter instance
   * @param mtsServices -
   *            option for MTSServices injection
   * @param pcServices -
   *            option for ProductsControlServices injection
   * @param adtServices -
   *            option for ADTServices injection
   * @param pdtServices -
   *            option for PDTServices injection
   * @param icServices -
   *            option for ICServices injection
   */
  public SamplerManager ( ReporterServices reporter,
                          MTSServices mtsServices,
                          ProductsControlServices pcServices,
                          ADTServices adtServices,
                          PDTServices pdtServices,
                          ICServices icServices)
	{
		// MTS
		if ( null==mtsServices )
		{
			// Only when no MTS is injected is a pool built, sized from the registry parameter.
			int threadPoolSize = Util.getMTSRegParam () ;
			mts = new MTSManager ( threadPoolSize );
		}
		else
			mts = mtsServices ;

    // Products Control Manager
    if ( null == pcServices )
      productsControlManager = new ProductsControlManager ( mts ) ;
    else
      productsControlManager = pcServices ;

		// Active Data Table (ADT)
		if ( null == adtServices )
		{
			adtManager = new ADTManager ();
		}
		else
		{
			adtManager = adtServices ;
		}

		// Persistant Data Table (PDT)
		if ( null == pdtServices )
		{
			PDTConfig pdtConfig = Util.getPDTConfig() ;
			pdtManager = new PDTManager ( pdtConfig ) ;
		}
		else
		{
    	pdtManager = pdtServices ;
		}

		// Incidents Component (IC)
		if ( null == icServices )
		{
	  	// The incidents component is built on the ADT and PDT chosen above, so those must be set
	  	// first.
	  	icManager = new ICManager ( adtManager, pdtManager ) ;
		}
		else
		{
    	icManager = icServices ;
		}

    // Retreive the Products Control ArrayList and place it in
    // Products Control Manager instance
    ArrayList<ProductConfig> pcList = Util.getProductsControlRegParam () ;

    // A product that cannot be added is logged and skipped, so one bad entry does not stop the
    // others.
    for ( ProductConfig pc : pcList )
		{
      try
			{
        if ( rLogger.finerActive() )
          rLogger.finer ( "3520001: Adding a new ProductConfig with code -(" + pc.getCode() + ")" );

        productsControlManager.addProduct (  pc ) ;
			}
      catch ( IllegalProductOperationException e )
			{
		    rLogger.log ( 4, "3520000", new Object[] {pc.getCode()}, e );
			}
		}

    // Indicator keeps these in statics; they must be set before any indicator is sampled.
    Indicator.setMTSManager(mts);
    Indicator.setProductsControlManager(productsControlManager);
    Indicator.setReporterManager(reporter);

		Indicator.setADTManager(adtManager) ;
		Indicator.setPDTManager(pdtManager) ;

    // Nodes list initialization
		nodes = new Nodes();

		// The nodes list receives the incidents component so node events reach it.
		nodes.setICManager ( icManager ) ;

  } // end of constructor

  /**
   * Constructor -
   *               Manager of the sampler services
   * @param reporters -
   *            the reporter instance
   */
  public SamplerManager ( ReporterServices reporters	)
  {
		// Null for every service means each one is built from registry parameters.
		this( reporters, null, null, null,null,null );

  } // end of default constructor

	/**
	 *  shutdown
	 *
   *  Graceful shutdown
	 *
  */
	public boolean shutdown()
	{
        boolean rc = true ;
    if ( true == rLogger.finerActive() )
      rLogger.finer ( "3520002: Sampler Manager has receieved a shutdown request" );

    // terminate all indicators and nodes
    mts.terminateAll();

    try
    {
      // wait for the waiting list to update mts
      Thread.sleep ( 500 ) ;
    }
    catch ( InterruptedException e )
		{
		 rLogger.log ( 4, "3520003", e );
		}

    // shutdown
    mts.shutdown();

    return rc ;

	}


	/**
   * deleteIndicator -
	 *
   *        Delete an IP Indicator from indicators list, after all clean up actions
	 *
   * @param indicatorId String
   */
  public synchronized boolean deleteIndicator( String indicatorId )
  {
		// In JUnit mode the request is discarded after a sleep that simulates processing time, and
		// success is always reported.
		if ( runMode == JUNIT_MODE )
		{
			try
			{
				Thread.sleep ( JUnitSleepTime );
			}
			catch ( InterruptedException e )
			{
				System.err.println ( "Unexpected interraption durring JUNIT sleep") ;
			}
			return true ;
		}

    int status ;
    boolean errorCode = true;

    // A non-zero status from Nodes means failure.
    status = Nodes.deleteIndicator( indicatorId );

	  if (status != 0)
      errorCode = false;

	  return errorCode;
  }

  /**
   * addIndicator -
   *              Register a new Indicator to be samples
   *
   *              Note: The indicator is registered under a specific indicator
   *                    node.
   * @param nodeId String
                      Indicator node Id.
   * @param indicatorId String
   */
  public synchronized boolean addIndicator(
    String nodeId,
    String indicatorId,
	  Element xmlRequestElement
  )
  {
		if ( runMode == JUNIT_MODE )
		{
			try
			{
				Thread.sleep ( JUnitSleepTime );
			}
			catch ( InterruptedException e )
			{
				System.err.println ( "Unexpected interraption durring JUNIT sleep") ;
			}
			return true ;
		}

    int status ;
    boolean errorCode = true;

    status = Nodes.addIndicator( nodeId,
                               indicatorId,
                               xmlRequestElement
                               );

	  if (status != 0)
      errorCode = false;

	  return errorCode;
  }

  /**
   * updateIndicatorSettings -
   *        Update an Indicator settings
   *
   * @param nodeId String
   *              indicator node id.
   * @param indicatorId String
   *        indicator unique identifier
   * @param xmlRequestElement Element
   *        XML representation of the request to modify the settings of sampling
   */
  public synchronized boolean updateIndicatorSettings(
    String nodeId,
    String indicatorId,
	  Element xmlRequestElement
  )
  {

		if ( runMode == JUNIT_MODE )
		{
			try
			{
				Thread.sleep ( JUnitSleepTime );
			}
			catch ( InterruptedException e )
			{
				System.err.println ( "Unexpected interraption durring JUNIT sleep") ;
			}
			return true ;
		}

    int status ;
    boolean errorCode = true;

    status = Nodes.updateIndicatorSettings( nodeId,
                               indicatorId,
                               xmlRequestElement
                               );

	  if (status != 0)
      errorCode = false;

	  return errorCode;
  }


  /**
   * resampleIndicator -
   *     Ask the MTS to resample the requested indicator.
   *
   * @param nodeId
   * @param indicatorId
   */
  public synchronized boolean resampleIndicator(
    String nodeId,
    String indicatorId
	 	)
  {
		if ( runMode == JUNIT_MODE )
		{
			try
			{
				Thread.sleep ( JUnitSleepTime );
			}
			catch ( InterruptedException e )
			{
				System.err.println ( "Unexpected interraption durring JUNIT sleep") ;
			}
			return true ;
		}

    // The key is built from node and indicator ids; a rejected resample is logged and reported as
    // false.
    IndicatorKey key = new IndicatorKey ( nodeId, indicatorId );

    try
		{
		 mts.resample ( key );
     return true ;
		}
    catch( IllegalMTSOperationException e )
		{
    	rLogger.log ( 2, "3520004", new Object[] {indicatorId ,nodeId ,key} ,e );
		}

    return false;
   }

  /**
   * resampleAsStartup -
   *     Ask the nodes to resample as done at startup.
   *
   */
  public synchronized boolean resampleAsStartup()
		  {
		if ( runMode == JUNIT_MODE )
		{
			try
			{
				Thread.sleep ( JUnitSleepTime );
			}
			catch ( InterruptedException e )
			{
				System.err.println ( "Unexpected interraption durring JUNIT sleep") ;
			}
			return true ;
		}

    int status ;
    boolean errorCode = true;

    status = Nodes.resampleAsStartup( );

	  if (status != 0)
      errorCode = false;

	  return errorCode;
  }

  /**
   * resampleByDemand -
   *          Mark the reqested indicator to be resampled on demand.
   *
   * @param key -
   *             node key of the indicator
   * @param indicatorId -
   *             indicator identifier
   */
  public synchronized void  resampleByDemand ( NodeKey key, String indicatorId ) throws RBDException
	{
	  // RBDException from Nodes passes straight to the caller.
	  Nodes.resampleByDemand ( key, indicatorId ) ;
	}

  /**
   * initSync
   *   Synchronizes the list of nodes.
   *
   * @return boolean result of the nodes list synchronization
   */
  public boolean initSync()
  {
    return ( nodes.syncNodesList());
  }


  /**
   * notifyPDTUpdate
   *   Notifies the Persistant Data Table (PDT) services of an update.
   */
  public void notifyPDTUpdate() {
    pdtManager.notifyPDTUpdate() ;
  }

	// **********************************************************************************
	// IVPManager Services
	// **********************************************************************************

	/**
	* Generates a list of IVP Messages from the Incidents Component, the Persistant Data Table (PDT),
	* the Active Data Table (ADT) and the nodes.
	* Combines the results and return list of IVP messages
	*
	* @return ArrayList of IVP Messages
	*/
	public ArrayList<IVPMessage> generateIVPMessages()
	{
	  // Messages are combined in the order incidents, PDT, ADT, then nodes.
	  ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>() ;

     retVal.addAll( icManager.generateIVPMessages() ) ;
     retVal.addAll( pdtManager.generateIVPMessages() ) ;
     retVal.addAll( adtManager.generateIVPMessages() ) ;
     retVal.addAll( nodes.generateIVPMessages() ) ;


	  return retVal ;
	}

	public ArrayList<IVPMessage> generateSamplingIVPMessages()
	{
	  ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>() ;
     retVal.addAll( nodes.generateMetricsSamplingFailureIVPMessages() ) ;
	  return retVal ;
	}

	// Shared data table and incidents component services
	private static ADTServices adtManager ;
	private static PDTServices pdtManager ;
	private static ICServices icManager ;
}
