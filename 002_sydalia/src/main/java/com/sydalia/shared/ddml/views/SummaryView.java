/*
 * Turns a copy of a statistics view into a single summary level by swapping the level letter in
 * its name and in the matching identifiers of its query.
 */
package com.sydalia.shared.ddml.views;

import com.sydalia.shared.util.string.StringUtil;

import org.jdom.Element;

/**
 * A summary-level copy of a statistics view.
 *
 */
public class SummaryView extends View {

	public SummaryView(Element inputView) {

		super(inputView);
	}

	void setSummaryLevel(String inputLevelLiteral) {

		// This is read before setName so that the old level letter is kept for the query search.
		String currentSuffix = getName().substring(getName().length() - 1);

		setName(StringUtil.replaceSuffix(getName(), inputLevelLiteral));

		// Now update the level suffix in the query
		String currentAsQuery = getAsQuery();

		String lookForString = "_" + currentSuffix;

		int currLocation = 0;
		int patternLocation;

		while(currLocation < currentAsQuery.length() &&
			  (patternLocation = currentAsQuery.indexOf(
					lookForString, currLocation)) >= 0) {

			// A match counts only at the end of the query or before a character that is not a
			// letter or digit, so with suffix H and literal D, "T_H, T_HX" becomes "T_D, T_HX".
			if(patternLocation + lookForString.length() <
			   currentAsQuery.length()) {

				char nextChar = currentAsQuery.charAt(patternLocation +
					lookForString.length());

				// Only replace where the suffix ends an identifier
				if(!Character.isLetterOrDigit(nextChar)) {

					currentAsQuery = currentAsQuery.substring(0, patternLocation +
							"_".length()) +
							inputLevelLiteral +
							currentAsQuery.substring(patternLocation + lookForString.length());
				}
			}
			else {

				currentAsQuery = currentAsQuery.substring(0, patternLocation +
						"_".length()) +
						inputLevelLiteral;
			}

			currLocation = patternLocation + lookForString.length();
		}

		setAsQuery(currentAsQuery);
	}
}
