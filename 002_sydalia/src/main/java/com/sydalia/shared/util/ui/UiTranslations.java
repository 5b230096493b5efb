package com.sydalia.shared.util.ui;

/**
 * Counts the constants expanded in one text, so that constants that refer to each other end
 * after a fixed number of expansions instead of looping.
 */
public class UiTranslations
{
	private static final int MAX_TRANSLATIONS = 100;

	private int m_translations = 0;

	/**
	 * @return whether another expansion is allowed; each call counts one
	 */
	public boolean anotherTranslation()
	{
		// Post-increment: the first 100 calls return true, the 101st and every later one false.
		return m_translations++ < MAX_TRANSLATIONS;
	}
}
