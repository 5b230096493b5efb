package com.sydalia.infra.actionitem.core.field;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The required fields of a set of action items, a connection each, so that a field that several
 * items need is asked once.
 */
public class ActionItemRequiredFieldConnections extends LinkedList<ActionItemRequiredFieldConnection>
{
    private static final long serialVersionUID = 1L;

    public void add(ActionItemRequiredField field, ActionItem item) throws PssInternalException
    {
        ActionItemRequiredFieldConnection connection = new ActionItemRequiredFieldConnection(field, item);
        // indexOf goes by the connection's equals. A connection equal to the new one gets the item
        // added to it instead of a second entry.
        int index = indexOf(connection);
        if (index == -1)
        {
            add(connection);
            return;
        }
        get(index).addItem(item);
    }
}
