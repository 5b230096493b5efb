/*
 * Builds the default value of the "action-items" field from a held ActionItems. The text is
 * rendered in a UiLanguage derived from the current parameters. The static helper builds the same
 * entry outside a real setup run, using a dummy process and a fresh Defaults, and appends the
 * entry's invoke result to a response element.
 */
package com.sydalia.infra.setup.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class EntryActionItems extends CollectionEntryDetectOneField
{
  public static final String ACTION_ITEMS = "action-items";
  private ActionItems m_items;

  public EntryActionItems(SetupProcess setupProcess, ActionItems items ) throws PssInternalException
  {
    super(setupProcess);
    m_items = items;
  }
  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return ACTION_ITEMS;
  }
  @Override
  protected void handleDefaults() throws PssInternalException
  {
    // The language comes from this entry's parameters, so the rendered text follows whatever
    // language those parameters carry.
    UiLanguage language = new UiLanguage(getParameters());
    String result = m_items.getTextOldFormat(language, true);
    getDefaults().setDefaultValue(getRequiredField(), result);
  }
  public static void addActionItemsForGuiInResponse(ActionItems items, Element response) throws PssInternalException
  {
    SetupProcessDummy dummy = new SetupProcessDummy(null);
    EntryActionItems entry = new EntryActionItems(dummy, items);
    // The Defaults is set before invoke so that handleDefaults has a Defaults to write into.
    entry.setDefaults(new Defaults());
    response.addContent(entry.invoke());
  }

}
