package com.sydalia.api.dataloader.outputmanager;

/**
 * A file handler whose write position is saved with the transaction and restored with it.
 */
public interface TransFileHandler extends FileHandler
{
	/**
	 * Saved with the transaction and handed back to setInnerStatus when it is restored.
	 */
	Object getInnerStatus();

	void setInnerStatus(Object status);
}
