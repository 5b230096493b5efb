package com.sydalia.pulse.pulsepoint;

/**
 * Names that the pulse point's samplers put into the command lines they run.
 */
public class Tags
{
	/**
	 * The platform's SQL Server command tool, run from the installation folder with the product
	 * folder, the instance, "execdirect" and the statement to run. No file of this project ships it.
	 */
	public static final String MSSQL_STORED_PROCEDURE_EXE = "infra\\bin\\psin_sqlexec.exe";
}
