/*
 * Supplies the logging step of GuiInteractiveWrapper by passing each failure to
 * ExceptionHandler.logAndReturnXmlError with a fixed logger and level. Subclasses still provide
 * the work itself and the skip/ignore handling.
 */
package com.sydalia.shared.util.requests.progress.process;

import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.requests.progress.GuiApi;

public abstract class GuiInteractiveWrapperStandardLog extends GuiInteractiveWrapper
{
    private Logger  m_logger;
    private Level   m_level;

    public GuiInteractiveWrapperStandardLog(GuiApi guiApi, Logger logger)
    {
        super(guiApi);
        m_logger = logger;
        // Failures are logged at WARNING unless setLogLevel is called before invoke.
        m_level  = Level.WARNING;
    }
    
    public void setLogLevel(Level level)
    {
        m_level = level;
    }
    
    protected void logException(PssInternalException e) throws PssInternalException
    {
    	ExceptionHandler.logAndReturnXmlError(e, m_logger, m_level);
    }
}
