package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.Process;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

/**
 * Reads the processes probe's output, one item a line with tab-separated fields:
 * "pid ppid user processName executablePath commandLine" for a process, "PWD pid folder" for a
 * working folder, "ENV pid name=value" for an environment variable and "MODULE pid module" for a
 * loaded module. OS_TYPE lines are skipped; a line that does not parse is logged and skipped.
 */
public class ProcessesProbeParser implements ProbeParser {

    private static final String OS_TYPE = "OS_TYPE";
    private static final String PWD = "PWD";
    private static final String ENV = "ENV";
    private static final String MODULE = "MODULE";

    public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {
        ProcessesProbeResult result = new ProcessesProbeResult();
        if (probeParams != null) {
            result.setProcessesFilter(((ProcessesProbeParams) probeParams).getProcessFilter());
        }
        String[] lines = probeOutput.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.trim().length() == 0 || line.startsWith(OS_TYPE)) {
                continue;
            }
            try {
                String[] fields = line.split("\t", -1);
                if (fields[0].equals(PWD)) {
                    result.addProcessWorkingDir(Long.parseLong(fields[1]), fields[2]);
                } else if (fields[0].equals(ENV)) {
                    int eq = fields[2].indexOf('=');
                    result.addEnvVar(Long.parseLong(fields[1]), fields[2].substring(0, eq), fields[2].substring(eq + 1));
                } else if (fields[0].equals(MODULE)) {
                    result.addModule(Long.parseLong(fields[1]), fields[2]);
                } else {
                    result.addProcess(new Process(Long.parseLong(fields[0]), Long.parseLong(fields[1]), fields[2],
                            fields[5], null, fields[3], fields[4], null));
                }
            } catch (RuntimeException e) {
                ADLogger.focalLogger.log(Level.WARNING, "1005108", "error in analyze", new Object[0], new Object[]{line}, e);
            }
        }
        return result;
    }
}
