package com.sydalia.javaperf.verifier.diagnostics;

/**
 * ErrorMessage extends Message, providing specific support for error messages
 * in the first processing phase.
 * 
 * @see Message
 */

public class ErrorMessage extends Message
{

	/**
	 * ErrorMessage is constructed with a <code>errorID</code>.
	 *
	 */
	public ErrorMessage(String errorId)
	{
		// Set after the superclass constructor so dumps are prefixed with ERROR; the error id is
		// kept as an ordinary parameter.
		messagePrefix = "ERROR";
		put("errorId", errorId);
	}

	public String dump()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[").append(messagePrefix).append("] ");
		if (this.customMessage != null)
			buffer.append(this.customMessage);

		dumpParameters(buffer);
		return buffer.toString();
	}

	/*
	 * test
	 */
	public static void main(String[] args)
	{
		// Exercises dump() with a string and an Integer parameter.
		ErrorMessage msg = null;

		try
		{
			msg = new ErrorMessage("AA201");
			msg.put("host", "localhost");
			msg.put("port", new Integer(20712));

			System.out.println(msg.dump());
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

}
