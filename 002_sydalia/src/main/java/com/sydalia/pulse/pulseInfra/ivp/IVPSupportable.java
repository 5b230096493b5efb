package com.sydalia.pulse.pulseInfra.ivp;

import java.util.ArrayList;

/**
 * A module that reports its state to the IVP (installation verification) report.
 */
public interface IVPSupportable
{
    /**
     * Called when the IVP report is built; the list holds this module's messages.
     */
    public ArrayList<IVPMessage> generateIVPMessages();
}
