package com.sydalia.api.dataloader.outputmanager;

import java.io.IOException;

/**
 * An output handler that writes its records to files; the configured one is the prototype of
 * those created for each key.
 */
public interface FileHandler extends OutputHandler
{
	/**
	 * Gives the handler of a new key, built from this configured prototype.
	 */
	OutputHandler createNew();

	void closeFile() throws IOException;

	void fileCleanUp(Object handler);
}
