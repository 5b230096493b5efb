/*
 * Handles an infrastructure informer event delivered as an XML request and then synchronizes
 * report-manager data with it. serverClassFunction stores the request root in m_rootElement, runs
 * doWork and writes a two-line progress reply on success or a two-line failure reply on any
 * exception. doWork reads the mode, and only for ENVIRONMENT_UPDATE takes a numeric environment
 * id. It then reinitializes the environments, has the report scheduler check that one environment
 * or all of them, resets the object tree and refreshes the snapshot tables. doWork logs
 * m_rootElement rather than its own argument, so serverClassFunction must set that field before
 * calling it.
 */
package com.sydalia.fs.fp;

import com.sydalia.fs.repgen.udr.ObjectTree;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.Environments;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.TablesDataRefresh;
import com.sydalia.fs.util.TablesRefreshException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.PrintStream;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ForesightInfraInformer implements ServerClassInterface {


    protected org.jdom.Element m_rootElement = null;
    protected static final String REQUEST = "request";
    protected static final String ROOT = "root";
    protected static final String NAME = "name";
    protected static final String GUI = "gui";
    protected static final String MODE = "mode";
    protected static final String FREE_PARAMETERS = "free-parameters";
    protected static final String ID = "id";
    protected static final String DESC = "desc";
    protected static final String ENVIRONMENT_UPDATE = "ENVIRONMENT_UPDATE";
    protected static final String ENVIRONMENT_SETTINGS = "ENVIRONMENT_SETTINGS";
    protected static final String APPTIER_UPDATE = "APPTIER_UPDATE";
    protected static final String INSTALL = "INSTALL";
    protected static final String UNINSTALL = "UNINSTALL";
    protected static final String REINSTALL = "REINSTALL";


    protected static final Logger m_logger = LogService.loadLogger("com.sydalia.fp", null, "FS", "FP", null, null, false, null);


    public void serverClassFunction(ServerClassDataInterface myData)
            throws Exception {


        // get the server class argument in a martix format(from the server class infra)
        m_rootElement = myData.getXml().getRootElement();
        try {
            doWork(m_rootElement, myData);
            returnOkResponse(myData);
        } catch (Exception e) {
            // The exception is not rethrown, so the caller sees a normal return; the failure
            // reaches the client only through these two lines, the second carrying the exception
            // message.
            PrintStream ps = new PrintStream(myData.getOutputStream());
            ps.println("+FAIL-RESOURCE");
            ps.println("+555 " + e.getMessage());

        }

    }


    /** Handles the informer event described by the request. */
    public void doWork(org.jdom.Element request, ServerClassDataInterface myData)
            throws PssInternalException {
        // If the request has no mode child, mode is null and the next line throws
        // NullPointerException, which serverClassFunction turns into a failure reply.
        String mode = request.getChildText(ForesightInfraInformer.MODE);
        String envId = null;
        int env_id = 0;
        // Only this mode carries an id; any other mode leaves envId null and env_id 0, so all
        // environments are checked below.
        if (mode.equalsIgnoreCase(ENVIRONMENT_UPDATE)) {
            org.jdom.Element freeParams = request.getChild(FREE_PARAMETERS);
            envId = freeParams.getChildText(ID);
            // This runs outside the try below, so a non-numeric id throws NumberFormatException
            // unwrapped; an id of "12" gives env_id 12.
            env_id = Integer.parseInt(envId);
        }

        ForesightLogger.log(ForesightLogger.CONFIG, "2510201", "Received the following event from Informer: mode:" + mode + "envId" + envId + " root: " + new XMLOutputter().outputString(m_rootElement),
                new Object[] {mode, envId});

        try {

            Environments envs = Environments.getEnvironments();
            envs.init();

            // Work is skipped only when an id was given and neither a current nor a deleted name
            // exists for it; an id known only among deleted names still goes on to the scheduler
            // check.
            if (envId != null && envs.getEnvironmentName(env_id) == null && envs.getDelEnvironmentName(env_id) == null) {
                ForesightLogger.log(ForesightLogger.WARN, "2510202", "The environment " + envId + " does not exist in the Performance Warehouse tables or it is empty and thus irrelevant.",
                        new Object[] {envId});

            } else {

                if (envId != null) {
                    ReportScheduler.getInstance().checkEnvironments(envId);
                } else
                    ReportScheduler.getInstance().checkEnvironments();

                // The object tree is reset after the scheduler check and before the snapshot
                // refresh; all three run only when the environment check above passes.
                ObjectTree.instance().reset();

                refreshSnapshots();

            }
        } catch (Exception e) {
            // Any failure, including a failed snapshot refresh, is logged and rethrown as
            // InfraException, so serverClassFunction reports it as a failure.
            ForesightLogger.log(e, ForesightLogger.WARN, "2510204", "Failed to synchronize infra and report manager data.");
            throw new InfraException(e, "Handle Informer settings failed");
        }

    }


    /**
     * Refreshes the snapshot data for the Foresight Report Manager tables from the warehouse
     *
     * @throws TablesRefreshException if refreshing of the tables failed.
     */
    protected void refreshSnapshots() throws TablesRefreshException {
        try {
            // A TablesRefreshException is logged here and rethrown with a new message wrapping the
            // original as its cause.
            TablesDataRefresh.getInstance().refreshEnvContents(false);
        } catch(TablesRefreshException e) {
            ForesightLogger.log(e, ForesightLogger.WARN, "2510249", "Failed to refresh Report Manager tables data.");
            throw new TablesRefreshException("Refresh of Report Manager tables failed:", e);
        }
    }

    /**returns ok.
     @param myData indicates the data interface to access the response stram.
     @throws PssInternalException in case of error.*/
    private void returnOkResponse(ServerClassDataInterface myData)
            throws PssInternalException {
        // The two lines written here form the success reply that serverClassFunction sends after
        // doWork completes.
        PrintStream ps = new PrintStream(myData.getOutputStream());
        ps.println("+PROGRESS");
        ps.println("+100 100");

    }  // END returnOkResponse

}
