package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.RegistryFilter;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Abstraction that parses the Registry probe output
 */
public class RegistryProbeParser implements ProbeParser {

    /**
     * Output lines starting with this marker carry the OS type, not a key, and are skipped.
     */
    private final static String OS_TYPE = "OS_TYPE";

    /**
     * Default constructor
     */
    public RegistryProbeParser() {
    }

    /**
     * Parses the probe result according to the build parameters
     *
     * @param probeParams Registry probe parameters
     * @param probeOutput Probe Output
     * @return produces RegistryProbeResult from the given probe output and registry filter paramters
     */
    public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {
        return parseRegistryResult((RegistryProbeParams) probeParams, probeOutput);
    }

    /**
     * parse the probe result
     *
     * @param params     registry filter
     * @param probOutput probe output
     * @return produces RegistryProbeResult from the given probe output and registry filter paramters
     */
    private static synchronized ProbeResult parseRegistryResult(RegistryProbeParams params, String probOutput) {
        // static synchronized: every call across all instances runs one at a time on the class
        // lock.
        RegistryProbeResult registryProbeResult = new RegistryProbeResult();

        RegistryFilter filter = params.getRegistryFilter();
        // The delimiter is a regular expression, as String.split uses it, so characters such as
        // "|" or "." need escaping.
        String outputFieldDelim = filter.getDelimiter();
        boolean shouldGetRegistryValues = filter.shouldGetRegistryValues();

        BufferedReader reader = new BufferedReader(new StringReader(probOutput));

        String keyStr = null, keyValue = null, keyValues = null;
        String line; 
        
        try {
            while ((line = reader.readLine()) != null) {
              if (line.startsWith(OS_TYPE)) {
                continue;
              }
          
              // Reset each line so fields missing from this line are null, not carried over from
              // the previous line.
              keyStr = null;
              keyValue = null;
              keyValues = null;
              if (shouldGetRegistryValues) {
                // "a;b;c;d" split on ";" keeps only a, b and c; a fourth field is dropped.
                String[] args = line.split(outputFieldDelim);
                if (args.length > 0) {
                  keyStr = args[0];
                }
                if (args.length > 1) {
                  keyValue = args[1];
                }
                if (args.length > 2) {
                  keyValues = args[2];
                }
              } else {
                // Without values the whole line, delimiter included, is the key path.
                keyStr = line;
              }

              // Empty lines are not skipped and add a key named "".
              registryProbeResult.addRegistryKey(keyStr, keyValue, keyValues);
            }
          } catch (IOException e) {
            // Reading from a StringReader; on an error the keys parsed so far are still returned.
            ADLogger.focalLogger.log(Level.WARNING, "1005109", new Object[0],
                                     e);
          }
      
        return registryProbeResult;
    }
}
