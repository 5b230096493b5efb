/*
 * Callback that receives the Descriptor whose configuration has changed.
 */
package com.sydalia.javaperf.management;

public abstract interface DescriptorListener
{
    public abstract void configurationChanged(Descriptor descriptor);
}
