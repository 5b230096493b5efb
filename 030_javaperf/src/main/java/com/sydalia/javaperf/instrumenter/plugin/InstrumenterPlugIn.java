/*
 * Plug-in entry point that hands out one lazily created InstrumenterImpl and passes configuration
 * listeners to the shared InstrumentConfiguration instance.
 */
package com.sydalia.javaperf.instrumenter.plugin;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrumenter.AbstractInstrumenterPlugIn;
import com.sydalia.javaperf.instrumenter.Instrumenter;
import com.sydalia.javaperf.util.ConfigurationListener;

public class InstrumenterPlugIn
    extends AbstractInstrumenterPlugIn
{
// ------------------------------ FIELDS ------------------------------

    private Instrumenter instrumenter;

// -------------------------- OTHER METHODS --------------------------

    public InstrumenterPlugIn()
    {
    }

    /**
     * Synchronized, so concurrent first calls cannot build two InstrumenterImpl objects and set up
     * the static instrumenter twice.
     */
    public synchronized Instrumenter getInstrumenter()
    {
        if(instrumenter == null)
        {
            instrumenter = new InstrumenterImpl();
        }
        return instrumenter;
    }

    public void addConfigurationListener(ConfigurationListener configurationListener)
    {
        // The listener is not kept by the plug-in; it is registered with the global
        // InstrumentConfiguration instance.
        InstrumentConfiguration.getInstance().addConfigurationListener(configurationListener);
    }
}
