package com.sydalia.pulse.pulsefocal.util;

import java.util.ArrayList;

/**
 * Which of the ten items of a list metric may set off its item-triggered actions: true for an
 * item whose change counts, false for one the settings say to ignore.
 */
public class IsChangedItemsContainer
{
    private ArrayList<Boolean> m_itemsInfluence;

    /**
     * The list itself is kept, not copied, so later changes by the caller show here.
     */
    public IsChangedItemsContainer(ArrayList<Boolean> itemsInfluence)
    {
        m_itemsInfluence = itemsInfluence;
    }
}
