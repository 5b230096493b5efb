package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * A value of a closed set of codes (os types, technologies, statuses and the like). Two codes are
 * equal when they hold the same code in the same set, the set being told by the resource prefix. The text shown for a code is the
 * resource of getResourceTextPrefix() followed by the code.
 */
public class Code implements Serializable {
	/** Stands for every value of a set, for example in a filter. */
	public static final Code ALL = new Code("ALL");

	/**
	 * These are the element and attribute names that getRowset writes.
	 */
	public static final String ROWSET = "rowset";
	public static final String ROW = "row";
	public static final String CODE = "CODE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DEFAULT = "default";

	private String m_code;

	/**
	 * Leaves the code null: toString then returns null and hashCode returns 0.
	 */
	public Code() {
	}

	public Code(String code) {
		m_code = code;
	}

	public String getCode() {
		return m_code;
	}

	protected void setCode(String code) {
		m_code = code;
	}

	/**
	 * @return the prefix of the resources that hold the texts of this set's codes
	 */
	protected String getResourceTextPrefix() {
		return "IN_CODE_";
	}

	/**
	 * @return the part of the resource name that follows the prefix
	 */
	protected String getCodeForTranslation() {
		return m_code;
	}

	public String getResourceText() throws PssInternalException {
		return getResourceText(UiLanguage.DEFAULT);
	}

	/**
	 * @return the text of this code in the language; the code itself when no resource holds one
	 */
	public String getResourceText(UiLanguage language) throws PssInternalException {
		// The resource name is the prefix followed by the code, for example "IN_AGENT_STATUS_" +
		// "START".
		String text = new UiMessageConstants(language).getConstantNotSafe(getResourceTextPrefix() + getCodeForTranslation());
		if (text == null) {
			return m_code;
		}
		return text;
	}

	/**
	 * @return a rowset of the codes, a row each with its code and text; the row of the
	 * selected code, when given, is marked as the default
	 */
	public static Element getRowset(String rootName, UiLanguage language, Code selected, List<? extends Code> codes) throws PssInternalException {
		// With no root name, the element is named "rowset".
		Element rowset = new Element(rootName == null ? ROWSET : rootName);
		for (Code code : codes) {
			Element row = new Element(ROW);
			row.addContent(new Element(CODE).setText(code.getCode()));
			row.addContent(new Element(DESCRIPTION).setText(code.getResourceText(language)));
			// A null selected code never matches, so no row is then marked as the default.
			if (code.equals(selected)) {
				row.setAttribute(DEFAULT, Boolean.TRUE.toString());
			}
			rowset.addContent(row);
		}
		return rowset;
	}

	public static Element getRowset(String rootName, UiLanguage language, Code selected, Code... codes) throws PssInternalException {
		return getRowset(rootName, language, selected, Arrays.asList(codes));
	}

	public static void printRowset(String rootName, PrintStream out, UiLanguage language, Code selected, Code... codes) throws PssInternalException {
		out.println(new XmlPrinter(getRowset(rootName, language, selected, codes)).toString());
	}

	/**
	 * A code equals a code of the same kind with the same value, or the value's own text.
	 */
	public boolean equals(Object object) {
		if (object instanceof String) {
			// The match against a String only works one way: code.equals("START") can be true
			// while "START".equals(code) is false.
			return object.equals(m_code);
		}
		// Codes of different sets are unequal even with the same code text, though their hash
		// codes match.
		if (!(object instanceof Code) || !((Code) object).getResourceTextPrefix().equals(getResourceTextPrefix())) {
			return false;
		}
		String code = ((Code) object).m_code;
		return m_code == null ? code == null : m_code.equals(code);
	}

	public int hashCode() {
		// Hashes only the code text, which stays consistent with equals because equal codes share
		// their text.
		return m_code == null ? 0 : m_code.hashCode();
	}

	public String toString() {
		return m_code;
	}
}
