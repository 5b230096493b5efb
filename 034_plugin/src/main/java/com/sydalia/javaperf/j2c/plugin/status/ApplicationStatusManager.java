package com.sydalia.javaperf.j2c.plugin.status;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.lib.net.IisProcessUtility;
import com.sydalia.javaperf.lib.net.InstancesTypes;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.db.Instance;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An instance of this class will manage the status for the active/inactive JVMs.
 */
public abstract class ApplicationStatusManager {

    // ------------ //
    // Constants    //
    // ------------ //
    protected static final String TRUE = "TRUE";
    /**
     * Stored in nameToID when a lookup fails, so that the error is traced only once per name while
     * each later call still retries the lookup.
     */
    protected static final String NOT_FOUND = "NOT FOUND";
    protected static final String STATUS_ACTIVE = "ACTIVE";
    protected static final String STATUS_INACTIVE = "INACTIVE";
    protected static final String STATUS_UNKNOWN = "UNKNOWN";

    /**
     * The class literal is cached in a static field that is filled on first use; classForName
     * turns a ClassNotFoundException into a NoClassDefFoundError.
     */
    protected static final Trace trace = Trace.getInstance(ApplicationStatusManager.applicationStatusManagerClass == null ? (ApplicationStatusManager.applicationStatusManagerClass = classForName("com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager")) : ApplicationStatusManager.applicationStatusManagerClass);

    /**
     * Created during static initialization, so the bootstrap properties must be readable when this
     * class first loads; the mode is fixed for the life of the class.
     */
    protected static ApplicationStatusManager instance = createInstance();

    /**
     * Map of Status keyed by JVM ID (String)
     */
    protected Map statusesMap = null;

    /**
     * Not filled anywhere in this class; getStartupTimes hands out the map itself, so callers
     * share it.
     */
    protected Map startupTimesMap = null;

    /**
     * Map of I3Instance IDs keyed by JVM ID (String)
     */
    protected Map nameToID = null;

    protected String productCode = "JE";

    protected String applicationType = "JVM";

    /**
     * Constructor
     */
    protected ApplicationStatusManager() {
        // The maps are wrapped as synchronized maps because getAllJVMStatuses and getI3InstanceID
        // read and write them without holding the manager lock.
        statusesMap = Collections.synchronizedMap(new HashMap());
        startupTimesMap = Collections.synchronizedMap(new HashMap());
        nameToID = Collections.synchronizedMap(new HashMap());
        // A subclass override runs here before the subclass's own field initializers, so an
        // override may only assign the inherited fields.
        setProductCode();
        setApplicationType();
    }

    /**
     * Sets the applicationType of this manager.
     */
    protected abstract void setApplicationType();

    /**
     * Creates the status manager matching the mode configured in the bootstrap properties.
     */
    protected static ApplicationStatusManager createInstance() {
        String dotNetCollectorModeProperty = BootstrapProperties.getInstance().getProperty("indepth.j2ee.dotNetCollectorMode");
        String jrModeProperty = BootstrapProperties.getInstance().getProperty("indepth.j2ee.jvmMode");
        // A null or unrecognised property value leaves that mode false, so the default is
        // JvmStatusManager.
        boolean isDotNetCollectorMode = dotNetCollectorModeProperty != null && TRUE.equalsIgnoreCase(dotNetCollectorModeProperty) ? true : false;
        boolean isJRMode = jrModeProperty != null && "JR".equalsIgnoreCase(jrModeProperty) ? true : false;
        boolean isDRMode = jrModeProperty != null && "DR".equalsIgnoreCase(jrModeProperty) ? true : false;
        // Order gives precedence: jvmMode DR wins over the .Net collector flag, which wins over
        // jvmMode JR.
        if (isDRMode) {
            return new DotnetRemoteStatusManager();
        }

        if (isDotNetCollectorMode) {
            return new ClrStatusManager();
        }

        if (isJRMode) {
            return new JRStatusManager();
        }
        return new JvmStatusManager();
    }

    /**
     * Returns the single static instance of this class.
     */
    public static ApplicationStatusManager getInstance() {
        return instance;
    }

    protected abstract void setProductCode();

    /**
     * Initializes the status of all given JVMs as inactive and sends all statuses.
     */
    public synchronized void initialize(Iterator currInstancesIDs) {
        // Put all IDs as inactive.
        while (currInstancesIDs.hasNext()) {
            String jvmId = (String) currInstancesIDs.next();
            statusesMap.put(jvmId, STATUS_INACTIVE);
        }
        // Every known ID is resent, including IDs left over from earlier calls; the map is never
        // cleared here.
        sendAllStatuses();
    }

    public Map getStartupTimes() {
        return startupTimesMap;
    }

    /**
     * Sends all JVMs' statuses to the Focal Point.
     */
    public void sendAllStatuses() {
        sendAllStatuses(null);
    }

    /**
     * Updates that this JVM has been resumed.
     */
    public synchronized void activeJvm(String jvmId) {
        updateJvmStatus(jvmId, STATUS_ACTIVE);
    }

    /**
     * Updates that this JVM has been paused.
     */
    public synchronized void inactiveJvm(String jvmId) {
        updateJvmStatus(jvmId, STATUS_INACTIVE);
    }

    /**
     * Marks all JVMs as unknown and sends their statuses.
     */
    public synchronized void unknownNotify() {
        sendAllStatuses(STATUS_UNKNOWN);
    }

    /**
     * Sends all stored statuses to the Focal Point, optionally updating them to have the given status.
     */
    protected void sendAllStatuses(String status) {
        // With a non-null status every entry is overwritten before it is sent; with null the
        // stored statuses are sent unchanged.
        List statusElements = new ArrayList();
        // The keySet iterator of a synchronized map is not locked by the map, so a put for a new
        // ID from an unsynchronized caller during this loop can throw
        // ConcurrentModificationException.
        Iterator jvmIds = statusesMap.keySet().iterator();

        for (; jvmIds.hasNext() ;) {
            String jvmId = (String) jvmIds.next();
            if (status != null) {
                statusesMap.put(jvmId, status);
            }

            Element statusElement = buildStatusMsg(jvmId, (String) statusesMap.get(jvmId));
            statusElements.add(statusElement);
        }
        // One request carries all statuses; an empty map still sends a request with an empty
        // statuses list.
        focalStatusNotification((Element[]) statusElements.toArray(new Element[0]));
    }

    /**
     * Updates JVM status in the status manager and send a notification to the Focal Point.
     */
    protected void updateJvmStatus(String jvmId, String status) {
        // The map is updated before sending, so the stored status stays changed even if the
        // notification fails.
        statusesMap.put(jvmId, status);
        Element statusElement = buildStatusMsg(jvmId, status);
        focalStatusNotification(new Element[] {statusElement});
    }

    /**
     * Gets the status for all JVMs
     * @return an Element object holding status for JVMs.
     * @throws Exception if error occurred while obtaining status.
     */
    public Element getAllJVMStatuses() throws Exception {
        List statusElements = new ArrayList();
        Iterator jvmIds = statusesMap.keySet().iterator();
        String status = null;
        String jvmId = null;
        String type = null;
        while (jvmIds.hasNext()) {
            jvmId = (String) jvmIds.next();
            status = (String) statusesMap.get(jvmId);
            /* in .Net collector mode, get the collector instance type; instances without a type are skipped,
             * for web instances the status is active only if the IIS process is up */

            if (J2CPlugIn.isDotNetCollectorMode) {
                InstancesTypes instancesType = new InstancesTypes();
                type = instancesType.getType(jvmId);
                // IDs without a collector instance type are left out of the result entirely.
                if (type == null)
                    continue;
                if (type.equals("web")) {
                    // For web instances the stored status is ignored; the live IIS process state
                    // decides it.
                    boolean isIISRunning = IisProcessUtility.isIISProcessUp();
                    if (isIISRunning) {
                        status = "ACTIVE";
                    } else {
                        status = "INACTIVE";
                    }
                }
            }
            Element statusElement = buildStatusMsg(jvmId, status);
            statusElements.add(statusElement);
        }
        return buildStatusesListMsg((Element[]) statusElements.toArray(new Element[statusElements.size()]));
    }

    /**
     * Sends a notification to the Focal Point with statuses of JVMs.
     * @param statusElements of type Element[]
     */
    public void focalStatusNotification(Element[] statusElements) {
        // Every failure, whether building, sending or parsing, is caught and traced, so a status
        // update is best effort and never reaches the caller.
        try {
            Element root = new Element("root");
            Element request = new Element("request");
            request.setAttribute("id", "update-statuses");
            Element referral = new Element("referral");
            referral.addContent(new Element("sphere").setText("JE-COLLECTOR"));
            referral.addContent(new Element("entity").setText("STATUS"));
            referral.addContent(new Element("method").setText("UPDATE-STATUSES"));

            Element statuses = buildStatusesListMsg(statusElements);

            request.addContent(referral);
            request.addContent(statuses);
            root.addContent(request);
            Document notifyMsg = new Document(root);
            ClientData clientData = new ClientData(notifyMsg);
            ClientRequestor requestor = new ClientRequestor("tp-je-comm-agent", "/product_n_code/TP/FP");
            clientData = requestor.sendAndReceive(clientData);
            InputStream inputStream = clientData.getReturnedInputStream();
            XmlBuilder builder = new XmlBuilder(inputStream);
            Document response = builder.getDocument();
            Element error = response.getRootElement().getChild("error");
            // An error child without a code child makes getChildText return null, and the
            // NullPointerException lands in the catch below.
            if (error != null && !error.getChildText("code").equals("0")) {
                Logger.config(error.getChildText("description"));
            }
            // The request is traced only after a successful round trip, so failed sends are not
            // dumped.
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
                trace.log(TraceLevel.DEBUG, new StringBuffer().append("update status request: ").append(out.outputString(root)).toString());
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, new StringBuffer().append("Error sending status update to Focal Point: ").append(e).toString());
        }
    }

    /**
     * Builds a Jdom element that contains the status for a given jvm
     * @param jvmId of type String
     * @param status of type String
     * @return an Element object holding status for jvm with the passed jvmId.
     */
    protected Element buildStatusMsg(String jvmId, String status) {
        Element statusElement = new Element("status");
        statusElement.setAttribute("jvmId", jvmId);

        String instanceId = null;
        // Throwable is caught so that a lookup failure only omits the instanceID attribute and the
        // status is still reported.
        try {
            instanceId = getI3InstanceID(jvmId);
            if (instanceId != null) {
                statusElement.setAttribute("instanceID", instanceId);
            }
        } catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "Error getting instance ID", t);
        }
        statusElement.setAttribute("status", status);
        return statusElement;
    }

    /**
     *  Returns a list element object (holding all statuses and their elements)
     * @param statusElements of type Element[]
     * @return an Element object listing the passed statusElements
     * @exception CommunicationException, if error occurred while retrieving config parameters to get servername.
     */
    protected Element buildStatusesListMsg(Element[] statusElements) throws CommunicationException {
        Element statuses = new Element("statuses");
        // A failure to read the local name throws CommunicationException and aborts the whole
        // message, not just this attribute.
        String serverName = new SiteConfigParms().getLocalName();
        statuses.setAttribute("serverName", serverName);
        for (int i = 0; i < statusElements.length; i++) {
            Element statusElement = statusElements[i];
            statuses.addContent(statusElement);
        }
        return statuses;
    }

    /**
     * @param name of type String
     * @return the I3(application) Instance ID as identified by the JVM name, via lazy initialization
     */
    public String getI3InstanceID(String name) {
        String id = (String) nameToID.get(name);
        // A NOT_FOUND marker is retried on every call, so an instance that appears later is picked
        // up.
        if (id == null || NOT_FOUND.equals(id)) {
            try {
                // The lookup uses productCode, so each subclass resolves IDs within its own
                // product.
                id = Integer.toString(new Instance(productCode, null, name, false).getId());
                nameToID.put(name, id);
            } catch (PssInternalException e) {
                // Traces and records NOT_FOUND only on the first failure for a name; repeated
                // failures stay silent and return NOT_FOUND to the caller.
                if (!NOT_FOUND.equals(id)) {
                    trace.log(TraceLevel.ERROR, new StringBuffer().append("Error retrieving ").append(applicationType).append(" ID : ").append(name).toString(), e);
                    nameToID.put(name, NOT_FOUND);
                }
            }
        }
        return id;
    }

      static Class applicationStatusManagerClass;
	static Class classForName(String className){try{return Class.forName(className);}catch(ClassNotFoundException e){throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);}}
}
