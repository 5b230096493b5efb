package com.sydalia.javaperf.metrics;

import java.util.List;

public interface StartupClassListener {

    /*
     * Notified when a startup class is instantiated, and asked whether
     * the required startup classes have been loaded.
    */
    void registerStartupClass(String startupClassName,Object startupClass);
    /**
     * Returns true only when all the listed startup class names have been registered.
     */
    boolean requiredStartupClassesLoaded(List classNames);
}
