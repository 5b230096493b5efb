package com.sydalia.fs.view.server.UDR;

/**
 * Running a user-defined report failed; the request has already built the error that it returns.
 */
public class UDRExecRepException extends Exception
{
}
