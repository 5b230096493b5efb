package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
    Class to join a sub progress into a main progress
*/
public class ProgressesJoin
{
    private Progress m_main;
    private Progress m_sub;
    private int m_subWeight;
    private int m_mainStartupProgress;
    private UiMessage m_mainStartupUi;

    /**
        construct joining a sub progress into a main progress with the given weight
        @param mainProgress main Progress to update
        @param subProgress sub progress containing data
        @param subWeight weight of sub progress we are considering (relative to total)
    */
    public ProgressesJoin(Progress mainProgress, Progress subProgress, int subWeight)
    {
        m_main = mainProgress;
        // The main progress value and UI message are captured at construction, so update always
        // adds to this fixed starting point rather than to the main progress's latest value.
        m_mainStartupProgress = m_main.getCurrent();
        m_mainStartupUi = m_main.getUiMessage();
        m_subWeight = subWeight;
        m_sub = subProgress;
    }

    /**
        update given a new sub Progress
        @param subProgress sub progress to join to make new over all progress
        @throws PssInternalException if error occurs updating server progress
    */
    public void update(Progress subProgress) throws PssInternalException
    {
        m_sub = subProgress;
        update();
    }

    /**
        given a sub current value, get the parent current value it represents (based on subWeight and total)
        e.g. if main total=200, sub total=10 weight=100, then when sub-current=5, we will
        return 50 for parent (5/10 = 50%, and 50% of 100=50)
        @param childComplete to make a parent progress from
        @return parent progress value if child current value like passed in
    */
    public int getParentWeight(int childComplete)
    {
        // Division is done in float so a partial step is not lost to integer division; a sub total
        // of 0 gives infinity or NaN rather than an exception.
        float subCompletePercent = (float) childComplete / (float) m_sub.getTotal();
        // The result is truncated toward zero; for example, a weight of 100 with 1 of 3 complete
        // gives 33.
        int parentComplete = (int) (subCompletePercent * (float) m_subWeight);
        return parentComplete;
    }

    /**
        update main from sub progress using current values of sub
        @throws PssInternalException if error occurs updating server progress
    */
    public void update() throws PssInternalException
    {
        //update uimessage to be from sub progress
        m_main.setUiMessage(m_sub.getUiMessage());

        int weight = getParentWeight(m_sub.getCurrent());
        m_main.setCurrent(weight + m_mainStartupProgress, "update from sub progress (" + m_sub + ")");
    }

    /**
        rollback main progress back to startup state (best guess)
        @throws PssInternalException if error occurs updating server progress
    */
    public void rollback() throws PssInternalException
    {
        // Rollback restores only the captured start value and UI message, and any other changes
        // made to the main progress remain.
        m_main.setCurrent(m_mainStartupProgress, "rollback from sub progress");
        m_main.setUiMessage(m_mainStartupUi);
    }

    /**
        return progress that is being joined
        @return progress that is being joined (if sub progress changes, then returned progress changes also)
    */
    public Progress getJoinedProgress()
    {
        return m_main;
    }
}
