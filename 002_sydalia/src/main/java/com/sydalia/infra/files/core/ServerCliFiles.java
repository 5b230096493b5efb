package com.sydalia.infra.files.core;

/**
 * The server command line: the sub-component of the server installation (BA) that it needs.
 */
public class ServerCliFiles
{
	/** the sub-component code of the server command line files */
	public static final String SERVER_CLI = "server-cli";
}
