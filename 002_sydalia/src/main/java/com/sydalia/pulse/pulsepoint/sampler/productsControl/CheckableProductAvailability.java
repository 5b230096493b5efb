/*
 * Keeps a product's availability state and decides when to re-check it through the subclass's
 * checkAvailability. isAvailable answers from the cached state. An unavailable product is
 * re-checked only after keepAliveInterval has passed since the last recorded state, and an
 * available one only when the ResultCounter fed by sampleResult reports it as suspect.
 * stateUpdated records each new state, stamps the time and resets the counter; on a change or on
 * the first report it also logs the state and publishes an IVP info or error message.
 */
package com.sydalia.pulse.pulsepoint.sampler.productsControl;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.util.time.PsDateFormat;

public abstract class CheckableProductAvailability extends ProductAvailability {
    
        /**
         * Shared description text attached to every availability IVP message this class publishes.
         */
        private static final String AVAILABILITY_DESCRIPTION = "Product's availability current state."
                +
                "AVAILABLE type products are always considered as available.\n"
                +
                "TIMED type products are considered as available as long as sampling process succeedes.\n"
                +
                "\tAfter getting configurable ammount of consistent failes, the product will be considered as UNAVAILABLE.\n"
                +
                "\tIf product is considered as UNAVAILABLE it will became AVAILABLE after configurable period of time.\n"
                +
                "REGULAR type products' state is considered as UNAVAILABLE until the first clarification.\n"
                +
                "\tThe clarification is a Keep-Alive message that is sent to the product.\n"
                +
                "\tThe availability state of the product will be defined accordingly to Keep-Alive response.";
    
    /**
     * Starts true, so a product counts as available until a recorded state says otherwise.
     */
    protected boolean available = true;

    private long keepAliveInterval;
    /**
     * Time of the last stateUpdated call; the re-check delay for an unavailable product is
     * measured from it.
     */
    private long lastKeepAliveTime = 0;
    /**
     * Counts sample outcomes against maxFailsAllowed and is reset each time a state is recorded.
     */
    private ResultCounter resultCounter;

    /**
     * Makes the first stateUpdated call publish a message even when the new state equals the
     * initial true.
     */
    protected boolean firstTime = true;
    
    
    public CheckableProductAvailability(final String productCodeParam,
                                        final long keepAliveIntervalParam, final int maxFailsAllowedParam) {
        

        super(productCodeParam);
        resultCounter = new ResultCounter(maxFailsAllowedParam);
        keepAliveInterval = keepAliveIntervalParam;
    }

    /**
     * Performs the actual probe; isAvailable returns its result directly whenever a probe is due.
     */
    protected abstract boolean checkAvailability();
    
    /**
     * Recording a state resets the counter, so failures counted before it no longer push an
     * available product toward suspect.
     */
    protected void stateUpdated(boolean newAvailabilityState) {

        lastKeepAliveTime = Util.getI3CommonTime();
        boolean previousState = available;
        available = newAvailabilityState;
        resultCounter.reset();
        
        // Repeated reports of the same state only refresh the time and counter; messages go out
        // only on a transition or on the first report.
        if (available == previousState && ! firstTime)
            return;
        
        firstTime = false;
        
        // Becoming available logs at level 3 and publishes an info message. Becoming unavailable
        // logs at level 2 and picks an error by product type. TIMED gets 2447, with the fail limit
        // and keepAliveInterval in whole seconds (300000 ms gives 300.0). REGULAR gets 2448 for
        // code PF and 2449 for any other code. Any other type only logs.
        if (available)

        {
            ////////////////////////////////////////////////////////////////////
            //TRACE
            rlogger.log(3, "3523100", new Object[] { getProductCode(), PsDateFormat.format(lastKeepAliveTime)});
            ////////////////////////////////////////////////////////////////////

            IVPController.getInstance().insertHookedIVPMessage( 
                    new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.productsControl.productAvailability." + productType,
                            productCode,
                            AVAILABILITY_DESCRIPTION));

        } else {

            ////////////////////////////////////////////////////////////////////
            //TRACE
            rlogger.log(2, "3523101", new Object[] { getProductCode(), PsDateFormat.format(lastKeepAliveTime)});
            ////////////////////////////////////////////////////////////////////
            if (productType.equals(ProductConfig.getAvailabilityKindString(ProductConfig.TIMED_KIND)))
                    IVPController.getInstance().insertHookedIVPMessage(
                    new IVPErrorMessage("com.sydalia.pulse.pulsepoint.sampler.productsControl.productAvailability." + productType,
                            productCode,
                            AVAILABILITY_DESCRIPTION,
                            "2447",
                            "%P1% is considered UNAVAILABLE since %P2%. At least %P3% sequential samples have failed. Metrics of this product will not be sampled as long as it is considered UNAVAILABLE.~"
                                +
                                "Make sure the product service is up and running. It will become AVAILABLE again in %P4% seconds.",
                            new Object[] {
                                Util.getProductName(productCode),
                                "ANSI_TIME",
                                new Integer(resultCounter.getMaxFailsAllowed()),
                                new Double(keepAliveInterval /
                                           1000L) }));
            else
                if (productType.equals(ProductConfig.getAvailabilityKindString(ProductConfig.REGULAR_KIND)))
                    if (productCode.equals("PF"))
                        IVPController.getInstance().insertHookedIVPMessage(
                                new IVPErrorMessage("com.sydalia.pulse.pulsepoint.sampler.productsControl.productAvailability." + productType,
                                        productCode,
                                        AVAILABILITY_DESCRIPTION,
                                        "2448",
                                        "%P1% is considered UNAVAILABLE since %P2%. Keep-Alive check attempts have failed. The Keep-Alive check is performed when Inform/Alerts InformPoint starts, or after %P3% sample reports failed sequentially. No samples will be performed and no sample results will be reported to %P4% as long as it is considered UNAVAILABLE.~"
                                            +
                                            "Make sure %P5% is up and running. The product will become AVAILABLE again after a successful sample result report.",
                                        new Object[] {
                                            Util.getProductName(productCode),
                                            "ANSI_TIME",
                                            new Integer(resultCounter.getMaxFailsAllowed()),
                                            Util.getProductName(productCode),
                                            Util.getProductName(productCode),}));
                    else
                        IVPController.getInstance().insertHookedIVPMessage(
                                new IVPErrorMessage("com.sydalia.pulse.pulsepoint.sampler.productsControl.productAvailability." + productType,
                                        productCode,
                                        AVAILABILITY_DESCRIPTION,
                                        "2449",
                                        "%P1% is considered UNAVAILABLE since %P2%. Keep-Alive check attempt has failed. The Keep-Alive check is performed when Inform/Alerts InformPoint starts, or after %P3% samples failed sequentially. Metrics of this product will not be sampled as long as it is considered UNAVAILABLE.~"
                                            +
                                            "Make sure the product service is up and running. It will become AVAILABLE again after a successful communication attempt.",
                                        new Object[] {
                                            Util.getProductName(productCode),
                                            "ANSI_TIME",
                                            new Integer(resultCounter.getMaxFailsAllowed())}));
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //public methods
    //////////////////////////////////////////////////////////////////////////
    public synchronized boolean isAvailable() {

        // Probes only when needed. Example with a 60000 ms interval: if the product is unavailable
        // and its last state was recorded 45 s ago, the result is false without a probe; at 60 s
        // or later checkAvailability runs. While the product is available, a probe runs only once
        // the counter reports suspect.
        boolean returnVal = false;
        if (!available) {

            long nowTime = Util.getI3CommonTime();

            if (nowTime - lastKeepAliveTime >= keepAliveInterval)
                returnVal = checkAvailability();
            else
                returnVal = false;
        } else 
            if (resultCounter.isSuspect())
                returnVal = checkAvailability();
            else
                returnVal = true;

        return returnVal;

    }

    /**
     * Feeds one sample outcome into the counter. The suspect state it builds is read by the next
     * isAvailable call while the product is available.
     */
    public void sampleResult(boolean result) {
        resultCounter.sampleResult(result);
    }

}
