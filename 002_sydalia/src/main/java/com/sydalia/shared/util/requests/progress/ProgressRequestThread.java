package com.sydalia.shared.util.requests.progress;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.RequestExtendedData;
import com.sydalia.shared.util.requests.RequestsLogger;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * encompasses the request object and the thread it runs in, along with all
 * the different connections between them.
 *
 * this class describes the original running request. this is the request
 * that did the beginning request from the gui and nused to create it.
 *
 */
public class ProgressRequestThread implements Runnable
{
	/**
	 * the abort action
	 */
	public static final String ACTION_ABORT=		"__abort";

	/**
	 * name of the session request, with that the thread will be added
	 */
	public static final String SESSION_NAME=		"__request_thread";

	/**
	 * what this processs should do next time user calls the server
	 */
	public static final String NEXT_STEP=			"__next_step";

    /**
     * the request that creates the thread
     */
    private GuiApi m_guiApi;

	/**
	 * the original request xml
	 */
	private Element m_request;

	/**
	 * the response xml that the request thread fills.
	 * note that m_currentResponse is the current version of the response,
	 * with can be updated when user continues/refreshes the operation.
	 */
	private Element m_response;

	/**
	 * the current response of the request. can be updated wiuth each user call.
	 */
	private Element m_currentResponse;

	/**
	 * returned exception from the thread (if any)
	 */
	private volatile Throwable m_exception=null;

	/**
	 * true when a user action was signaled to the gui. turned off each time
	 * the gui starts waiting for the thread again.
	 */
	private volatile boolean m_signaled;

	/**
	 * if the thread should wait and prevent a return back to the gui
	 */
	private boolean m_wait;

	/**
	 * the input stream that the thread returned
	 */
	private InputStream m_in=null;

	/**
	 * data (if such) that was passed in the request
	 */
	private RequestExtendedData m_extendedData;

	/**
	 * true if main thread termintates
	 */
	private volatile boolean m_terminated=false;

	/**
	 * if the process need to run in the main thread
	 */
	private boolean m_needToRunInMainThread=false;

	/**
	 * creates a request. saves the data for the futre interaction with the gui
	 * @param pri associated gui api
	 * @param request request xml
	 * @param response initial response xml
	 *
     * @param wait if the gui waits for the thread or a signal before returning
     *
     * @param data data from the request - the code, and other data
     *
	 */
	public ProgressRequestThread(GuiApi pri,
									Element request,
									Element response,
									boolean wait,
									RequestExtendedData data) throws PssInternalException
	{
		super();

		m_guiApi=pri;
		m_request=request;
		m_response=response;
		m_currentResponse=response;

		m_wait=wait;

		m_extendedData=data;

		// Records whether the creating thread is a main thread, so that run can mark the worker
		// thread the same way.
		m_needToRunInMainThread=MainThread.isMainThread();

	}

	/**
	 * handles error thrown from the main thrad
	 */
	private void handleError(Throwable e)
	{
		// if aboet exception - does nothing. this is intentional error raised

		if(ProgressAbortException.isAbortException(e))
			return;

        // if the request acts as a seaqncer, and a fatal error was thrown
        // - lets the request decide about the error.

        if(m_guiApi.isAbortOnError() == false)
        {
            m_exception=e;
            return;
        }

		// show an error dialog to the user

		showGeneralError(e);
	}

	/**
	 * show the error to the user. this means that error occured and the
	 * user will need to press something. This does not continue the
	 * main thread.
	 */
	private void showGeneralError(Throwable e)
	{
		// if gui shut down - does nothing

		if(PssInternalException.getInternalData(e,"gui-shut") != null)
		{
			// just log and return

			ExceptionHandler.logAndReturnXmlError(e,
				RequestsLogger.getLogger());

			return;
		}

		UiMessage uiMessage=new UiMessage(e);
		uiMessage.setCodeIfNotSet(17401);

		UiButtons buttons=new UiButtons();
		if(PssInternalException.getCloseGui(e))
			buttons.add(ButtonType.ABORT);
		else
			buttons.add(ButtonType.OK);

		// create the sytem request

		NotifyRequest userRequest=
			new NotifyRequestMessageNotification(
								buttons,
								uiMessage,
								PssInternalException.getNotifyIconGeneral(e));

		try
		{
			// this waits for the user selection
			m_guiApi.signalUserAction(userRequest,e);
		}
		catch (PssInternalException f)
		{
			// If the error dialog cannot be shown, the original error is kept so the GUI thread
			// rethrows it.
			m_exception=e;
			return;
		}

		try
		{
			// signals the process abort

			if(PssInternalException.getCloseGui(e))
				m_guiApi.signalProcessAbortAndCloseGui(e);
			else
				m_guiApi.signalProcessAbort(e);
		}
		catch(Exception f)
		{
			// do nothing
		}
	}

	public void run()
	{
		try
		{
			// marks this thread as main thread if the creating thread was one

			MainThread.setMainThread(m_needToRunInMainThread);

			// m_in is read only when performRequest completes normally. After an error it stays
			// null.
			m_guiApi.performRequest(m_request,m_response);

			// keep the returned stream

			m_in=m_guiApi.getResponseStream();
		}
		catch(Throwable e)
		{
			handleError(e);
		}

		finally
		{
			// indicate finished

			m_terminated=true;

			synchronized(this)
			{
				notifyAll();
			}
		}
	}

	/**
	 * copies all the non-process relevant response data to the userCalledProcess
	 */
	private void copyResponse()
	{
		// copy all the childrens of the response
		if(m_currentResponse != m_response)
		{
			copyResponseChildren();
			copyNextStepAttribute();
		}

		// if no signal is on - makes sure to remove any user-action that
		// anyone has sent.

		if(m_signaled == false)
			m_currentResponse.removeChild("user-action");
	}

	/**
	 * copies the next step attribute of the response object
	 */
	private void copyNextStepAttribute()
	{
		Attribute next=m_response.getAttribute(ProgressRequestThread.NEXT_STEP);
        if(next == null)
            return;

		m_currentResponse.setAttribute(next.detach());
	}

	/**
	 * copies all the non-process relevant response children to the userCalledProcess
	 */
	private void copyResponseChildren()
	{
		// moves the user action to the current response

		Element userAction=m_response.getChild("user-action");
		// user-action is moved first because the loop below skips it.
		if(userAction != null)
		{
			userAction.detach();
			m_currentResponse.addContent(userAction);
		}

		// iterate on all the childrens and add them to the current response,
		// except the "pricess" based one.

		for(Iterator i=m_response.getChildren().iterator();i.hasNext();)
		{
			Element child=(Element)i.next();

			if(Progress.ELEMENT_PROGRESS.equals(child.getName()) ||
			    "user-action".equals(child.getName()))
				continue;

            // i.remove() detaches the child before it is added elsewhere. JDOM rejects an element
            // that still has a parent.
            i.remove();

			Element currentAddedChild=child;

			m_currentResponse.addContent(currentAddedChild);
		}
	}

    /**
     * returns if the thread had error
     */
    public boolean hasError()
    {
        if(m_exception != null)
            return true;

        return false;
    }

	/**
	 * waits for any error signals from the sub thread. if found any - will
	 * give them to the
	 * main thread. note also that all the session data will be updated.<p>
	 *
	 * note that this method will return if the thread terminates. note also
	 * that this method returns only when the sub thread terminates or
	 * specifial signal was thrown.
	 * @param response response to fill with the main data collected.
	 */
	public synchronized void waitAndReturnDataToGui(Element response) throws Throwable
	{
		// Runs on the GUI thread and holds this monitor for the whole call. signalUserAction
		// synchronizes on the same object, so the worker can only signal while the wait loop has
		// released the monitor.
		m_currentResponse=response;

		// wait until the main thread terminates its work

		waitForThreadOrSignal();

		// if error thrown - throw it to the parent thread

		if(m_exception != null)
        {
            RequestsLogger.getLogger().fine(
				new StringBuffer()
					.append(this)
					.append(" return error to gui")
					.toString());

			// The first error stored by the worker is rethrown on the GUI thread, before any
			// response is copied.
			throw m_exception;
        }

		boolean copied=false;

		// if the thread signaled - return to parent;
		// else - return with actual proress (if any set)

		if(m_signaled || m_terminated || isProgressDone())
		{
			RequestsLogger.getLogger().fine(
				new StringBuffer()
					.append(this)
					.append(" return to gui signal(")
					.append(m_signaled)
					.append(") terminate(")
					.append(m_terminated)
					.append(")")
					.toString());

			copied=true;

			// copy the user action data from the process to the parent.

			copyResponse();
		}

		// For non-waiting threads, every call returns at once with a progress snapshot, even while
		// the work is still running.
		if(m_wait == false)
		{
			// if update the return response even during the progress:

			// note that with this option, if an error is thrown, then it might
			// get hided.

			// if copy was done anyway - does nothing (will not save work)

			if(m_guiApi.returnResultDuringProgress() && (copied == false))
				copyResponse();

			// for non-waiting threads, allows a return with progress

            RequestsLogger.getLogger().fine(
    				new StringBuffer()
    					.append(this)
    					.append(" return progress to gui")
    					.toString());

			// The session must hold a Progress under SESSION_NAME, and m_extendedData must not be
			// null, or this throws.
			getProgress();
		}
	}

	private boolean isProgressDone() throws PssInternalException
	{
		// Waiting threads never finish on progress alone. They return only on a signal or on
		// termination.
		if(m_wait == true)
			return false;

		Progress p=(Progress)m_guiApi.getSessionObject(
			Progress.SESSION_NAME);

		if(p.isCompleted() == false)
			return false;

		return true;
	}

	/**
	 * adds the current progress status to the current response
	 */
	private void getProgress() throws PssInternalException
	{
		// gets the progress from the session

		Progress p=(Progress)m_guiApi.getSessionObject(
			Progress.SESSION_NAME);

		// get the xml progress status:

		Element result=p.toXml();

		// set the original request attribute in the return status

		result.setAttribute("original-request",
			m_extendedData.getCode());

		if(m_extendedData.getId() != null)
			result.setAttribute("original-id",
				m_extendedData.getId());

		// adds the status xml

		m_currentResponse.addContent(result);
	}

	/**
	 * waits for the thread to do so or signal
	 */
	private void waitForThreadOrSignal()
	{
		// if not wait - does nothing

		if(m_wait == false)
			return;

		RequestsLogger.getLogger().fine(
			new StringBuffer()
				.append(this)
				.append(" turn signal off")
				.toString());

		// turn signal off

		m_signaled=false;

		// The 10-second timeout re-checks the volatile flags, so a notify that comes before wait
		// is entered is not missed forever. Interrupts are ignored.
		while(m_terminated == false && m_signaled == false)
		{
			synchronized(this)
			{
				try
				{
					wait(10000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * adds an abort signal to the thread response and aborts the running
	 * request.
	 * @param nextAction what the process should do next (abort if null)
	 * @param cause the cause of the abort
	 */
	public void signalProcessAbort(String nextAction,Throwable cause)
	{
        if(nextAction == null)
            nextAction=ACTION_ABORT;

		// put the abort signal in the response.

		m_response.setAttribute(NEXT_STEP,nextAction);

		// remove any other error.

		m_response.removeChild("error");

		// throw a local execption - this will be caught in the thread body.
		// in case of an error - this exception will be ignored.

		throw new ProgressAbortException(cause);
	}

	//****************************************************************************
	// error signaler to the parent thread
	//****************************************************************************

	/**
	 * adds a new user action to the data. this will be waited by the parent
	 * thread. note that this method does not wait for the main thread -
	 * will terminate instantly.
	 */
	public synchronized void signalUserAction(NotifyRequest request) throws PssInternalException
	{
		Element action=request.toXml();

		RequestsLogger.getLogger().fine(
			new StringBuffer()
				.append(this)
				.append(" signaling error ")
				.append(new XmlPrinter(action))
				.append(" adding to ")
				.append(m_response)
				.toString());

		// remove and replace any old error

		m_response.removeChildren(action.getName());

		// put and signal error

		m_response.addContent(action);

        // add the error signal button

        ErrorSignal errSignal=new ErrorSignal();
        // A new monitor replaces any older one. waitForUserResponse blocks on the monitor found in
        // the session, so it must be stored before m_signaled wakes the GUI.
        m_guiApi.setSessionObject("__button_monitor",errSignal);

		// note error was set - turn signal on.

		m_signaled=true;

		RequestsLogger.getLogger().fine(
			new StringBuffer()
				.append(this)
				.append(" signaled is true")
				.toString());

		synchronized(this)
		{
			// wake the gui thread so it will get the data

			notifyAll();
		}
	}

	/**
	 * Blocks the worker until the user answers. It polls every 15 seconds and ignores interrupts,
	 * so it never returns without a result; an error signalled instead is thrown.
	 */
	public UserResponse waitForUserResponse() throws PssInternalException
	{
		ErrorSignal errSignal=(ErrorSignal)m_guiApi.getSessionObject(
				"__button_monitor");

		synchronized(errSignal)
		{
			// wait for a signal. the signal will be a response from the user.

			while(errSignal.gotResult() == false)
			{
				try
				{
					errSignal.wait(15000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		if (errSignal.getError() != null)
			throw errSignal.getError();
		return errSignal.getUserResponse();
	}

	/**
	 * return the returned stream (if any)
	 */
	public InputStream getReturnedStream()
	{
		return m_in;
	}

}
