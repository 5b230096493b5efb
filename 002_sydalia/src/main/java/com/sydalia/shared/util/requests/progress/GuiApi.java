/*
 * Base for requests whose work runs on a separate progress thread tied to a client session. doWork
 * makes sure the session named by the request's session-id exists, runs the init hook, starts a
 * ProgressRequestThread registered in the session under __request_thread, and then blocks in
 * waitAndReturnDataToGui until the thread hands back data for the response. Subclasses supply
 * performRequest; the other methods read request parameters, read and write session objects, and
 * pass abort signals and user-action notifications to the running thread.
 */
package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.RequestExtendedData;
import com.sydalia.shared.util.requests.RequestExtendedDataInterface;
import com.sydalia.shared.util.requests.RequestsLogger;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;

import java.io.InputStream;
import java.util.HashMap;

import org.jdom.Element;

public abstract class GuiApi implements InterfaceRequestXml,
                                        RequestExtendedDataInterface {    
    protected Element m_request;
    protected Element m_response;
    protected ProgressRequestThread m_pr;
    /**
     * Passed to the progress thread; true by default, and GuiApiProgress sets it false.
     */
    protected boolean m_wait = true;
    private RequestExtendedData m_extendedData;
    /**
     * Only stored and exposed through isAbortOnError; subclasses switch it with setAbortOnError.
     */
    private boolean m_abortProcessOnError = false;

    public boolean returnResultDuringProgress() {
        return false;
    }

    protected void setAbortOnError(boolean abort) {
        m_abortProcessOnError = abort;
    }

    public boolean isAbortOnError() {
        return m_abortProcessOnError;
    }

    public void setExtendedData(RequestExtendedData data) {
        m_extendedData = data;
    }

    public final void doWork(Element request, 
                             Element response) 
        throws Throwable {
        // The fields are set first because handleSession, init and getRequestThread all read the
        // request through getRequest.
        m_request = request;
        m_response = response;

        handleSession();

        // sets up session objects (such as progress) before the request thread starts
        init();

        getRequestThread();
        m_pr.waitAndReturnDataToGui(m_response);
    }

    private void handleSession() throws PssInternalException {
        handleSession(getRequest());
    }

    public static void handleSession(Element request) throws PssInternalException {
        // Requests without a session-id child skip session handling entirely.
        if (request.getChildText("session-id") == null) {
            return;
        }
        try {
            getSession(request);
            return;
        } catch(InfraException e) {
            String sessionID = getSessionId(request);
            RequestsLogger.getLogger().config("1001501", "session created on the fly", new Object[] { sessionID }, e);
            new Session(SessionManager.getSessionTtlMilliseconds(), sessionID);
        }
    }

    protected void getRequestThread() throws Throwable {
        m_pr = new ProgressRequestThread(this, getRequest(), m_response, m_wait, m_extendedData);
        // The thread is stored in the session before it starts, so a lookup of __request_thread
        // finds it as soon as it runs; the new thread is named after the caller, so "worker-1"
        // becomes "worker-1-progress".
        setSessionObject("__request_thread", m_pr);
        new Thread(m_pr, Thread.currentThread().getName() + "-progress").start();
    }

    /**
     * Hook run after the session is ensured and before the thread starts; the default does
     * nothing.
     */
    protected void init() throws Throwable {
    }

    public abstract void performRequest(Element request, 
                                        Element response) 
        throws Throwable;

    public final InputStream getReturnedStream() 
        throws Exception {
        // Valid only after doWork has started the thread, since m_pr is assigned there.
        return m_pr.getReturnedStream();
    }

    public InputStream getResponseStream() 
        throws Exception {
        return null;
    }

    public Session getSession() throws PssInternalException {
        return getSession(getRequest());
    }

    public static String getSessionId(Element request) throws PssInternalException {
        String sessionId = request.getChildText("session-id");
        // The literal string "undefined" is rejected the same way as a missing id.
        if (sessionId == null || "undefined".equals(sessionId)) {
            throw new InfraException(null, "session id not found in request");
        }
        
        return sessionId;
    }

    public static Session getSession(Element request) throws PssInternalException {
        String sessionId = getSessionId(request);
        Session session;
        try {
            session = SessionManager.getSession(sessionId);
            return session;
        } catch(InfraException e) {
            // Lookup failures are reported as error 23009 with the session id as a parameter; the
            // original exception is not chained.
            InfraException progressError = new InfraException(null, "session (" + sessionId + ") does not exist");
            progressError.setErrorNumber(23009);
            progressError.setParameter("session", sessionId);
            throw progressError;
        }
    }

    public Object getSessionObject(String name) throws PssInternalException {
        return getSessionObject(name, true);
    }

    public Object getSessionObject(Class<?> objectClass, boolean mandatory) throws PssInternalException {
        return getSession().getSessionObject(objectClass, mandatory);
    }

    /**
     * The mandatory flag is passed to Session unchanged; the one-argument form passes true.
     */
    public Object getSessionObject(String name, boolean mandatory) throws PssInternalException {
        return getSession().getSessionObject(name, mandatory);
    }

    public void setSessionObject(String name, Object object) throws PssInternalException {
        getSession().setSessionObject(name, object);
    }

    public void removeSessionObject(String name) throws PssInternalException {
        Session session = getSession();
        // Removes the name from the map returned by getObjects rather than through a Session
        // method.
        HashMap<String, Object> objects = session.getObjects();
        objects.remove(name);
    }

    public void setSessionObjectByClass(Object o) throws PssInternalException {
        getSession().setSessionObjectByClass(o);
    }

    /**
     * Signals the request thread to abort; closes the gui if the error asks for it.
     * @param e the reason for the abort
     */
    public void signalProcessAbort(Throwable e) {
        if (PssInternalException.getCloseGui(e)) {
            signalProcessAbortAndCloseGui(e);
        } else {
            // A null tag goes to the thread when the error does not ask to close the gui, in
            // contrast to the "close-gui" tag used below.
            m_pr.signalProcessAbort(null, e);
        }
    }

    /**
     * Signals the request thread to abort and the gui to close.
     * @param cause the reason for the abort
     */
    public void signalProcessAbortAndCloseGui(Throwable cause) {
        m_pr.signalProcessAbort("close-gui", cause);
    }

    /**
     * Synchronized on this GuiApi, so only one notify-and-wait exchange runs at a time per
     * instance; the optional error is logged before the thread is signalled, and an InfraException
     * from the exchange becomes ProgressMechanismException.
     */
    public synchronized UserResponse signalUserAction(NotifyRequest request,
                                                      Throwable errorToLog) 
        throws PssInternalException {
        try {
            if (errorToLog != null) {
                ExceptionHandler.logAndReturnXmlError(errorToLog, RequestsLogger.getLogger());
            }

            m_pr.signalUserAction(request);
            return m_pr.waitForUserResponse();
        } catch(InfraException e) {
            throw new ProgressMechanismException(e, "internal error");
        }
    }

    public Element getRequestParameter(String name) throws PssInternalException {
        Element e = getRequest().getChild(name);
        // Both parameter getters throw InfraException naming the element when it is absent; an
        // empty element still passes.
        if (e == null) {
            throw new InfraException(null, "missing element (" + name + ") in request");
        }
        return e;
    }

    public String getRequestParameterValue(String name) throws PssInternalException {
        String value = getRequest().getChildText(name);
        if (value == null) {
            throw new InfraException(null, "missing element (" + name + ") in request");
        }
        return value;
    }

    public static boolean isGuiMode(GuiApi guiApi) {
        if (guiApi == null) {
            return false;
        }

        // without an original (gui) request this is not gui mode
        if (guiApi.getOriginalGuiApi() == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns this, so isGuiMode is true for any non-null GuiApi unless a subclass returns null
     * here.
     */
    public GuiApi getOriginalGuiApi() {
        return this;
    }

    public String getRequestId() {
        return getRequest().getAttributeValue("id");
    }

    public Element getRequest() {
        return m_request;
    }

    public String getSessionId() throws PssInternalException {
        return getSessionId(getRequest());
    }
}
