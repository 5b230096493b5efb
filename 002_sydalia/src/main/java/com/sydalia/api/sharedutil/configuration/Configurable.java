package com.sydalia.api.sharedutil.configuration;

/**
 * A class that InstanceFactory builds from a Conf: it needs a public no-argument constructor and
 * reads its settings in init.
 */
public interface Configurable {

	/**
	 * Any exception may be thrown; handling it is left to the caller.
	 */
	void init(Conf configuration) throws Exception;
}
