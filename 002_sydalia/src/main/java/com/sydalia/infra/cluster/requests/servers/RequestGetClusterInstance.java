package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.ProgressRequestor;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Run setup edit session for cluster.
 */
public class RequestGetClusterInstance implements InterfaceRequestXml {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "get-cluster-instance";

	/**
	 * Set only by createRequestor in advanced edit mode; the send methods depend on it being set
	 * first.
	 */
	private ProgressRequestor m_requestor;

	// === METHODS ===

	/**
	 * @see InterfaceRequestXml#doWork
	 */
	@Override
	public void doWork(Element p_request, Element p_response) throws Throwable {

		// All four fields are mandatory; a missing one fails before any setup work starts.
		String clusterMode = XmlUtility.getChildTextMandatory(p_request, "cluster-mode");
		int clusterId = XmlUtility.getChildTextMandatoryAsInt(p_request, "cluster-id");
		String clientMachine = XmlUtility.getChildTextMandatory(p_request, "setup-client-machine");
		int loginUserId = XmlUtility.getChildTextMandatoryAsInt(p_request, "login-user-id");
		Session session = GuiApi.getSession(p_request);

		// do work:
		int instanceId = doWork(clusterId, clientMachine, session, loginUserId, clusterMode);

		// return result:
		Element instancesResponse = new Element("instance-id").setText(Integer.toString(instanceId));
		p_response.addContent(instancesResponse);
	}
	
	/**
	 * Load cluster. Throw exception if cluster not found.
	 * 
	 * @param p_clusterId
	 */
	public static DbCluster getClusterSafe(int p_clusterId) throws PssInternalException {
		// A missing cluster comes back as null here, so this method turns it into error 17920 and
		// closes the GUI.
		DbCluster cluster = DbCluster.loadById(p_clusterId, false);
		if (cluster == null) {
			InfraException exception = new InfraException(null, "cluster not found");
			exception.setErrorNumber(17920);
			exception.setParameter("id", p_clusterId);
			// Asks the GUI to close, since nothing can be edited without the cluster.
			exception.setCloseGui(true);
			throw exception;
		}
		return cluster;
	}

	/**
	 * Do work and return instance id selected for setup.
	 * 
	 * @param p_clusterId
	 * @param p_clientMachine
	 * @param p_session
	 *            Gui session.
	 * @param p_loginUserId
	 * @param p_clusterMode
	 * @throws PssInternalException
	 */
	private int doWork(int p_clusterId, String p_clientMachine, Session p_session, int p_loginUserId,
			String p_clusterMode) throws PssInternalException {

		// load cluster, instances:
		DbCluster cluster = getClusterSafe(p_clusterId);
		// Only monitored instances count; a cluster with only unmonitored ones is reported empty.
		DbInstances instances = cluster.getInstances(false);// monitored.
		if (instances.size() == 0) {
			InfraException exception = new InfraException(17919, "cluster empty");
			exception.setParameter("name", cluster.getName());
			throw exception;
		}

		// select first instance for setup:
		DbInstance instance = instances.getFirst();

		// produce editor process:
		SetupProcess process = SetupProcessTier.produce(instance, p_loginUserId, FactorySetupMode.EDIT);

		// load parameters from repository:
		process.loadParameters(LoadPasswords.FULL, true); // all.

		// store process in session:
		RequestHelper requestHelper = new RequestHelper(p_session);
		// The process is saved in the session before any GUI requests are sent, so the handler can
		// find it.
		requestHelper.saveProcess(process);

		// check if advanced:
		if (p_clusterMode.equals("cluster-advanced-edit")) {
			// The requestor must exist before the two sends below use it.
			createRequestor(p_session);
			// The session must start before the apptier-edit request loads data into the forms.
			sendStartSession(cluster, p_clientMachine, p_session, instance, p_loginUserId);
			sendApptierEdit(p_session, p_loginUserId);// load data to gui.
		}

		// The caller gets the id of the first monitored instance, the one loaded for setup.
		return instance.getId();
	}

	/**
	 * Create requestor.
	 * 
	 * @throws PssInternalException
	 */
	private void createRequestor(Session p_session) throws PssInternalException {
		// Bound to the caller's GUI session id, so replies go to that session.
		m_requestor = new ProgressRequestor("in-setup-progress");
		m_requestor.setAlias("/main");
		m_requestor.setSession(p_session.getId());
		m_requestor.setOutput(null);
	}

	/**
	 * Send edit apptier request for gui, to load parameters ot forms.
	 * 
	 * @throws PssInternalException
	 */
	private void sendApptierEdit(Session p_session, int p_loginUserId) throws PssInternalException {

		// The apptier edit request carries only the login user id.
		Element request = new Element("root");
		request.addContent(new Element("login-user-id").setText(Integer.toString(p_loginUserId)));

		// send to gui-setup-handler:
		m_requestor.sendRequest("gui-setup-handler", request, "apptier-edit", true);
	}

	/**
	 * Send start session request to gui-setup-handler, using the requestor made by createRequestor().
	 * 
	 * @param p_cluster
	 * @param p_clientMachine
	 * @param p_session
	 * @param p_instance
	 * @param p_loginUserId
	 * @throws PssInternalException
	 */
	private void sendStartSession(DbCluster p_cluster, String p_clientMachine, Session p_session,
			DbInstance p_instance, int p_loginUserId) throws PssInternalException {
		
		// Carries setup-process "apptier-" plus the technology code, EDIT mode, the client machine
		// and the instance id.
		Element request = new Element("root");

		Parameters parameters = new Parameters();
		parameters.setParameter("setup-process", "apptier-" + p_cluster.getTechnologyCode());
		parameters.setParameter("setup-mode", FactorySetupMode.EDIT);
		parameters.setParameter("setup-client-machine", p_clientMachine);
		parameters.setParameter("instance-id", p_instance.getId());
		request.addContent(ParametersXml.toXml(parameters));
		request.addContent(new Element("login-user-id").setText(Integer.toString(p_loginUserId)));
			
		m_requestor.sendRequest("gui-setup-handler", request, "start-installer", true);
	}

	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		// The result goes into the XML response, so there is no stream to return.
		return null;
	}
}
