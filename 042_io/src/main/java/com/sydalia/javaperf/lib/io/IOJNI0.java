/*
 * Contract for applying an integer permission value to a file path.
 */
package com.sydalia.javaperf.lib.io;

public interface IOJNI0
{
	void setFilePermissions(String filePath, int permissions);
}
