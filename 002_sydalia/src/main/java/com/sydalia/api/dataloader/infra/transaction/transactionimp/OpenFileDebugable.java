package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An object saved by the DebugFileTranMgr that also writes a readable form of itself.
 */
public interface OpenFileDebugable
{
	/**
	 * The stream is handed in already open by the caller.
	 */
	void write(FileOutputStream fileOutputStream) throws IOException;
}
