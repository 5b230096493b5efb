package com.sydalia.api.sharedutil.utilities;

import java.io.Serializable;

/**
 * An object that is saved with its transaction and, once loaded back, gets its transient state
 * from the configured object (setPersistent).
 */
public interface Persistentable extends Serializable
{
	/**
	 * obj supplies the transient state that serialization did not keep.
	 */
	void setPersistent(Object obj);

	boolean isPersistent();
}
