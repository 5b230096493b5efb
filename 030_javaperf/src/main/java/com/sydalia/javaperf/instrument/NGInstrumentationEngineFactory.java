/*
 * Creates an NGInstrumentationEngine bound to the given instrumenter context.
 */
package com.sydalia.javaperf.instrument;

public interface NGInstrumentationEngineFactory
{
    public NGInstrumentationEngine createInstrumentationEngine
        (InstrumenterContext instrumenterContext);
}
