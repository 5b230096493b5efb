package com.sydalia.api.retriever.FocalPoint;

import com.sydalia.api.retriever.RetrieverConfig;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Static logging facade for the retriever.
 * 
 */
public class ISLogger {
    private static Logger m_logger;

    /**
     * Initializes the logger from the given retriever configuration.
     * 
     * @param productId
     * @param retrieverConfig
     */
    public static synchronized void initialize(String productId, RetrieverConfig retrieverConfig) {
        // Only the first initialization takes effect; later calls keep the existing logger, even
        // if they pass a different configuration.
        if (m_logger == null) {
            m_logger = LogService.loadLogger(retrieverConfig.getLoggerName(),
                    null,
                    retrieverConfig.getProductCode(),
                    retrieverConfig.getInstallationCode(),
                    retrieverConfig.getInstanceName(),
                    retrieverConfig.getTechnologyCode(),
                    false, null);
        }
    }

    /**
     * Initializes the logger from the Focal Point configuration, or a local
     * dummy logger in local logger mode.
     */
    public synchronized static void initialize() {
        if (m_logger == null) {
            // Mode 1 uses a local logger and never touches FocalPointConfig, so that config need
            // not be initialized.
            if (LogService.loggerMode == 1) {
                m_logger = LogService.loadLoggerLocal("Dummy");
            } else {
                m_logger = LogService.loadLogger(FocalPointConfig
                        .getConfig().getLoggerName(), null,
                        FocalPointConfig.getConfig().getProductCode(),
                        FocalPointConfig.getConfig().getInstallationCode(),
                        FocalPointConfig.getConfig().getInstanceName(),
                        FocalPointConfig.getConfig().getTechnologyCode(),
                        false, null);
            }
        }
    }

    /**
     * @return the level specified in the logger configuration, as an integer.
     */
    public static int getLoggerLevel() {
        // Throws NullPointerException if neither initialize method has run.
        return m_logger.getLevel().intValue();
    }

    /**
     * Writes a log string to the specific destination
     * 
     * @param level
     *            the priority of the message
     * @param Message
     *            the text to log
     */
    public static void writeLogString(Level level, String Message) {
        // Null messages are dropped silently; "-1" is passed to the logger as its id argument.
        if (Message != null)
            m_logger.log(level, "-1", Message, null);
    }

    /**
     * Writes a log string and XML element to the specific destination
     * 
     * @param level
     *            the priority of the message
     * @param Message
     *            the text to log
     * @param Doc
     *            the XML element to log
     */
    public static void writeLogStringAndXml(Level level, String Message,
            Element Doc) {
        if (Message != null)
            m_logger.log(level, "-1", Message, new Object[] { Doc });
    }

    /**
     * Writes an XML element to the log file
     * 
     * @param level
     *            the priority of the message
     * @param Doc
     *            the XML element to log
     */
    public static void writeLogXML(Level level, Element Doc) {
        if (Doc != null)
            m_logger.log(level, "-1", new Object[] { Doc });
    }

    /**
     * @param msgNum
     * @return the string that belongs to the msgNum in the message table
     */
    public static String getLogString(long msgNum) {
        String msgId = "23";
        // The message number is prefixed with "23"; e.g. msgNum 105 looks up id "23105".
        msgId = msgId + String.valueOf(msgNum).trim();
        final String msg = m_logger.getMSGTranslation(msgId, null, null);
        return msg;
    }

    /**
     * Writes a finest-level entry marking the entry into the calling method.
     */
    public static void writeLogStart() {
        writeLogMethodExecution("Entering");
    }

    /**
     * Writes a finest-level entry marking the exit from the calling method.
     */
    public static void writeLogEnd() {
        writeLogMethodExecution("Exiting");
    }

    /**
     * Writes the (finest) log information of the specified method's start or
     * end.
     * 
     * @param prefix
     *            the message prefix to output
     */
    public static void writeLogMethodExecution(String prefix) {
        // The check is done first so the costly stack walk is skipped when FINEST is not logged.
        if (Level.FINEST.intValue() >= m_logger.getLevel().intValue()) {
            // Depth 2 skips writeLogStart or writeLogEnd and this method, reaching their caller.
            writeLogString(Level.FINEST, prefix + " method - "
                    + getCallingMethodName(2));
        }
    }

    /**
     * Writes the root element of an XML document to the log file
     * 
     * @param MsgLevel
     *            the priority of the log message
     * @param Doc
     *            the XML document to write
     * @param Message
     *            a pre-text to logWriter
     * @param indent
     *            not used
     */
    public static void writeLogXML(Level MsgLevel, Document Doc,
            String Message, boolean indent) {
        writeLogXMLStructure(MsgLevel, Doc, Message, indent);
    }

    /**
     * Writes an XML element to the log file
     * 
     * @param MsgLevel
     *            the priority of the log message
     * @param Elem
     *            the element to write
     * @param Message
     *            a pre-text to logWriter
     * @param indent
     *            not used
     */
    public static void writeLogXML(Level MsgLevel, Element Elem,
            String Message, boolean indent) {
        writeLogXMLStructure(MsgLevel, Elem, Message, indent);
    }

    /**
     * Writes a document's root element or an element to the log file.
     * 
     * @param MsgLevel
     * @param xmlObject
     *            a Document or an Element
     * @param Message
     * @param indent
     *            not used
     */
    public static void writeLogXMLStructure(Level MsgLevel,
            Object xmlObject, String Message, boolean indent) {
        if (xmlObject instanceof Document) {
            writeLogStringAndXml(MsgLevel, Message, ((Document) xmlObject)
                    .getRootElement());
        } else {
            // Any object that is not a Document is cast to Element, so another type throws
            // ClassCastException.
            writeLogStringAndXml(MsgLevel, Message, (Element) xmlObject);
        }
    }

    /**
     * Writes the method that initiated the logging to the log file.
     * 
     * @param MsgLevel
     */
    public static void writeMethodNameToLog(Level MsgLevel) {
        try {
            // Any failure, such as an uninitialized logger, is swallowed so logging never breaks
            // the caller.
            if (m_logger.getLevel().intValue() <= MsgLevel.intValue()) {
                writeLogString(MsgLevel, getCallingMethodName(1));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @param stackLevel
     *            the level of the calling method according to the stack trace
     *            (1 - 1 level up)
     * @return the name of the calling method according to the stack trace
     */
    static private String getCallingMethodName(int stackLevel) {
        String t = "MethodNameError";
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final PrintWriter writer = new PrintWriter(baos);
            String l = null;
            // get the stack trace of the calling method
            new Throwable().printStackTrace(writer);
            writer.flush();
            final String stackTrace = baos.toString();
            writer.close();
            StringTokenizer tok = new StringTokenizer(stackTrace, "\n");
            // The first line is the Throwable header; after it come this method, its caller, and
            // then stackLevel more frames; e.g. stackLevel 1 reads the fourth line.
            for (int i = 0; i <= (2 + stackLevel); i++) {
                l = tok.nextToken();
            }
            // A frame line looks like "at pkg.Class.method(File.java:n)", so the second token is
            // the fully qualified method; any failure leaves "MethodNameError".
            tok = new StringTokenizer(l.trim(), " <(");
            t = tok.nextToken(); // the leading "at"
            t = tok.nextToken(); // the method name
        } catch (final Exception e) {
        }
        return t;
    }

    /**
     * Writes an Object to the log
     * 
     * @param MsgLevel
     * @param Obj
     * @param Message
     *            a pre-text to logWriter
     */
    public static void writeObjectToLog(Level MsgLevel,
            Dumpable Obj, String Message) {
        try {
            if (m_logger.getLevel().intValue() <= MsgLevel.intValue()) {
                if ((Message != null) && (Message.length() > 0)) {
                    // Obj.dump runs only after the level check, so an object is never dumped at a
                    // level that is filtered out.
                    writeLogString(MsgLevel, Message + "\n" + Obj.dump(0));
                } else {
                    writeLogString(MsgLevel, Obj.dump(0));
                }
            }
        } catch (Exception ex) {
        }
    }
}
