/*
 * Declares what a logging back end answers: writing a trace, with or without message parameters,
 * and telling whether a level is enabled for a context; as a Configurable, it reads its settings
 * in init.
 */
package com.sydalia.api.sharedutil.utilities;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.logger.Level;

/**
 * A logging back end behind {@link Logger}.
 */
public interface LoggerInterface extends Configurable {

	void trace(String context, Level level, String id, Object message, Object[] dumpableObjects);

	void trace(String context, Level level, String id, Object message, Object[] params, Object[] dumpableObjects);

	boolean isLoggerLevelEnabled(String context, Level level);
}
