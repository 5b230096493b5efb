/*
 * Offers the SAP logon groups as a sorted list of choices. Groups are listed only when the
 * connection type is LOGON_GROUP. The entry reads the groups from the results of
 * EntrySapLogonGroupDetectScript, which must be registered in the same collection. When that entry
 * reports that its script is not required, a fixed in-memory result is used instead.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EntrySapLogonGroup extends CollectionEntryDetectList
{

  public EntrySapLogonGroup(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    // Uses the same scopes as the detect-script entry, through its shared helper.
    EntrySapLogonGroupDetectScript.addScopes(this, false);
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "sap-logon-group";
  }

  @Override
  protected List<String> getList() throws PssInternalException
  {
    List<String> logonGroups = new LinkedList<String>();

    // For any other connection type, an empty list is returned and no script results are read.
    if (!SapConnectionType.LOGON_GROUP
        .equals(getParameters().getParameterValue("sap-connection-type", true)))
      return logonGroups;

    LinkedList<ScriptResult> scriptResults = getScriptResult();
    // With no script results, there is nothing to offer, so the list stays empty.
    if (scriptResults == null)
      return logonGroups;
    Iterator<ScriptResult> scriptResultIterator = scriptResults.iterator();
    while (scriptResultIterator.hasNext())
    {
      ScriptResult result = scriptResultIterator.next();
      if (result instanceof ScriptResultDetect)
      {
        ScriptResultDetect detectResult = (ScriptResultDetect)result;
        // Only detect results named exactly "logon-group" become choices. Other detected values
        // are ignored.
        if (detectResult.getDetectedName().equals("logon-group"))
          logonGroups.add(detectResult.getDetectedValue());
      }
    }
    // Sorts in natural String order, which is case-sensitive: uppercase letters come before
    // lowercase ones.
    Collections.sort(logonGroups);
    return logonGroups;
  }

  private LinkedList<ScriptResult> getScriptResult() throws PssInternalException
  {
    EntrySapLogonGroupDetectScript getGroupsEntry =
        (EntrySapLogonGroupDetectScript)getEntries().getFirstEntryByClass(EntrySapLogonGroupDetectScript.class);
    // Decides where the results come from. The fixed bypass list is used when the script is not
    // required, and the script entry's own results otherwise.
    if (!getGroupsEntry.isRunScriptRequired())
    {
      return getScriptResultBypass();
    }
    return getGroupsEntry.getScriptResult();
  }

  private LinkedList<ScriptResult> getScriptResultBypass()
  {
    // Builds a list holding one detect result. Its name and value are set twice, so the second
    // pair of calls replaces the first, and only "Three with Space" reaches the list.
    LinkedList<ScriptResult> resultList = new LinkedList<>();
    ScriptResultDetect scriptResultDetect = null;
    
    scriptResultDetect = new ScriptResultDetect();
    scriptResultDetect.setDetectedName("logon-group");
    scriptResultDetect.setDetectedValue("logongroup1");
    
    scriptResultDetect.setDetectedName("logon-group");
    scriptResultDetect.setDetectedValue("Three with Space");
    
    resultList.add(scriptResultDetect);
    return resultList;
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException
  {
    return true;
  }
}
