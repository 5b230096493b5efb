package com.sydalia.infra.setup.core.collection.entries;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * This is the basic building block for all SetupRegistry.
 */
public abstract class CollectionEntry implements Cloneable, Comparable {

	private SetupProcess m_process;
	private HashSet<String> m_scope = new HashSet<String>(); // the scope of the entry		
	private Parameters m_scopeSnapshot = new Parameters(); // the scope copy we have upon doing some changes - use for diff		
	private boolean m_done = false;	// is the invoke method was called		
	private LinkedList<CollectionEntry>  m_dependencies = new LinkedList<CollectionEntry>(); // entries that needs to run before me		
	private HashSet<Object>  m_invokedInThisRequest; // reference to all entries that was invoked in this setup request
	private ParametersCollection m_collection;
	private  Defaults m_defaults; // collection of defaults for this run
	private CollectionEntries  m_entries; // reference to the collection of entries for this run (mostly for detectors)		
	
	public abstract Element invoke() throws PssInternalException;
	
	public void addDependency(CollectionEntry entry) {
			m_dependencies.add(entry);
	}
	protected boolean isInvokedInThisRequest(Object object) {
		return m_invokedInThisRequest.contains(object);
	}
	/**
	 * Override on subclass that needs to run every time invoke is called.
	 * When overiden the isScopeChanged and isDone wont be called.
	 * @return
	 */
	protected boolean isAlwaysRunOncePerRequest() { 
		return false;
	}
	/**
	 * Some entries should bypass the scope reset in edit mode
	 * @return
	 */
	protected boolean isResetScopeInEditMode() {
		return true;
	}
	
	/**
	 * Seeif we can bypass this entry base on mode
	 * @return
	 * @throws PssInternalException
	 */
	protected boolean isMandatory() throws PssInternalException {
		SetupMode mode = getSetupProcess().getMode();
		if (mode == null) {
			getParameters().getParameter("setup-mode", true);
		}
		if (mode instanceof SetupModeUninstall) {
			return false;
		}
		return true;
	}
	
	private boolean isDisabled() throws PssInternalException {
		// The class name is wrapped in '|' so that only a whole entry in a setting such as
		// "|a.B|c.D|" matches, and "a.B" cannot match inside "a.BC".
		String className = "|"+getClass().getName()+"|";
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		String disabledClasses = settings.getSetting("disabled-collection");
		if (disabledClasses.indexOf(className) != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Override on mode that does not allow the collection to run
	 * @return
	 * @throws PssInternalException
	 */
	protected boolean runInMode(SetupMode mode) throws PssInternalException{
		if (mode == null) {
			return true;
		}
		if (mode instanceof SetupModeUninstall) {
			return false;
		}
		return true;
	}

	public CollectionEntry(SetupProcess setupProcess) throws PssInternalException {
		m_process = setupProcess;
	}
	public SetupProcess getSetupProcess() throws PssInternalException {
		return m_process;
	}
	
	public Parameters getParameters() {
		return m_process.getParameters();
	}
	/**
	 * Add a parameter to the scope of the collection. the scope parameter is used to check
	 * if the entry should run. if one or more of the scope variables changed then the entry will be invoked 
	 * when handle is called again.<br>
	 * Any parameter that is conditional (e.g called only if another parameter exist) MUST be included in the scope.
	 * @param parameter The name of the scoped parameter (cannot be null)
	 * @throws PssInternalException 
	 */
	public void addScope(String parameter) throws PssInternalException {
		if (parameter == null) {
			throw new InfraException(null,"parameter is null");
		}
		// Scope names are a set, so adding the same name twice has no effect.
		m_scope.add(parameter);
	}
	
	public void removeScope(String parameter) throws PssInternalException {
		m_scope.remove(parameter);
	}
	
	/**
	 * override on collection that needs to run for each request id
	 * @param requestId
	 * @return
	 * @throws PssInternalException
	 */
	protected boolean isPerRequestId(String requestId) throws PssInternalException {
		return false;
	}

	
	/**
	 * Must be called before handle or needToRun. Until then m_collection and
	 * m_invokedInThisRequest are null, and the scope and invoked checks would fail.
	 */
	public void initPerCurrentRun(CollectionEntries entries, 	ParametersCollection collection, Defaults defaults, HashSet<Object>  invokedInThisRequest) throws PssInternalException { 
		m_collection = collection;
		m_defaults = defaults;
		m_entries = entries;
		// This set is shared by all entries of the request, so an entry added here is seen as
		// invoked by every other entry.
		m_invokedInThisRequest = invokedInThisRequest;
	} 
	/**
	 * Handle the invocation of the entry.
	 * called for all collection entries. responsible for determine if there is need to change/update  the setup.
	 * In addition, this method set m_done and takes snapshot of the scope variables.
	 * @return the elements to add to the details in case of a change. no return if no changes were done
	 * @throws PssInternalException
	 */
	public Element handle(String requestId, boolean run, boolean force, boolean detect, int expectedTime) throws PssInternalException {
		try {
			// find out if the requested setup setting already exist
			if (!needToRun(requestId, run,	force, detect )) {
				return null;
			}
			logInvocation();
			updateProgress(expectedTime,false);
			// Order: invoke first, then mark the entry done, record it in the shared invoked set
			// and snapshot the scope. If invoke throws, none of these happen, so the entry stays
			// eligible to run again.
			Element result = invoke();
			setDone(true, false);
			setInvokedInThisRequest(this);
			takeScopeSnapshot(m_collection,false);
			updateProgress(expectedTime,true);
			return result;
		} catch (Exception e) {
			throw new InfraException(e,"error in entry "+this);
		}
	}

	protected void setInvokedInThisRequest(Object o) {
			m_invokedInThisRequest.add(o);
	}
	private void logInvocation() throws PssInternalException {
		String printScope = "";
		for (String scopeParam : m_scope) {
			Parameter param = getParameters().getParameter(scopeParam,false);
			if (param == null) {
				printScope += "\n"+scopeParam+" (empty)";
			}
			else {
				printScope += "\n"+param.toString();
			}
		}
		SetupLogger.trace("running ("+this.toString()+") with scope:"+printScope);
	}
	/**
	 * Base on setup request determine if this entry should run. 
	 * @param run
	 * @param force
	 * @return
	 * @throws PssInternalException
	 */
	protected boolean needToRun(String requestId, boolean run, boolean force, boolean detect) throws PssInternalException {
		// The order of these checks matters. Disabled and already-invoked entries are always
		// skipped, even when isAlwaysRunOncePerRequest returns true. The mode, dependency, scope
		// and done checks are bypassed only by isAlwaysRunOncePerRequest.
		if (isDisabled()) {
			return false;
		}
		// if already invoked in this request return false
		if (this.isInvokedInThisRequest(this)) {
			return false;
		}
		if (this.isAlwaysRunOncePerRequest()) {
			return true;
		}
		if (!runInMode(getSetupProcess().getMode())) {
			SetupLogger.getLogger().fine("not invoked due to mode "+this);
			return false;
		}
		if (!isDependenciesDone()) {
			return false;
		}
		// skip when a scope parameter has no value
		if (!isScopeExist(force)) {
			return false;
		}
		// in per request entry, allways invoke
		if (requestId != null && isPerRequestId(requestId)) {
			SetupLogger.getLogger().fine("per request ("+requestId+") "+this);
			return true;
		}
		if (!m_done) {
			SetupLogger.getLogger().fine("invoked due to not done yet "+this);
			return true;
		}
		if (isScopeChange()) {
			SetupLogger.getLogger().fine("invoked due to scope change "+this);
			return true;
		}
		SetupLogger.getLogger().fine("no need to invoke "+this);
		return false;
	}
	/**
	 * 
	 * @return
	 */
	protected boolean isDependenciesDone() {
		// Dependencies only gate on their done flag, not on whether they ran in this request.
		for (CollectionEntry entry : m_dependencies) {
			if (!entry.isDone()) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Override this for special handling on specialized case where this entry is mandatory depending ONLY on the scope
	 * @param isMandatory
	 * @return
	 * @throws PssInternalException
	 */
	protected boolean isScopeExist(boolean isMandatory) throws PssInternalException {
		return isScopeExistSuper(isMandatory);
	}
	/**
	 *	check if the scope variables has value
	 * @return true if every scope parameter has a value, false otherwise
	 * @throws PssInternalException
	 */
	public boolean isScopeExistSuper(boolean isMandatory) throws PssInternalException {
		// Missing values are only mandatory when the caller asked for it and the current mode
		// requires this entry; in uninstall mode a missing scope value never throws.
		isMandatory = isMandatory && this.isMandatory();
		Iterator<String> i = m_scope.iterator();
		while (i.hasNext()) {
			String parameter = i.next();
			Object scopeParameter = m_collection.getParameters().getParameterValue(parameter, isMandatory);
			// Any single scope parameter without a value stops the entry. An empty scope always
			// passes.
			if (scopeParameter == null) {
				SetupLogger.getLogger().finer("not invoked due to missing scope ("+parameter+") "+this);
				return false;
			}
		}
		return true;
	}
	/**
	 * check if scope change compare to last snapshot
	 * @return
	 * @throws PssInternalException
	 */
	public boolean isScopeChange() throws PssInternalException {
		// A null snapshot counts as "no change", so an entry with no snapshot runs only through
		// the m_done or per-request checks.
		if (m_scopeSnapshot == null) {
			return false;
		}
		if (m_scopeSnapshot.equals(m_collection.getParameters(),true)) {
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * replace scope
	 * @param collection the collection to take the scope values from
	 * @param edit true when called in edit mode
	 * @throws PssInternalException
	 */
	public void takeScopeSnapshot(ParametersCollection collection, boolean edit) throws PssInternalException {
		// In edit mode, subclasses that return false from isResetScopeInEditMode keep their
		// previous snapshot, so a later isScopeChange still compares against the values from the
		// last real run.
		if (edit && !isResetScopeInEditMode()) {
			return;
		}
		// Copy the whole parameter set and then drop every entry whose name is not in m_scope, so
		// the snapshot holds only scoped parameters; it is later compared against the live
		// parameters by isScopeChange.
		m_scopeSnapshot = collection.getParameters().deepClone();
		// re-take the scope snapshot - remove from the scope snapshot all those entries that we do not have the scope for
		Iterator<Parameter> i = m_scopeSnapshot.getParameters().values().iterator();
		while (i.hasNext()) {
			Parameter parameter = i.next();
			if (!m_scope.contains(parameter.getName())) {
				i.remove();
			}
		}
	}

	public CollectionEntry deepClone() throws PssInternalException {
		CollectionEntry other = null;
		// clone() is shallow: the scope set, dependency list and run references are shared with
		// the copy. Only the snapshot is deep-copied, so the snapshots of the two entries can
		// diverge.
		try {
			other = (CollectionEntry) this.clone();
		} catch (Exception e) {
			throw new InfraException(e,"failed to clone");
		}
		other.m_scopeSnapshot = m_scopeSnapshot.deepClone();
		other.m_done = m_done;
	
		return other;
			

	}
	public void fixReferences(HashMap<CollectionEntry,CollectionEntry> entriesReference) {
		// Maps each dependency to its counterpart in the cloned set. A dependency missing from the
		// map becomes a null element in the new list.
		LinkedList<CollectionEntry>newDep = new LinkedList<CollectionEntry>();
		for (CollectionEntry ce : m_dependencies) {
			newDep.add(entriesReference.get(ce));
		}
		m_dependencies = newDep;
	}

	public  Defaults getDefaults() {
		return m_defaults;
	}

	public void setDefaults(Defaults defaults) {
		m_defaults = defaults;
	}

	
	/**
	 * return the collection of entries being run in this request
	 * @return the collection of entries
	 */
	public CollectionEntries getEntries() {
		return m_entries;
	}
	public String toString() {
		return("done:"+m_done+" "+getClass().toString());
	}
	
	public int compareTo(CollectionEntry other) {
		try {
			// Entries are ordered by priority first. Any exception while comparing is logged and
			// treated as equal, so sorting never fails because of one entry.
			int r = getPriority().compareTo(other.getPriority());
			if (r != 0) {
				return r;
			}
			return super.toString().compareTo(other.toString());
		} catch (Exception e) {
			SetupLogger.trace(e, "error sorting");
			return 0;
		}
	}
	public boolean isDone() { return (m_done);}
	public void setDone(boolean done, boolean simulate) {
		m_done  = done; 
	}
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.NORMAL;
	}

	protected ParametersCollection getParametersCollection() {
		return m_collection;
	}
	/**
	 * returns the parameter value from user defaults or parameters.
	 * in case of conflict with the defaults parameter value.
	 * @param parameterName
	 * @param isMandatory
	 * @return
	 * @throws PssInternalException
	 */
	public String getFromDefaultsOrParameters(String parameterName, boolean isMandatory) throws PssInternalException {
		// A value in the defaults wins over the request parameters. isMandatory only applies when
		// the defaults have no value.
		Parameter defaultsParameter = getDefaults().getParameter(parameterName);
		if (defaultsParameter != null) {
			return defaultsParameter.getValue();
		}
		return getParameters().getParameterValue(parameterName, isMandatory);
	}
	/**
	 * return the boolean value for the parameter from defaults or parameters
	 * @param parameterName
	 * @param isMandatory
	 * @return Boolean.TRUE or Boolean.FALSE or null
	 * @throws PssInternalException
	 */
	public Boolean getFromDefaultsOrParametersAsBoolean(String parameterName, boolean isMandatory) throws PssInternalException {
		String val = getFromDefaultsOrParameters(parameterName, isMandatory);
		if (val == null) {
			return null;
		}
		// parseBoolean yields true only for "true" in any letter case; every other non-null string
		// gives FALSE.
		return Boolean.valueOf(Boolean.parseBoolean(val));
	}
	
	public boolean getFromDefaultsOrParametersAsBooleanWithDefault(String parameterName, boolean defaultValue) throws PssInternalException {
		// Looked up as not mandatory, so a missing value falls back to defaultValue instead of
		// throwing.
		Boolean val = getFromDefaultsOrParametersAsBoolean(parameterName, false);
		if (val == null) {
			return defaultValue;
		}
		return val.booleanValue();
	}

	protected void updateProgress(int expectedTime, boolean finished) throws PssInternalException {
		// The progress budget of one entry is split into 1 unit at start and expectedTime-1 units
		// at end. With the default of 2 from getExpectedTime that is 1 + 1. A zero budget reports
		// nothing.
		if (expectedTime == 0) {
			return;
		}
		if (expectedTime == 1 && finished) {
			GuiApiProgress.updateProgress(m_process.getGuiApi(), 1, "entry end "+toString());
		}
		if (finished) {
			GuiApiProgress.updateProgress(m_process.getGuiApi(), expectedTime-1, "entry end "+toString());
		}
		else {
			GuiApiProgress.updateProgress(m_process.getGuiApi(), 1, "entry start "+toString());
		}
		
	}
	
	/**
	 * Return the time this entry will take.
	 * @return the expected time
	 */
	public int getExpectedTime() {
		return 2;
	}
	public void setParameterAndForceDefaults(Parameter parameter)	throws PssInternalException {
		setParameterAndDefaults(parameter, true);		
	}
	public void setParameterAndForceDefaults(String name, String value)	throws PssInternalException {
		setParameterAndDefaults(new Parameter(name,value), true);		
	}
	public void setParameterAndForceDefaults(String name, Code value)	throws PssInternalException {
		setParameterAndDefaults(new Parameter(name,value), true);		
	}
	public void setParameterAndForceDefaults(String name, boolean value)	throws PssInternalException {
		setParameterAndDefaults(new Parameter(name,value), true);		
	}
	public void setParameterAndForceDefaults(String name, int value)	throws PssInternalException {
		setParameterAndDefaults(new Parameter(name,value), true);		
	}
	public void setParameterAndDefaults(Parameter parameter)	throws PssInternalException {
		setParameterAndDefaults(parameter, false);
	}
	public void setParameterAndDefaults(Parameter parameter, boolean force)	throws PssInternalException {
		// Writes the parameter to both the request parameters and the defaults. With force set,
		// the defaults value is written even if one is already there, which depends on how
		// Defaults handles the flag.
		getParameters().setParameter(parameter);
		getDefaults().setDefaultValue(parameter, force);
	}
	public void removeDefaultsAndParameter(String name) throws PssInternalException {
		getDefaults().removeDefaultValue(name);
		getParameters().removeParameter(name);
	}

	public int compareTo(Object other) {
		return compareTo((CollectionEntry) other);
	}
}
