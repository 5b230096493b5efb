package com.sydalia.infra.dialogs;

/**
 * Constants shared by the dialogs.
 */
public final class DialogsConsts
{
	/** The characters besides letters and digits that a dialog's names and values may hold; '*' is the rules' wildcard, stored as '%'. */
	private static final char[] VALID_CHARS = { '_', '-', '.', ' ', '*' };

	private DialogsConsts()
	{
	}

	public static char[] getValidChars()
	{
		// Returns a copy, so callers cannot change the shared array.
		return VALID_CHARS.clone();
	}
}
