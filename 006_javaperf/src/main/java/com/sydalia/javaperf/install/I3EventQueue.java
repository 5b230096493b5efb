/*
 * Declares a sink that accepts I3OutputEvent objects through addEvent.
 */
package com.sydalia.javaperf.install;

public interface I3EventQueue
{
    public void addEvent(I3OutputEvent event);
}
