/*
 * Runs as a background thread that periodically asks the sampler service for its IVP status
 * messages and logs each error message at a fixed interval. Each pass logs first and then sleeps,
 * so the first report comes as soon as the thread starts. A failed pass is logged and the loop
 * goes on, and only an interrupt stops it.
 */
package com.sydalia.pulse.pulsepoint.pointController;

import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulsepoint.sampler.SamplerServices;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;
import java.util.Iterator;

public class LogTimer extends Thread {

    /**
     * One hour in milliseconds, used both as the default sleep time and as the divisor that turns
     * the interval into whole hours for the log.
     */
    private static final long DEFAULT_WARNING_MASESAGE_INTERVAL = 3600000; // one hour
    private long warningMessageSleepTime;
    private SamplerServices samplerMeneger;

    private static LogServices rLogger = LogWizard.getLogger(
            "com.sydalia.alerts.informpoint.sampler",
            "PU",
            "PUPNT",
            true);

    /**
     * Args are measured in milliseconds
     *
     * @param warningMessageSleepTime
     * @param samplerMeneger
     */
    public LogTimer(long warningMessageSleepTime, SamplerServices samplerMeneger) {

        this.warningMessageSleepTime = warningMessageSleepTime;
        this.samplerMeneger = samplerMeneger;
    }

    public LogTimer(SamplerServices samplerMeneger) {
        this(DEFAULT_WARNING_MASESAGE_INTERVAL, samplerMeneger);
    }

    private void getAndLogIVP() {
        IVPErrorMessage errorMessage;
        IVPMessage ivpMessage;
        String resultMessage;
        // Only IVPErrorMessage instances are logged; info messages in the list are skipped.
        ArrayList<IVPMessage> ivpMessages = samplerMeneger.generateSamplingIVPMessages();

        Iterator<IVPMessage> it = ivpMessages.iterator();
        while (it.hasNext()) {
            ivpMessage = it.next();
            if (ivpMessage instanceof IVPErrorMessage) {
                errorMessage = (IVPErrorMessage) ivpMessage;
                // Integer division is used for the hours, so 1800000 ms gives 0, which is raised
                // to 1, and 7200000 ms gives 2.
                resultMessage = errorMessage.getWarningMessageLogFormat();
                // the interval is logged in hours, at least one
                rLogger.log(2, "3590050",
                        new Object[]{
                                resultMessage,
                                new Long((warningMessageSleepTime / DEFAULT_WARNING_MASESAGE_INTERVAL) < 1 ? 1 : warningMessageSleepTime / DEFAULT_WARNING_MASESAGE_INTERVAL)
                        });
            }
        }
    }

    public void run() {

        this.setName("LogTimer");
        boolean cont = true;
        while (cont) {

            try {
                // Any exception is caught here so that one failed pass does not end the thread.
                getAndLogIVP();
            } catch (Exception e) {
                // should not be here but because database exceptions or other fatal problem
                rLogger.log(1, "3590051", e);
            }

            try {
                // If the thread is interrupted, even while it is logging, sleep throws
                // InterruptedException, and this is the only way the loop ends.
                sleep(warningMessageSleepTime);
            } catch (InterruptedException e) {
                System.out.println("end");
                cont = false;
            }
        }
    }


}
