package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.ServicesFilter;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Abstraction that parses the service probe output
 */
public class ServicesProbeParser implements ProbeParser {

    /**
     * Lines starting with this marker carry the OS type, not a service, and are skipped.
     */
    private final static String OS_TYPE = "OS_TYPE";

    /**
     * Default constructor
     */
    public ServicesProbeParser() {
    }

    /**
     * Parses the probe result according to the build parameters
     *
     * @param probeParams service probe parameters
     * @param probeOutput Probe Output
     * @return produces ServicesProbeResult from the given probe output and services filter paramters
     */
    public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {
        return parseServicesResult((ServicesProbeParams) probeParams, probeOutput);
    }

    /**
     * parse the probe result
     *
     * @param params       service probe parameters
     * @param probeOutput  probe output
     * @return produces ServicesProbeResult from the given probe output and services filter paramters
     */
    private static synchronized ProbeResult parseServicesResult(ServicesProbeParams params, String probeOutput) {
        // static synchronized: all parses in the JVM share the class lock and run one at a time.
        ServicesProbeResult servicesProbeResult = new ServicesProbeResult();

        ServicesFilter filter = params.getServicesFilter();
        // The delimiter is used as a regular expression by String.split.
        String outputFieldDelim = filter.getDelimiter();

        BufferedReader reader = new BufferedReader(new StringReader(probeOutput));

        String serviceName = null, serviceCommand = null, servicePid = null;
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(OS_TYPE)) {
                    continue;
                }

                // Reset per line so a short line leaves missing fields null, not the values of the
                // line before.
                serviceName = null;
                serviceCommand = null;
                servicePid = null;

                // Trailing empty fields are dropped by split, so "svc;cmd;" yields two fields and
                // a null pid.
                String[] args = line.split(outputFieldDelim);
                if (args.length > 0) {
                    serviceName = args[0];
                }
                if (args.length > 1) {
                    serviceCommand = args[1];
                }
                if (args.length > 2) {
                    servicePid = args[2];
                }

                // Empty lines are not skipped and add a service with an empty name.
                servicesProbeResult.addService(serviceName, serviceCommand, servicePid);
            }
        } catch (IOException e) {
            // An error stops reading; services parsed before it are still returned.
            ADLogger.focalLogger.log(Level.WARNING, "1005108", new Object[0],
                    e);
        }

        return servicesProbeResult;
    }
}
