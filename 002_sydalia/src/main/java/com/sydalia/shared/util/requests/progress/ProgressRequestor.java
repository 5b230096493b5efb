package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFile;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileSize;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesSizes;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesTransfers;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.NullOutputStream;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;

/**
  Semi-automate progress loops, and handle prompt button responses
*/
public class ProgressRequestor
{
    private String m_messageCode;  /* e.g. in-update-simple */
    private String m_alias;   /* e.g. when addas is used */
    private PrintStream m_out; /* where to write print messages to, defaults to System.out */
    private Integer m_userId; /* user id sent as login-user-id in requests */
    private String m_session;  /* session id */
    private boolean m_fullDebug;
    private int m_responseErrorCode;
    private HashMap<Integer,ButtonType> m_autoButtons;
    private String m_filesSource;
    private Exception m_autoErrorHandled;
    private Element m_lastResponse;

    /**
        construct with mesage code
        @param messageCode message code to use
    */
    public ProgressRequestor(String messageCode)
    {
        m_autoButtons = new HashMap<Integer,ButtonType>();
        m_autoErrorHandled = null;
        m_alias = null;
        m_session = null;
        m_userId = null;
        m_out = System.out;
        setMessageCode(messageCode);
    }

    /**
        set message code to use
        @param messageCode message code to use
    */
    public void setMessageCode(String messageCode)
    {
        m_messageCode = messageCode;
    }

    /**
        set if we should login as user with user id
        @param userId
    */
    public void setUserId(int userId)
    {
        m_userId = Integer.valueOf(userId);
    }

    /**
        where to write print messages to -- defaults to System.out
        @param out where to write print messages to, can be null to turn off printing
    */
    public void setOutput(PrintStream out)
    {
        m_out = out;
    }

    /**
        set alias to use -- e.g. when using 'addas'
        @param alias alias to use, or null if none
    */
    public void setAlias(String alias)
    {
        m_alias = alias;
    }

    /**
        handle file actions by copying files locally, from and to directory as set here
        @param source source directory to copy as if from upgrade server
    */
    public void setFilesSource(String source)
    {
        m_filesSource = source;
    }

    /**
        get last response that sendRequest or sendStartSession handled
        @return last response sent in a request
        @throws PssInternalException if error
    */
    public Element getLastResponse() throws PssInternalException
    {
        return m_lastResponse;
    }

    /**
        send request, and handle progresses and user actions
        @param requestType type of request, e.g. login
        @return last response sent in a request
        @throws PssInternalException if error
    */
    public Element sendRequest(String requestType) throws PssInternalException
    {
        return sendRequest(requestType, null);
    }

    /**
        send simple request, and handle progresses and user actions
        @param requestType type of request, e.g. login
        @param data element to include in send -- will be request/request element
        @return last response sent in a request
        @throws PssInternalException if error
    */
    public Element sendRequest(String requestType, Element data) throws PssInternalException
    {
        return sendRequest(requestType, data, null, true);
    }

    /**
        send request, and handle progresses and user actions
        @param requestType type of request, e.g. login
        @param data element to include in send -- will be request/request element (or requests/request if wrapWithRequests = false)
        @param requestId id for request -- note this is separate from message code
        @param wrapWithRequests typically this =true, set = false when don't want to send requests wrapper, but rather root element being request element
        @return last response sent in a request
        @throws PssInternalException any communication error or invalid response from PSS (invalid request, session error, etc)
    */
    public Element sendRequest(String requestType, Element data, String requestId, boolean wrapWithRequests) throws PssInternalException
    {
        Element request = new Element("request");
        if (data != null)
        {
            request = (Element) data.clone();
            request.setName("request");
            request.detach();
        }

        if (m_userId != null)
        {
            request.addContent(new Element("login-user-id").setText(m_userId.toString()));
        }
        if (requestId != null)
        {
            request.setAttribute("id", requestId);
        }

        request.setAttribute("type", requestType);
        Element requests = new Element("requests");

        if (wrapWithRequests)
        {
            requests.addContent(request);
        }
        else
        {
            requests = request;
        }

        return sendRequest(requests);
    }

    /**
        send request to start session
        NOTE THAT THIS IS NOT REQUIRED MANADEGORY -- DO THIS ONLY IF YOU ARE USING YOUR OWN SESSION ID
        @throws exception if error
    */
    public void sendStartSessionRequest() throws Exception
    {
        sendRequest("__session_start");
    }

    /**
        send request to end session
        NOTE THAT THIS IS NOT REQUIRED MANADEGORY -- DO THIS ONLY IF YOU ARE USING YOUR OWN SESSION ID
        @throws exception if error
    */
    public void sendEndSessionRequest() throws Exception
    {
        sendRequest("__session_end");
    }

    /**
        send request, and handle progresses and user actions
        see sendRequest for more details
        @param request element with top element of Element("requests") for send
        @return last response sent in a request
        @throws PssInternalException if error
    */
    public Element sendRequest(Element request) throws PssInternalException
    {
        Element result = sendSingleRequest(request, true);
        result = sendProgressLoop(result);
        if (result == null)
        {
            m_lastResponse = null;
            return null;
        }
        m_lastResponse = result.getChild("response");
        if (m_lastResponse != null)
        {
            m_lastResponse.removeChild("progress");
        }

        //dump out last full result
        println("\n" + new EnhancedTime().getTimeForTextMessage() + " response:\n" + new XmlPrinter(result).toString() + "\n");
        return result;
    }

    /**
        print with new line
        @param line String to print, along with new line character
    */
    private void println(String line)
    {
        print(line + "\n");
    }

    /**
        print data
        @param data String to print
    */
    private void print(String data)
    {
        if (m_out == null)
        {
            return;
        }

        m_out.print(data);
    }

    /**
        get error code of last response that set.  0 means no error last response
        @return error code of last response that set, 0 if no error
    */
    public int getLastResponseErrorCode()
    {
        return m_responseErrorCode;
    }

    /**
        get the session from a result and store it in session (to be used/reused in next requests) if set correctly
        @param response response sent from server
    */
    private void getSession(Element response)
    {
        if (response == null)
        {
            return;
        }

        response = response.getChild("response");
        if (response == null)
        {
            return;
        }

        String session = response.getChildText("session-id");
        if (session != null)
        {
            m_session = session;
        }
    }

    /**
        send a single request from request element (request element is wrapped over requests element,
        session is added automatically if being use)
        @param request request element
        @param print if true, print the request sent and response received
        @return xml received from server
        @throws PssInternalException any communication error or invalid response from PSS (invalid request, session error, etc)
    */
    private Element sendSingleRequest(Element request, boolean print) throws PssInternalException
    {
        XmlPrinter printer = new XmlPrinter(request);

        // Any session-id already in the request is removed first so exactly one is sent; with
        // wrapWithRequests false there is no child named request, so the root itself is used.
        if (m_session != null)
        {
            Element realRequest = request.getChild("request");
            if (realRequest == null)
            {
                realRequest = request;
            }
            realRequest.removeChildren("session-id");
            realRequest.addContent(new Element("session-id").setText(m_session));
        }

        if ((print) || (m_fullDebug))
        {
            println("\n\n" + new EnhancedTime().getTimeForTextMessage() + " send request " + m_messageCode + " data:\n" + printer.toString());
        }

        //Send real request
        ClientRequestor requestor;
        if (m_alias == null)
        {
            requestor = new ClientRequestor(m_messageCode);
        }
        else
        {
            requestor = new ClientRequestor(m_messageCode, m_alias);
        }
        // The element is detached before being placed in a new Document, because a JDOM element
        // can have only one parent.
        request.detach();
        Document currentDoc = new Document(request);
        ClientData data = new ClientData(currentDoc);
        data = requestor.sendAndReceive(data);
        Document result = data.getReturnedXml();

        //Store returned xml
        InputStream retStream = data.getReturnedInputStream();
        // When the reply arrives as parsed XML the raw stream is still drained to the end, so the
        // whole reply is read even though only the parsed copy is used.
        if (retStream != null)
        {
            if (result == null)
            {
                result = new XmlBuilder(retStream).getDocument();
            }
            else
            {
                EnhancedInputStream ein = new EnhancedInputStream(retStream);
                ein.copyTo(new NullOutputStream());
            }
        }
        // A reply with no XML at all returns null, and both the progress loop and sendRequest must
        // cope with that value.
        if (result == null)
        {
            return null;
        }
        Element root = result.getRootElement();

        if (m_fullDebug)
        {
            println("\n" + new EnhancedTime().getTimeForTextMessage() + " response:\n" + new XmlPrinter(result).toString() + "\n");
        }

        try
        {
            //Check if response has error
            root = checkError(root);
        }
        catch (PssInternalException e)
        {
            //Dump out last result value
            if (m_out != null)
            {
                // The failing reply is printed before rethrowing, unless printing is turned off.
                new XmlPrinter(root).print(m_out);
            }
            throw e;
        }

        //Add session if has it
        getSession(root);

        //handle user action
        root = checkUserAction(root);

        return root;
    }

    /**
        handle progress send loop
        @param last first result
        @return last result when progress complete
        @throws PssInternalException if error sending progresses or error message
    */
    private Element sendProgressLoop(Element last) throws PssInternalException
    {
        //if first has progress stuff, loop through until no more progress stuff (until get complete session)
        Element result = last;
        boolean printed = false;
        // The loop has no limit of its own; it stops only when the reply has no response, carries
        // __abort, or reports current equal to out-of.
        while (continueProgress(result))
        {
            if (printed == false)
            {
                printed = true;
                print("Progress");
            }
            print(".");
            // Each poll is a fresh __progress request with no data, and the session id is added to
            // it on the way out.
            String progress = "<requests name=\"sendloop\"><request id=\"1\" type=\"__progress\"></request></requests>";
            Element root = XmlBuilder.loadString(progress).getRoot();
            result = sendSingleRequest(root, false);
        }
        if (printed)
        {
            println("Done");
        }

        return result;
    }

    /**
        based on result, decide if we should continue progress fetches
        @param responses xml received in last result
        @return true if progress indicates more progress left, and user didn't ask for abort
    */
    private boolean continueProgress(Element responses) throws PssInternalException
    {
        //If nothing to handle, then we are done
        if (responses == null)
        {
            return false;
        }
        Element response = responses.getChild("response");
        if (response == null)
        {
            return false;
        }
        if (abortResponse(response))
        {
            return false;
        }

        //See if the progress values are lower than the over all total
        if (progressDone(response))
        {
            return false;
        }

        return true;
    }

    /**
        given <response __abort="xxx... return true if has this
        @param e response element
        @return true if <response __abort given
    */
    private boolean abortResponse(Element e) throws PssInternalException
    {
        if (e.getAttributeValue("__abort") != null)
        {
            return true;
        }

        return false;
    }

    /**
        check if has error, and if so throw error
        @param element xml data to look at
        @return element passed in, or the result of pressing an auto button
        @throws PssInternalException any error that occured
    */
    private Element checkError(Element element) throws PssInternalException
    {
        try
        {
            XmlAnswer.checkNoErrorAllLevels(element);
            m_responseErrorCode = 0;
            return element;
        }
        catch (XMLAnswerException e)
        {
            //std error occured, so handle it (hopefully next response just works)
            m_responseErrorCode = e.getErrorNumber();
            // The error code is stored before handleAutoButton runs, because that method looks up
            // the button by this field rather than by the exception.
            return handleAutoButton(e);
        }
    }

    /**
        check if we have exception that should be handled automatically with a button
        if so, hit the button and return result
        @param e error that occured
        @return new Element value after pressing (e.g. by pressing retry) if buton to be pressed
        @throws PssInternalException if the error that occured doesn't have an auto button
    */
    private Element handleAutoButton(PssInternalException e) throws PssInternalException
    {
        //Determine if we have button for error
        Integer error = new Integer(m_responseErrorCode);
        ButtonType button = m_autoButtons.get(error);
        if (button == null)
        {
            throw e;
        }

        //Have button, so hit it
        m_autoErrorHandled = e;
        println("Got exception, and pressing " + button + "\n" + error + ":" + ExceptionHandler.getMessageStack(e, true));
        String press = "<requests name='autobutton'><request id='1' type='__user_action'>" +
            "<button>" + button + "</button>" +
        "</request></requests>";
        Element root = XmlBuilder.loadString(press).getRoot();
        // Pressing the button sends a new request whose reply goes through checkError again, so a
        // reply with another mapped error presses another button in turn.
        return sendSingleRequest(root, true);
    }

    /**
        check that an auto error occured
        @param errorNumber PssError should of occured
        @throws Exception if auto error not matching
    */
    public void ensureAutoErrorAndClear(int errorNumber) throws Exception
    {
        if (m_autoErrorHandled == null)
        {
            throw new Exception("error " + errorNumber + " should had occur, but no error occured");
        }

        if (PssInternalException.getError(m_autoErrorHandled).getCode() != errorNumber)
        {
            throw new Exception("error " + errorNumber + " should had occur, but error " + PssInternalException.getError(m_autoErrorHandled).getCode() + " occured");
        }
        m_autoErrorHandled = null;
    }

    /**
        see if <user-action> is present, and if so handle it
        @param element xml data to look at
        @return element passed in if no user action to be handled, or the result of handling the user action
    */
    private Element checkUserAction(Element element) throws PssInternalException
    {
        //See if has response
        Element response = element.getChild("response");
        if (response == null)
        {
            return element;
        }

        //See if has user action
        Element userAction = response.getChild("user-action");
        if (userAction == null)
        {
            return element;
        }

        //See if wants sizes of files
        Element filesSizes = userAction.getChild(new ActionFilesSizes().getActionName());
        if (filesSizes != null)
        {
            // Only one action is handled per reply, checked in this order: file sizes, then file
            // transfers, then restart; any other user-action throws.
            return handleFilesSizes(userAction);
        }

        //See if wants files transfers
        Element filesTransfer = userAction.getChild(new ActionFilesTransfers().getActionName());
        if (filesTransfer != null)
        {
            return handleFilesTransfers(userAction);
        }

        //See if wants to restart
        Element restart = userAction.getChild("restart");
        if (restart != null)
        {
            // The timeout is read as milliseconds, and a missing or non-numeric timeout fails with
            // a NumberFormatException.
            return handleRestart(Long.parseLong(restart.getChildText("timeout")));
        }

        throw new InfraException(null, "user action signaled");
    }

    /**
        implement a restart request
        send restart (connect errors expected since server shuts down), then send 'restart-complete'
        until it succeeds, then send a restart recovery request
        @param timeout timeout in ms to wait for each portion of action
        @throws PssInternalException any exception that is not expected and filtered
    */
    private Element handleRestart(long timeout) throws PssInternalException
    {
        //Send restart - we expect to keep getting a open socket error
        handleRestartWaitForStop(timeout);

        //Send other messages - we expect to keep getting an open socket error still
        handleRestartWaitForStart(timeout);

        //Send recovery message to get user logged in with new code and such
        return sendRequest("__restart_recover");
    }

    /**
        implement a restart request part 1 - send restart user action, ignoring the connect error
        expected when the server shuts down
        @param timeout timeout in ms to wait for each portion of action
        @throws PssInternalException any exception that is not expected and filtered
    */
    private void handleRestartWaitForStop(long timeout) throws PssInternalException
    {
        Element data = new Element("restart");
        long startTime = System.currentTimeMillis();
        println("restart request - wait for stop");
        try
        {
            // A connect error here is expected because the server shuts down; any other error, or
            // one that arrives after the timeout, is rethrown.
            sendRequest("__user_action", data);
        }
        catch (PssInternalException e)
        {
            if (System.currentTimeMillis() - startTime > timeout)
            {
                throw new InfraException(e, "timeout waiting for restart " + timeout);
            }

            if (CommunicationConnectException.isConnectError(e))
            {
                println("ignoring expected connect error in restart:\n" + e.getMessageStackTrace());
            }
            else
            {
                throw e;
            }
        }

    }

    /**
        implement a restart request part 2 - send 'restart-complete' with message code in-update-simple
        until it succeeds, retrying on connect errors until timeout
        @param timeout timeout in ms to wait for each portion of action
        @throws PssInternalException any exception that is not expected and filtered
    */
    private void handleRestartWaitForStart(long timeout) throws PssInternalException
    {
        long startTime = System.currentTimeMillis();
        while (true)
        {
            println("restart request - wait for start");
            try
            {
                // The message code is switched only for this call and restored in finally, so
                // later requests use the caller's code even when this one fails.
                String originalCode = m_messageCode;
                try
                {
                    m_messageCode = "in-update-simple";
                    sendRequest("restart-complete");
                }
                finally
                {
                    m_messageCode = originalCode;
                }
                return;
            }
            catch (PssInternalException e)
            {
                if (System.currentTimeMillis() - startTime > timeout)
                {
                    throw new InfraException(e, "timeout waiting for restart " + timeout);
                }

                if (CommunicationConnectException.isConnectError(e))
                {
                    println("ignoring expected connect error in wait for start:\n" + e.getMessageStackTrace());
                    // Connect errors are retried every 5 seconds until the timeout passes; for
                    // example, a 60000 ms timeout allows about twelve attempts.
                    EnhancedTime.sleep(5000L);
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    /**
        handle the files sizes action.  This reports a fixed size of 5 MB for every file.
        @param userAction Element from response containing file sizes action
        @return Element returned from completing request
        @throws PssInternalException any error reporting size
    */
    private Element handleFilesSizes(Element userAction) throws PssInternalException
    {
        XmlPrinter printer = new XmlPrinter(userAction);
        printer.setFormat(Format.getCompactFormat());
        println("Got request for files sizes\n" + printer.toString());

        //Make response
        ActionsFiles sizes = new ActionFilesSizes(userAction);

        for (ActionFile file : sizes.getFiles().values())
        {
            ActionFileSize size = (ActionFileSize) file;
            // Every file is reported as 1024 * 1024 * 5 = 5242880 bytes, whatever its real size.
            size.setSize(1024L * 1024 * 5);
        }
        String sizesXml = new XmlPrinter(sizes.toXml()).toString();
        String sendXml = "<requests name='filesize'><request id='1' type='__user_action'>" +
            sizesXml + "</request></requests>";
        Element root = XmlBuilder.loadString(sendXml).getRoot();
        return sendSingleRequest(root, true);
    }

    /**
        handle files transfers request that user wants us to do
        @param userAction Element from response containing files transfers action
        @return Element returned from completing request
        @throws PssInternalException any error copying file or sending response
    */
    private Element handleFilesTransfers(Element userAction) throws PssInternalException
    {
        XmlPrinter printer = new XmlPrinter(userAction);
        printer.setFormat(Format.getCompactFormat());
        println("Got request for files transfers\n" + printer.toString());

        //Make response
        ActionsFiles transfers = new ActionFilesTransfers(userAction);

        String transfersXml = new XmlPrinter(transfers.toXml()).toString();
        String sendXml = "<requests name='filetransfer'><request id='1' type='__user_action'>" +
            transfersXml + "</request></requests>";
        Element root = XmlBuilder.loadString(sendXml).getRoot();

        //Do all transfers before sending the response
        for (ActionFile actionFile : transfers.getFiles().values())
        {
            // All copies finish before the reply is sent; if one copy fails, the exception
            // propagates and no reply is sent.
            simulateFileTransfer(actionFile);
        }

        return sendSingleRequest(root, true);
    }

    /**
        simulation of a file transfer
        @param actionFile file to transfer
        @throws PssInternalException if error
    */
    private void simulateFileTransfer(ActionFile actionFile) throws PssInternalException
    {
        String from = actionFile.getFileName();
        String sourceBase = m_filesSource + "/";
        String destinationBase = "distribution/";
        // The file name comes from the server reply, so both paths are checked so they stay inside
        // their folders before anything is copied.
        String sourcePath = sourceBase + from;
        String destinationPath = destinationBase + actionFile.getFileName();
        ensureInsideFolder(sourceBase, sourcePath);
        ensureInsideFolder(destinationBase, destinationPath);
        new EnhancedFile(sourcePath).copyToFile(destinationPath);
    }

    /**
        make sure a path resolves to a location inside the given folder
        @param base folder the path must stay within
        @param path path to check
        @throws PssInternalException if the path leaves the folder or cannot be resolved
    */
    private static void ensureInsideFolder(String base, String path) throws PssInternalException
    {
        try
        {
            String basePath = new File(base).getCanonicalPath();
            // A separator is appended before the prefix test so that a sibling folder such as
            // "distribution2" does not match "distribution".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // Resolving to the canonical path collapses ".." segments and symbolic links before
            // the comparison.
            String target = new File(path).getCanonicalPath();
            if (!target.startsWith(prefix))
            {
                throw new InfraException(null, "file " + path + " is outside of folder " + base);
            }
        }
        catch (IOException e)
        {
            throw new InfraException(null, "cannot resolve file " + path + ": " + e.getMessage());
        }
    }

    /**
        determine if progress done based on contents
        @param e response element containing <progress>
        @return true if done progress based on current == out-of
    */
    private boolean progressDone(Element e)
    {
        Element p = e.getChild("progress");
        if (p == null)
        {
            return true;
        }

        Element s = p.getChild("step");
        // A progress element with no step child, or a step missing current, throws a
        // NullPointerException here.
        String c = s.getChildText("current");
        String o = s.getChildText("out-of");

        // The values are compared as text, so "5" and "05" are treated as different and the loop
        // would continue.
        if (c.equals(o))
        {
            return true;
        }
        return false;
    }

    /**
        define button to hit for an error number that occurs in response.
        If a response has an error that was defined with here, then it will be automatically handled
        @param errorNumber error number that is automatically pressed
        @param button button to press when error occurs, null to clear value
    */
    public void setButtonForError(int errorNumber, ButtonType button)
    {
        if (button == null)
        {
            // Clearing an error with no mapped button does nothing.
            m_autoButtons.remove(new Integer(errorNumber));
        }
        else
        {
            m_autoButtons.put(new Integer(errorNumber), button);
        }
    }

    /**
        print full debug and responses
        @param full true if full debug
    */
    public void setFullDebug(boolean full)
    {
        m_fullDebug = full;
    }

    /**
        set session to use in every request.  This allows an external piece of code to manage a session without having to
        initiate the session in the ProgressRequestor
        @param id session id to use
    */
    public void setSession(String id)
    {
        m_session = id;
    }
}
