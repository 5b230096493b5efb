/*
 * Declares a manager contract for initializing persistors with a JVM name, data directory and file
 * limit, for writing data and for saving it.
 */
package com.sydalia.javaperf.tac.oracleapps.interfaces;

public  interface OAAdminInterface

{

	public abstract void saveData() ;


	public abstract void writeData(Object oracleAppsData) ;



	public abstract void initPersistors(String jvmName,
			String dataDirectory, int maxDataFiles)  ;


}
