/*
 * Feedback event whose text is always the fixed "+OK" string, whatever input parameters it was
 * built with.
 */
package com.sydalia.javaperf.install.uninstaller;

import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3OutputEvent;

/**
 * Feedback event reporting success back to the uninstaller.
 */
public class UninstallCallbackEvent extends I3OutputEvent {

    private final String SUCCESS_EVENT = "+OK";

    private static final long serialVersionUID = 1L;
    
    public UninstallCallbackEvent(I3InputParams inputParams) {
        super(inputParams);
    }

    /**
     * No-argument form for callers without input parameters; the event text is the same either
     * way.
     */
    public UninstallCallbackEvent() {
        super();
    }

    /* (non-Javadoc)
     * @see com.sydalia.javaperf.install.I3OutputEvent#getEvent()
     */
    public String getEvent() {
        return SUCCESS_EVENT;
    }
}
