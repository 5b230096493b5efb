/*
 * Answers a client request by reading a task name from the request XML, asking the shared
 * Controller whether that task's rule set allows it to run, and sending back the text the rule set
 * wrote into a fresh StringWriter. The boolean from canRun is not sent; the client only receives
 * the captured text.
 */
package com.sydalia.shared.util.controller;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.logger.Level;

import java.io.PrintStream;
import java.io.StringWriter;

import org.jdom.Document;

/**
 * ControllerService is a communication service for handling controller equivalent action.
 */
public class ControllerService implements ServerClassInterface
{
    /**
     * the main func which does the work of the service.
     * @param data the data exchange interface with the client.
     * @throws Exception if failed
     */
    public void serverClassFunction(ServerClassDataInterface data) throws Exception
    {
        try
        {
            Controller controller = Controller.getInstance();
            Document requestDoc = data.getXml();
            // The root element must have a "task-name" child; otherwise getChild returns null and
            // the resulting NullPointerException ends up in the catch below.
            String task_name = requestDoc.getRootElement().getChild("task-name").getValue();
            Logger.trace(Controller.CONTROLLER_CONTEXT, Level.FINE, new StringBuffer().
                    append("Service start for task ").
                    append(task_name).toString());
            TaskParameters parameters = new TaskParameters();
            // Gives this request its own buffer, so the text read back afterwards belongs to this
            // call alone.
            parameters.setOutputWriter(new StringWriter());
            controller.canRun(task_name, parameters);
            Logger.trace(Controller.CONTROLLER_CONTEXT, Level.FINE, new StringBuffer().
                    append("Service end for task ").
                    append(task_name).
                    append(" result ").
                    append(parameters.getOutputWriter().toString()).toString());
            PrintStream printer = new PrintStream(data.getOutputStream());
            printer.print(parameters.getOutputWriter().toString());
        }
        catch (Throwable t)
        {
            // Every failure, Errors included, is logged under this message id and not rethrown, so
            // the client then receives no text.
            Logger.severe("9090000", null, new Object[] { t });
        }
    }
}
