package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.RequiredFields;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;

import org.jdom.Element;

/**when in installation mode or edit mode run detectors to present options to user
 * <br>it hides details from caller, it returns needed output according to summary or per request mode*/
public abstract class CollectionEntryDetect extends CollectionEntry
{
	/**
	 * Set only when detection actually ran in invoke; otherwise it keeps its last value, false at
	 * first.
	 */
	private boolean m_isDetectionResultEmpty;
	
	public CollectionEntryDetect(SetupProcess setup) throws PssInternalException 
	{
		super(setup);
		m_isDetectionResultEmpty = false;
	}

	/**@return the response returned from the detection method (scripts, queries, list etc.)*/
	protected abstract Element getDetectedSection() throws PssInternalException;
	
	/**@return the detected field name and the returned field in the detected section.. can be NULL*/
	protected abstract String getRequiredField() throws PssInternalException;
	
	/**@return the properties that will be returned from the section of the detection*/
	protected abstract DetectorParametersConnections getConnections() throws PssInternalException;

	protected boolean runInMode(SetupMode mode) throws PssInternalException
	{
		return true;
	}

	/**@return true if allowed to change parameter that was already saved*/
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return false;
	}
	
	/**add defaults handle - not for scope*/
	protected void handleDefaults() throws PssInternalException
	{
		
	}

	
	/**in a regular detect - the detected section is everything that was detected by the detection - this method allows to clean results of the detection when 
	 * selected was updated by the script*/
	protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException
	{
		return false;
	}

	protected Element getSelectedSection(Element detected) throws PssInternalException
	{
		return getSelectedSection(getConnections(), getDefaults().getParameters(), detected, isCleanDetectedByDefaultsRequired());
	}
	
	/**use it also from summary*/
	public static Element getSelectedSection(DetectorParametersConnections connections, Parameters defaults, Element detected, boolean isCleanDetectedByDefaultsRequired)  throws PssInternalException
	{
		// A null return means the defaults did not fill the rowset, so there is no selected
		// section at all.
		Element rowset = new Element("rowset");
		if(!connections.updateRowsetByParameters(rowset,defaults))
			return null;
		
		Element selected = new Element("selected");
		selected.addContent(rowset);
		
		cleanDetected(selected, detected, isCleanDetectedByDefaultsRequired);
		
		return selected;
	}
	

	private static void cleanDetected(Element selected, Element detected, boolean isCleanDetectedByDefaultsRequired) throws PssInternalException
	{		
		// Cleaning is opt-in; without it the detected section keeps every detected row, including
		// ones already selected.
		if(!isCleanDetectedByDefaultsRequired)
			return;//avoid all if
		
		if(isEmpty(selected))
			return;
	
		if(isEmpty(detected))
			return;
		
		// Each selected row is removed from the detected rowset, so the user is not offered values
		// that are already selected.
		Iterator<?> selected_iter = selected.getChild("rowset").getChildren().iterator();
		
		Element detected_rowset = detected.getChild("rowset");
		while(selected_iter.hasNext())
		{
			Element row = (Element) selected_iter.next();
			XmlUtility.deleteFromRowset(detected_rowset, row);
		}
	}
	
	/**
	 * Null, no rowset, or a rowset with no row all count as empty.
	 */
	private static boolean isEmpty(Element response)
	{
		if(response == null)
			return true;
		
		if(response.getChild("rowset") == null)
			return true;
		
		if(response.getChild("rowset").getChild("row") == null)
			return true;
		
		return false;
	}
	
	public Element invoke() throws PssInternalException 
	{
		// Defaults are set first because the selected section is built from them.
		handleDefaults();
		Element detected = null;
		// Detection runs only in install mode or when the entry allows editing a saved value;
		// otherwise detected stays null.
		if(getSetupProcess().getMode() instanceof SetupModeInstall || isAllowEditChange()) {
			detected = getDetectedSection();
			m_isDetectionResultEmpty = isEmpty(detected);
		}
		
		Element selected = getSelectedSection(detected);
		
		boolean enabled = isEnabled();
		checkEditAllowChange(enabled);
		
		// For a disabled entry with nothing detected, the selected values are copied in as the
		// detected section, so the response still lists the current value.
		if(selected != null && detected == null && !enabled) {
			detected = (Element)selected.clone();
			detected.setName("detected");
		}
		
		return UiResponseFormatter.getCombinedResponse(getRequiredField(), selected, detected, enabled); 
	}

	/**
	 * In edit mode, throws error 17655 when a disabled field was changed since before the edit,
	 * unless parameter changes are ignored or the focal admin mode is MOVE.
	 */
	private void checkEditAllowChange(boolean enabled) throws PssInternalException
	{
		if(enabled)
			return;
		
		if(!(getSetupProcess().getMode() instanceof SetupModeEdit))
			return;
		
		String requiredField = getRequiredField();
		
		if(!getSetupProcess().isParameterBeforeEditChanged(requiredField, false))
			return;//parameter not changed - no need to report
		
		if(ServerOperationMode.produce(getParameters()).isIgnoreParametersChange())
			return;
		
		String admin_mode = getParameters().getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
		if(FocalAdminMode.MOVE.equals(admin_mode))
			return;//all users allowed to operate in move mode
		
		InfraException ie = new InfraException(null, "blocked for change");
		ie.setErrorNumber(17655);
		ie.setParameter("name", requiredField);
		throw ie;
	}

	protected boolean isDetectionResultEmpty()
	{
		return m_isDetectionResultEmpty;
	}

	protected boolean isEnabled() throws PssInternalException
	{
		if(getSetupProcess().getMode() instanceof SetupModeInstall)
			return true;
		
		if(isAllowEditChange())
			return true;
			
		return false;
	}

	
	/**
	 * Outside summary, runs once per request, and only when the GUI asked for the field or the
	 * scope allows it; in summary, follows the base result unless a non-mandatory entry's scope
	 * exists.
	 */
	protected boolean needToRun(String request_id, boolean is_summary, boolean is_mandatory, boolean is_force_detectors) throws PssInternalException
	{
		boolean is_mode_install = super.needToRun(request_id, is_summary, is_mandatory, is_force_detectors);
		
		boolean isExists = isScopeExist(false);
			
		if(!is_summary)
		{
			if(isInvokedInThisRequest(this)) {
				SetupLogger.getLogger().fine("not invoked - already invoked in this request "+this);
				return false;
			}
						
			if(isPerRequestId(request_id))
				return true;//; means it may run as auto in per request ID!
			
			if(isExists && runIfScopeExists())
				return true;
			
			if(!isResponseRequired(getParametersCollection().getCurrentRequiredFields())) {
				SetupLogger.getLogger().fine("not invoked - gui did not asked "+this);
				return false;
			}
			
			// Forcing detectors runs the entry even when the scope is missing; this scope result
			// is not used afterward.
			if(is_force_detectors) {
				isExists = isScopeExist(true);
			}
			else if(isExists && !isDependenciesDone())
				return false;
			else if(!isExists)
				return false;
			
			return true;
		}
		else {
			// An existing scope skips a non-mandatory entry in summary.
			if(isScopeExist(is_mandatory))
				if(!isMandatory())
					return false;//in case is mandatory right now then it will response the mandatory empty 
			
			return is_mode_install;
		}
	}
	
	protected boolean isResponseRequired(RequiredFields requiredFields) throws PssInternalException
	{
		String requiredField = getRequiredField();
		
		// A null field name cannot be matched, so the entry counts as required for every request.
		if(requiredField == null)
			return true;//null cant check this is why all are detected
		
		return requiredFields.isFieldRequired(requiredField);
	}

	/** if needs to be run outside summary whenever its scope exists, even when the gui did not ask for its field*/
	protected boolean runIfScopeExists() throws PssInternalException
	{
		return false;
	}
}
