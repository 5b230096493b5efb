package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.session.Session;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Ordered list of setup processes kept in the session. Insertion order is kept; invoke() sorts a
 * copy, while sort() sorts the list itself.
 */
public class SetupProcesses {
	/**
	 * Progress weight given to each process. With 3 processes and an additional weight of 5 the
	 * total is 3*10000+1+5 = 30006.
	 */
	private static final int PROCESS_PROGRESS = 10000;

	private LinkedList<SetupProcess> m_processes = new LinkedList<>();

	public SetupProcesses() {
	}

	public SetupProcesses(SetupProcesses a_other) {
		for (SetupProcess setupProcess : a_other.m_processes) {
			addSetupProcess(setupProcess);
		}
	}

	public void addSetupProcess(SetupProcess a_process) {
		m_processes.add(a_process);
	}

	/**
	 * Duplicates are found by isSameEntity, and the process already in the list is the one kept.
	 */
	public void addSetupProcessIfNotRegistered(SetupProcess a_newProcess) throws PssInternalException {
		for (SetupProcess process : m_processes) {
			if (process.isSameEntity(a_newProcess)) {
				// not to be added since it is already in the list.
				// note that the first process in the list will be used.
				// it is the caller responsibility that processes are the same.
				return;
			}
		}
		m_processes.add(a_newProcess);
	}

	/**
	 * Registers the setup processes as class handlers.
	 * 
	 * @param a_table
	 *            to be registered into.
	 */
	public void setClassHandlers(ClassesTable<SetupProcess> a_table) {
		for (SetupProcess process : m_processes) {
			a_table.addClassHandler(process.getName(), process.getClass());
		}
	}

	public LinkedList<SetupProcess> getProcesses() {
		return m_processes;
	}

	/**
	 * Holds the SetupProcesses class, used as the key for the session object.
	 */
	private static Class m_class;

	/**
	 * Loads the SetupProcesses structure from the session (or potentially create a new empty one if the session was not initialized).
	 */
	public static SetupProcesses load(GuiApi a_guiApi, boolean a_clearFirst) throws PssInternalException {
		Session session = a_guiApi.getSession();
		return load(session, a_clearFirst);
	}

	/**
	 * Loads the SetupProcesses structure from the session (or potentially create a new empty one if the session was not initialized).
	 */
	public static SetupProcesses load(Session a_session, boolean a_clearFirst) throws PssInternalException {
		// Retrieve the setupProcesses from the session object
		if (m_class == null) {
			// Gets SetupProcesses.class through an array component type, which gives the same
			// class.
			m_class = new SetupProcesses[0].getClass().getComponentType();
		}
		SetupProcesses setupProcesses = (SetupProcesses) a_session.getSessionObject(m_class, false);

		// With a_clearFirst the existing session object is replaced by a new empty list, dropping
		// any processes registered earlier.
		if (a_clearFirst || (setupProcesses == null)) {
			setupProcesses = new SetupProcesses();
			a_session.setSessionObjectByClass(setupProcesses);
		}
		return setupProcesses;
	}

	/**
	 * Invokes all processes in sorted order.
	 * 
	 * @param a_guiApi
	 *            gui api
	 * @param a_additionalProgressWeight
	 *            The total progress is calculated like PROCESS_PROGRESS * process-count + 1 + a_additionalProgressWeight.
	 * @return Root Action items of the processes
	 * @throws PssInternalException
	 */
	public ActionItems invoke(GuiApi a_guiApi, int a_additionalProgressWeight) throws PssInternalException {
		ActionItems rootActionItems = new ActionItems();
		GuiApiProgress.updateProgress(a_guiApi, new Progress(m_processes.size() * PROCESS_PROGRESS + 1 + a_additionalProgressWeight,
				"processes progress"));
		// A copy is sorted, so the registration order in m_processes is kept for getProcesses and
		// getOrCreate.
		LinkedList<SetupProcess> tempProcesses = new LinkedList<>();
		tempProcesses.addAll(m_processes);
		Collections.sort(tempProcesses);
		for (SetupProcess process : tempProcesses) {
			// Each process gets its own sub-progress worth PROCESS_PROGRESS, which matches the
			// total given above; the final 1 unit is reported after all processes.
			GuiApiProgressSubComponent guiApi = new GuiApiProgressSubComponent(a_guiApi, PROCESS_PROGRESS, "process sub progress");
			process.setGuiApi(guiApi);
			// An exception from any process stops the loop, and the processes after it are not
			// invoked.
			process.invoke();
			rootActionItems.add(process.getActionItems());
		}
		GuiApiProgress.updateProgress(a_guiApi, 1, "processes invocation");
		return rootActionItems;
	}

	/**
	 * Sorts the processes.
	 * 
	 * @throws PssInternalException
	 */
	public void sort() throws PssInternalException {
		Collections.sort(m_processes);
	}

	/**
	 * Loads the parameters of all processes
	 * 
	 * @param a_request
	 *            source element of the parameters
	 * @param a_setupMode
	 * @throws PssInternalException
	 */
	public void loadParameters(Element a_request, SetupMode a_setupMode) throws PssInternalException {
		// The request is parsed again for each process, so processes never share one Parameters
		// map. Request values are set before loadParameters, which adds the normally loaded
		// values.
		for (SetupProcess process : getProcesses()) {
			// Create a distinct map for each process:
			Parameters parameters = ParametersXml.produce(a_request, true);
			// Override parameters of a specific process if exist in the request:
			process.getParameters().setParameters(parameters);
			// add results of the normal parameter loading.
			process.loadParameters(LoadPasswords.produce(a_setupMode), true);

		}
	}

	/**
	 * Updates a summary of all processes
	 * 
	 * @param a_summary
	 *            to be updated.
	 */
	public void updateSummary(Summary a_summary) throws PssInternalException {
		for (SetupProcess process : getProcesses()) {
			process.updateSummary(a_summary);
		}
	}

	/**
	 * Returns a process object. If the process does not exist, it is created and all of its dependent processes are created either.
	 * 
	 * @param a_processName
	 *            name of process to be returned.
	 * @param a_request
	 *            request containing parameters.
	 * @param a_progressEndpoint
	 * @return process.
	 * @throws PssInternalException
	 *             in case process name doesnt exists.
	 */
	public SetupProcess getOrCreate(String a_processName, Element a_request, GuiApiProgress a_progressEndpoint) throws PssInternalException {
		
		// Lookup is by exact, case-sensitive name; an existing process is returned without
		// re-creating its required processes.
		for (SetupProcess process : m_processes)
			if (process.getName().equals(a_processName)) {
				return process;
			}

		SetupProcess process = new FactorySetupProcess().produce(a_request, a_progressEndpoint, a_processName);

		// The process is added before its requirements are resolved, so a cycle of requirements
		// finds it already present and stops.
		this.addSetupProcess(process);

		SetupProcesses requiredProcesses = process.getRequiredProcesses();
		if (requiredProcesses != null) {
			for (SetupProcess requiredProcess : requiredProcesses.m_processes) {
				// Only the names of the required processes are used; each one is produced again by
				// the factory from the same request unless it is already registered.
				this.getOrCreate(requiredProcess.getName(), a_request, a_progressEndpoint);
			}
		}
		return process;
	}

	public String toString() {
		String res = "";
		for (SetupProcess process : m_processes) {
			res = res + process.toString() + "\n";
		}
		return res;

	}
}
