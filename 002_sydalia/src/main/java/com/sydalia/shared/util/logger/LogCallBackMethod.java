package com.sydalia.shared.util.logger;

/**
 * Work that a logger runs right after it logged the message it was given with.
 */
public interface LogCallBackMethod {

	void doWork();
}
