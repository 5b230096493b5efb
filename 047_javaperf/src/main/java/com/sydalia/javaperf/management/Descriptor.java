/*
 * Contract for objects that let listeners be registered and removed to hear of changes.
 */
package com.sydalia.javaperf.management;

public abstract interface Descriptor
{
    public abstract void addDescriptorListener(DescriptorListener listener);
    public abstract void removeDescriptorListener(DescriptorListener listener);
}
