/*
 * Compares two codes by the texts that Code.getResourceText gives in the language fixed at
 * construction, so a code without a resource sorts by its own code value.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Comparator;

/**
 * Orders codes by their text in a language, ignoring case.
 */
public class CodeResourceComparator implements Comparator<Code>
{
	private UiLanguage m_language;

	public CodeResourceComparator(UiLanguage language)
	{
		m_language = language;
	}

	public int compare(Code a, Code b)
	{
		try
		{
			return a.getResourceText(m_language).compareToIgnoreCase(b.getResourceText(m_language));
		}
		catch (PssInternalException e)
		{
			// Comparator.compare cannot throw a checked exception, so a failed text lookup is
			// rethrown unchecked.
			throw new PssInternalRuntimeException(e, "error comparing codes");
		}
	}
}
