package com.sydalia.pulse.pulsepoint.msr;

import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulsepoint.CommunicationErrorException;
import com.sydalia.pulse.pulsepoint.CommunicationTimeoutException;
import com.sydalia.pulse.pulsepoint.InformFocalAvailabilityException;
import com.sydalia.pulse.pulsepoint.MalformedXmlException;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The code knows to build String from the sent Bulk, and send the
 * Bulk to the Focal.
 */

public class MSRManager implements MSRServices {


    /**
     * saves if the MSRManager is ready to send bulk.
     * volatile because another thread can get the value of it.
     */
    private volatile boolean isEnabled = false;

    /**
     * Outcome of the most recent sendSample that reached the Focal: null after a fully checked
     * success, otherwise the exception that ended it. A disabled send leaves it unchanged.
     * Volatile so generateIVPMessages on another thread sees the latest value.
     */
    private volatile Exception lastException = null;


    private static LogServices rLogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.MSR",
            "PU",
            "PUPNT",
            true);

    private static final String XML_ENCODING = "UTF-8";

    /**
     * sending to the Focal a samples Bulk and checking the returned XML.
     * In case that the MSRManager is disabled the bulk is not sent
     * and a finer log message is written.
     * The outcome (exception or success) is kept as the last exception.
     *
     * @param msrData the bulk of samples.
     * @throws MalformedXmlException
     * @throws CommunicationTimeoutException
     * @throws CommunicationErrorException
     * @throws InformFocalAvailabilityException
     */
    public void sendSample(Bulk msrData) throws CommunicationErrorException,
            CommunicationTimeoutException,
            MalformedXmlException, InformFocalAvailabilityException {
        // When disabled, nothing is built or sent and lastException keeps whatever the previous
        // send left, so the IVP status still reports that earlier outcome.
        if (false == this.isEnabled()) {
            if (rLogger.finerActive()) {
                rLogger.finer("3501001:The MSRManager is disabled. The Bulk of samples will not be send");
            }
            return;
        }
        String xmlOut = null;


        // built string from the msrData
        xmlOut = this.builtString(msrData);
        if (rLogger.finerActive()) {
            rLogger.finer("3501000:The XML that will be sent to the InformFocal is:"
                    + xmlOut);
        }

        String xmlIn = null;
        try {
            // Timeout and communication errors are recorded as the last exception, logged, and
            // rethrown unchanged so callers see the original type.
            xmlIn = Util.sendAndRecieveFocalMessage("pu-focal", xmlOut);
        }
        catch (CommunicationTimeoutException e) {


            this.setLastException(e);

            rLogger.log(2, "3501002", e);
            throw e;
        }


        catch (CommunicationErrorException e2) {
            this.setLastException(e2);

            rLogger.log(2, "3501003", e2);
            throw e2;
        }

        if (rLogger.finerActive()) {
            rLogger.finer("3501004:The returned XML from the InformFocal is:"
                    + xmlIn);
        }


        try {
            // Any failure while checking the reply is recorded before rethrowing. Exception types
            // other than the two declared ones are converted to MalformedXmlException so the
            // method's throws clause holds.
            this.checkRecievedFocalXmlErrors(xmlIn);
        } catch (MalformedXmlException e5) {
            this.setLastException(e5);
            rLogger.log(2, "3501005", e5);
            throw e5;
        } catch (InformFocalAvailabilityException e6) {
            this.setLastException(e6);

            rLogger.log(2, "3501006", e6);
            throw e6;

        } catch (Exception e7) {
            this.setLastException(e7);

            // Should never to get inside here.
            rLogger.log(2, "3501007", e7);
            throw new MalformedXmlException("3501007: " +
                    "Unknown Error while checking the returned xml from the InformFocal");

        }
        // Cleared only after the reply was parsed and carried the success code, so a null
        // lastException means the last attempted send was confirmed.
        this.setLastException(null);


    }

    /**
     * Enable / disable the MSRManager.
     *
     * @param isEnabled true to enable or false to disable.
     */
    public void setEnable(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }


    /**
     * Return true if the MSRManager is enabled, else return false.
     */
    private boolean isEnabled() {
        return this.isEnabled;
    }


    /**
     * The method built the XML string from the Bulk.
     *
     * @param bulk the Bulk for building of
     * @return the string of the Bulk.
     */
    /* package */
    String builtString(Bulk bulk) {
        StringBuffer str = new StringBuffer();
        // Loop over the bulk and append all the strings of the messages
        for (int i = 0; i < bulk.size(); i++) {
            // Each message's toString is concatenated with no separator, so every element must
            // already render as a complete XML fragment. An empty bulk yields an empty message
            // element.
            str.append(bulk.get(i).toString());
        }

        // Wrap the messages with the message strings.
        String message = this.wrapMessage(str.toString(), bulk.isUrgent());

        return message;
    }


    /**
     * The method wraps the str with the message string.
     *
     * @param str       the str to wrap.
     * @param isUrgent
     * @return the wrapped string.
     */
    private String wrapMessage(String str, boolean isUrgent) {


        // The declared encoding must match XML_ENCODING, which is also used to turn the reply into
        // bytes before parsing. The urgency flag is rendered as Y or N.
        return "<?xml version=\"1.0\" encoding = \'" + XML_ENCODING + "\'?>"
                + "<message name=\"SAMPLE\""
                + " installation_id=\""
                + Util.getPointInstallationId()
                + "\" is_urgent=\""
                + (isUrgent ? "Y" : "N")
                + "\">" + str + "</message>";
    }


    /**
     * Check the XML string returned from the Focal. If it can not be parsed
     * or holds an error code, a matching exception is thrown.
     * In case that there is no problem a finer log message is written.
     *
     * @param xmlIn the returned xml to check.
     * @throws MalformedXmlException
     * @throws InformFocalAvailabilityException
     */
    private void checkRecievedFocalXmlErrors(String xmlIn) throws MalformedXmlException, InformFocalAvailabilityException {


        Element xmlRootElement = null;
        try {
            // Trimmed because leading whitespace before the XML declaration makes the parser
            // reject the document.
            xmlIn = xmlIn.trim();
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities from the returned xml
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Any failure here, including a null reply or an unsupported encoding, is reported as
            // MalformedXmlException with the raw reply in the message.
            Document xmlDoc = builder.build(new ByteArrayInputStream(xmlIn.getBytes(XML_ENCODING)));
            xmlRootElement = xmlDoc.getRootElement();

        } catch (Exception e) {
            if (rLogger.finerActive()) {
                rLogger.finer("3501008: Failed to build an xml Document from the reutrned xml:"
                        + xmlIn + ":"
                        , e);
            }
            throw new MalformedXmlException("3501008: Failed to build an xml Document from the reutrned xml:"
                    + xmlIn);
        }
        // The response element's id attribute holds the Focal's result code. A missing element or
        // attribute, or a non-integer value, all end as a 3501011 MalformedXmlException, since the
        // catch below also wraps the ones thrown inside this block.
        int errorId;
        try {

            Element xmlResponseElement = xmlRootElement.getChild("response");
            if (null == xmlResponseElement) {
                if (rLogger.finerActive()) {
                    rLogger.finer("3501009: Tag name was not found in the returned XML from the InformFocal after" +
                            " sending the message. The returned xml is:" + xmlIn);
                }
                throw new MalformedXmlException("3501009: Tag name was not found in the returned XML from the " +
                        "InformFocal after" +
                        " sending the message.");
            }

            Attribute errorIdElement = xmlResponseElement.getAttribute("id");
            if (null == errorIdElement) {
                if (rLogger.finerActive()) {
                    rLogger.finer("3501010: Attribute name id was not found in the returned XML from the InformFocal after" +
                            " sending the message. The returned xml is:" + xmlIn);
                }

                throw new MalformedXmlException("3501010: Attribute name id was not found in the returned XML from the " +
                        "InformFocal after" +
                        " sending the message.");

            }

            errorId = errorIdElement.getIntValue();
        } catch (Exception e) {
            if (rLogger.finerActive()) {
                rLogger.finer("3501011: Exception was thrown while parsing the return XML" +
                        " from the InformFocal (check the error id):The returned xml is: " + xmlIn
                        , e);
            }

            throw new MalformedXmlException(
                    "3501011: Unknown Error while parsing the returned xml from the Inform/Alerts FocalPoint.\n" +
                            "Make sure the Performance Warehouse database instance is up.\n" +
                            "The returned xml is:" + xmlIn);


        }


        // Only 5000 counts as success. 6000 is the one code reported as an availability problem;
        // 5005 and any other value are treated as a malformed reply.
        switch (errorId) {
            case 5000:
                if (rLogger.finerActive()) {
                    rLogger.finer("3501012:SEND_SUCCESS_ERROR_CODE was returned from the InformFocal" +
                            " after sending the message");
                }
                break;

            case 5005:
                rLogger.log(2, "3501013");
                throw new MalformedXmlException(
                        "3501013: MALFORMED_ERROR_CODE was returned from the InformFocal");

            case 6000:
                rLogger.log(2, "3501014");
                throw new InformFocalAvailabilityException(
                        "70017: REJECT_ERROR_CODE was returned from the InformFocal");

            default:
                rLogger.log(2, "3501015", new Object[]{new Integer(errorId)});
                throw new MalformedXmlException("3501015: UNKNONW_ERROR_CODE was returned from the " +

                        "InformFocal:error ID-(" +

                        errorId + ")");

        }

    }

    /**
     * Maps the recorded exception to the reason text shown in the IVP error message. Null means
     * the last send succeeded.
     */
    private static String getExceptionKind(Exception lastException) {
        if (lastException != null) {
            if (lastException instanceof CommunicationTimeoutException) {
                return "communication timeout exception to the Alerts/FocalPoint\n" +
                        "Make sure the Alerts/FocalPoint is running. Verify The Alerts/FocalPoint is working properly" +
                        " (select it in the AdminPoint and click on Verify)\n" +
                        "Check for any error in the Alerts/FocalPoint log file";
            } else if (lastException instanceof CommunicationErrorException) {
                return "communication exception to the Alerts/FocalPoint\n" +
                        "Make sure the Alerts/FocalPoint is running. Verify The Alerts/FocalPoint is working properly" +
                        " (select it in the AdminPoint and click on Verify)\n" +
                        "Check for any error in the Alerts/FocalPoint log file";
            } else if (lastException instanceof MalformedXmlException) {
                return "malformed report exception from the Alerts/FocalPoint\n" +
                        "Check for any error in the Alerts/FocalPoint log file";
            } else if (lastException instanceof InformFocalAvailabilityException) {
                return "Alerts/FocalPoint availability exception\n" +
                        "Make sure the i3 FocalPoint and the Alerts/FocalPoint are running";
            } else {
                return "Unexpected Exception of type:" + lastException.getClass().getName();
            }
        } else {
            return "No-Exception";
        }
    }


    private void setLastException(Exception newLastException) {
        this.lastException = newLastException;
    }

    private Exception getLastException() {
        return this.lastException;
    }

    /*
     * Generate IVPMessages, represents the status of sending the last bulk.
     */
    public ArrayList<IVPMessage> generateIVPMessages() {
        IVPMessage ivpMessage;
        ArrayList<IVPMessage> ivpMessagesList = new ArrayList<IVPMessage>();
        // Read once into a local so the null check and the message use the same value even if a
        // send on another thread replaces it in between.
        Exception lastException = this.getLastException();
        if (lastException != null) {
            String kindOfException = getExceptionKind(lastException);
            ivpMessage = new IVPErrorMessage(
                    "com.sydalia.pulse.pulsepoint.msr.sendBulkStatus",
                    "_none_", "Hold the last send bulk status (exception or success)",
                    "2410",
                    "Unable to send last report bulk to Inform/Alerts FocalPoint. Reason: %P1%.~(%P2%).",
                    new Object[]{
                            kindOfException,
                            lastException.getMessage()
                    },
                    lastException);


        } else {

            ivpMessage = new IVPInfoMessage(
                    "com.sydalia.pulse.pulsepoint.msr.sendBulkStatus",
                    "_none_", "Hold the last send bulk status (exception or success)",
                    "DEFAULT_OBJECT_TYPE",
                    "Sending the last bulk to the Alerts/FocalPoint was successful");

        }
        // The list always holds exactly one message, either error or info.
        ivpMessagesList.add(ivpMessage);
        return ivpMessagesList;
    }

}
