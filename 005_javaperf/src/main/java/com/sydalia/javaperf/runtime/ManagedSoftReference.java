package com.sydalia.javaperf.runtime;

import java.lang.ref.SoftReference;

/**
 * A soft reference that is released through {@link ManagedReference#release()} once the
 * collector has cleared it; see {@link ManagedReferenceQueue}.
 */
public abstract class ManagedSoftReference extends SoftReference implements ManagedReference
{
  protected ManagedSoftReference(Object referent)
  {
    // Registering with the shared queue lets ManagedReferenceQueue find this reference and release
    // it once the collector clears it.
    super(referent, ManagedReferenceQueue.getInstance().getReferenceQueue());
  }
}
