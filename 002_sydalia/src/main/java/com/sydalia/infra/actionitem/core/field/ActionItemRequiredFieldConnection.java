/*
 * Links one required field to the action items that need it, so the field can be shown once for
 * all of them. Items are added through the constructor and addItem. With one item, the dialog
 * element uses that item's full default, including a script default. With several, it uses static
 * defaults only and drops the default when the items disagree.
 */
package com.sydalia.infra.actionitem.core.field;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class ActionItemRequiredFieldConnection
{
    private ActionItemRequiredField m_field;
    private ActionItems m_items = new ActionItems();
    
    public ActionItemRequiredFieldConnection(ActionItemRequiredField field, ActionItem item) throws PssInternalException
    {
        m_field = field;
        addItem(item);
    }
    
    public void addItem(ActionItem item) throws PssInternalException
    {
        m_items.add(item);
    }
    
    public boolean equals(Object other)
    {
        // Equality follows the wrapped field, which compares by name, so two connections for
        // fields with the same name are equal.
        return equals((ActionItemRequiredFieldConnection) other);
    }
    
    public boolean equals(ActionItemRequiredFieldConnection other)
    {
        return m_field.equals(other.m_field);
    }
    
    public int hashCode()
    {
        return m_field.hashCode();
    }
    
    public Element getXmlDialog(int userId, GuiApi guiApi, UiLanguage language, Parameters existingParameters) throws PssInternalException
    {
        // easy way
        if (m_items.getSize() == 1) return m_field.getXmlDialog(userId, m_items.getItems().getFirst(), guiApi, language, false, existingParameters);

        // handle multiple items - make a loose default
        Element result = null;
        // Set once two items resolve different defaults; the loop stops there, since one mismatch
        // is enough.
        boolean removeDefault = false;
        String lastDefault = null;
        for (ActionItem item : m_items.getItems())
        {
            // Keeps only the element built for the latest item; the loop relies on all items
            // yielding the same name, type and description.
            result = m_field.getXmlDialog(userId, item, guiApi, language, true, existingParameters);
            String currentDefault = m_field.getDefaultValue(userId, item, guiApi, language, true, existingParameters);
            
            // Compares each item's default with the previous one: defaults "a", "a" keep "a",
            // while "a", "b" stop the loop and remove the default element.
            if (lastDefault == null) lastDefault = currentDefault;
            else if ((currentDefault == null) || (!currentDefault.equals(lastDefault)))
            {
                removeDefault = true;
                break;
            }
            else lastDefault = currentDefault;
        }

        // we need to remove the default
        if (removeDefault) result.removeChild(ActionItemRequiredField.DEFAULT_VALUE);
        
        return result;
    }
    
    public ActionItems getItem()
    {
        // Returns the collection held by this connection itself, so changes made through it affect
        // later dialogs.
        return m_items;
    }
}
