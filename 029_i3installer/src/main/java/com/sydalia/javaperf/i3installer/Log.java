/*
 * Routes installer messages and exceptions to the console and, once file logging is set up, to a
 * log file that is appended to, all through one lazily created shared instance. Static entry
 * points call getLog() and hand off to instance methods, which pick destinations by severity.
 * Fatal and Status go to both outputs; Debug always goes to the file and reaches the console only
 * after setDebugLogging(true). Until enableFileLogging succeeds the file writer is null, so
 * earlier messages reach only the console.
 */
package com.sydalia.javaperf.i3installer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The Log class is in charge of handling the installers logging.
 */
public class Log
{
    /**
     * With no log directory set, this bare name resolves against the working directory; see
     * getLogFileName.
     */
    private static final String _logFilename = "J2EE_Installer.log";
    /**
     * Flushes on every println; setConsoleWriter can replace it.
     */
    private  PrintWriter    _consoleWriter = new PrintWriter( System.out, true );
    private  PrintWriter _fileWriter;
    private  boolean      _enabled       = true;
    private  boolean      _debugEnabled  = false;
    private  boolean      _fileEnabled   = false;
    private static Log _theLog;
    private static String _logFileDir = null;
    
    public  static final String STATUS = "Status";
    public  static final String DEBUG  = "Debug";
    public  static final String FATAL  = "Fatal";
    
    /**
     * Creates the instance on the first call, so every static method shares one console writer,
     * debug flag and file writer.
     */
    public static Log getLog()
    {
        if ( _theLog == null )
        {
            _theLog = new Log();
        }
        return _theLog;
    }

    
    public static void log(String message)
    {
        getLog().logMessage(message);
    }    

    public static void log(String message, String severity)
    {
        getLog().logMessage(message, severity);
    }

    
    public static void log(Throwable e, String severity)
    {
        getLog().logException(e, severity);
    }
    
    
    public static void setDebugLogging(boolean isEnabled)
    {
        getLog().setDebugEnabled(isEnabled);
    }

    protected void setDebugEnabled(boolean isEnabled)
    {
        _debugEnabled = isEnabled;
    }
    
    
    public static void enableFileLogging(String path)
        throws InstallerException
    {
        // The directory must be stored before initializeFileLogging runs, because getLogFileName
        // builds the writer's file name from it.
        getLog().setLogFileDir(path);
        getLog().setEnableFile(true);
        getLog().initializeFileLogging();
    }

    protected void setEnableFile(boolean isEnabled)
    {
        _fileEnabled = isEnabled;
    }

    protected void initializeFileLogging()
        throws InstallerException
    {
        try
        {
            _fileWriter = newWriter(getLogFileName());
        }
        catch ( IOException ioe )
        {
            // Only the IOException message is kept; its stack trace is not carried into the
            // InstallerException.
            throw new InstallerException(ioe.getMessage());
        }
    }
    
    protected Log()
    {
    }
    
    protected void logMessage(String message, String severity)
    {
        // A null severity throws NullPointerException here, before any output is written.
        if (severity.equals(DEBUG))
        {
            if ( _debugEnabled )
            {
                logConsoleMessage("[DEBUG] " + message);
                logFileMessage("[DEBUG] " + message);
            }
            else
            {
                logFileMessage("[DEBUG] " + message);
            }
        } 
        else if (severity.equals(FATAL) | severity.equals(STATUS)) 
        {
            logConsoleMessage(message);
            logFileMessage(message);
        } 
        else
        {
            // For an unknown severity, a stack trace of this call site goes to standard error and
            // the message to standard output, never to the log file.
            new Exception().printStackTrace();
            System.out.println("got error message that I can't do anything with: " + message + " severity: " + severity);
        }
    }
    
    protected void logException(Throwable e, String severity)
    {
        if (severity.equals(DEBUG))
        {
            if ( _debugEnabled )
            {
                logConsoleException(e);
                logFileException(e);
            }
            else
            {
                logFileException(e);
            }
        }
        else if (severity.equals(FATAL) | severity.equals(STATUS))
        {
            logConsoleException(e);
            logFileException(e);
        }
        else
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Messages given without a severity are treated as Fatal, so they reach both the console and
     * the file.
     */
    protected void logMessage(String message)
    {
        // Get rid of the default and always log it.
        logMessage(message, FATAL);
    }
    

    protected void logConsoleMessage(String message)
    {
        getConsoleWriter().println(message);
        getConsoleWriter().flush();
    }
    
    protected void logConsoleException(Throwable e)
    {
        e.printStackTrace( getConsoleWriter() );
        getConsoleWriter().flush();
    }

    protected void logFileMessage(String message)
    {
        Date date = new Date();
        // The writer stays null until enableFileLogging succeeds, and messages logged before then
        // are not written to the file.
        if ( getFileWriter() != null )
        {
            getFileWriter().print(date.toString());
            getFileWriter().print(" [Sent to stdOut] ");
            getFileWriter().println(message);
            getFileWriter().flush();
        }
    }
    
    protected void logFileException(Throwable e)
    {
        Date date = new Date();
        if ( getFileWriter() != null )
        {
            getFileWriter().print(date.toString());
            getFileWriter().print(" [Sent to stdOut] ");
            e.printStackTrace( getFileWriter() );
            getFileWriter().flush();
        }
    }

    protected PrintWriter getConsoleWriter()
    {
        return _consoleWriter;
    }

    /**
     * Sets the writer on the shared instance from getLog(), whichever Log object the call is made
     * on.
     */
    public void setConsoleWriter(PrintWriter writer)
    {
        getLog()._consoleWriter = writer;
    }
    
    protected PrintWriter getFileWriter()
    {
        return _fileWriter;
    }
    
    protected String getMessagePrefix(String severity)
    {
        return severity;
    }

    protected PrintWriter newWriter(String filename)
        throws IOException
    {
        // The true flag opens the file in append mode, so each run adds to an existing log, and
        // the PrintWriter flushes on println.
        FileWriter fileWriter = new FileWriter(filename, true);
        return new PrintWriter(fileWriter, true);
    }
    
    protected String getLogFileName()
    {
        String name = _logFilename;
        
        if ( _logFileDir != null )
        {
            // For example, directory "/opt/i3" on a system with "/" as separator gives
            // "/opt/i3/J2EE_Installer.log".
            name = _logFileDir + File.separator + _logFilename;
        }
        return name;
    }
    
    private void setLogFileDir(String logFileDir)
    {
        _logFileDir = logFileDir;
    }
    

}
