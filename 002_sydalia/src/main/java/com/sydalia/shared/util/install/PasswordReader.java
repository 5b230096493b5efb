package com.sydalia.shared.util.install;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a password from the console twice, until both entries match. Where the console can hide
 * what is typed it does; otherwise the password is read as a plain line of the standard input.
 * Callers ask for it where no checked exception is expected: a failed read is reported unchecked.
 */
public class PasswordReader
{
	public static String readAndVerifyPassword(String prompt, String retypePrompt, String mismatchMessage)
	{
		try
		{
			return read(prompt, retypePrompt, mismatchMessage);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static String read(String prompt, String retypePrompt, String mismatchMessage) throws IOException
	{
		// The reader is made once and kept across retries. A new one would lose the lines the old
		// one had buffered ahead.
		BufferedReader in = null;
		while (true)
		{
			Console console = System.console();
			String password;
			String retyped;
			if (console != null)
			{
				// "%s" keeps a '%' in the prompt from being read as a format directive.
				password = new String(console.readPassword("%s", prompt));
				retyped = new String(console.readPassword("%s", retypePrompt));
			}
			else
			{
				if (in == null)
				{
					in = new BufferedReader(new InputStreamReader(System.in));
				}
				System.out.print(prompt);
				password = in.readLine();
				System.out.print(retypePrompt);
				retyped = in.readLine();
				// End of input throws rather than asking again forever.
				if (password == null || retyped == null)
				{
					throw new IOException("no password given");
				}
			}
			if (password.equals(retyped))
			{
				return password;
			}
			// On a mismatch both entries are asked for again.
			System.out.println(mismatchMessage);
		}
	}
}
