package com.sydalia.shared.util.logger.wrapper;

import com.sydalia.shared.util.logger.LogService;

/**
 * Hands out LogServices: a wrapper of the product logger loaded for the client id, product and
 * agent codes; in JUNIT_MODE one that prints to the console, and in NO_LOGGER_MODE one that
 * drops every call.
 */
public class LogWizard
{
    public static LogServices getLogger(String clientID, String productCode, String agentCode, boolean newLogger)
    {
        // Reads the settings through the registry: local is false.
        return getLogger(clientID, productCode, agentCode, newLogger, false);
    }

    /**
     * As getLogger, with the logger loaded from the local settings.
     */
    public static LogServices getLoggerLocal(String clientID, String productCode, String agentCode, boolean newLogger)
    {
        return getLogger(clientID, productCode, agentCode, newLogger, true);
    }

    private static LogServices getLogger(String clientID, String productCode, String agentCode, boolean newLogger, boolean local)
    {
        // The mode is read on each call, so a change reaches later calls only, not wrappers
        // already handed out. JUNIT_MODE is checked first.
        if (LogService.loggerMode == LogService.JUNIT_MODE)
        {
            return new ConsoleLogger();
        }
        if (LogService.loggerMode == LogService.NO_LOGGER_MODE)
        {
            return new DummyLogger();
        }
        // local is the only difference between getLogger and getLoggerLocal.
        return new LoggerWrapper(clientID, productCode, agentCode, newLogger, local);
    }
}
