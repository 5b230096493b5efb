package com.sydalia.pulse.pushMetrics;

import java.util.regex.Pattern;

/**
 * An SQL LIKE pattern: % stands for any run of characters, _ for one character, and the escape
 * character makes the character after it stand for itself.
 */
public class Like
{
    private Pattern m_pattern;

    public Like(String likePattern, char escapeChar, boolean ignoreCase)
    {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < likePattern.length(); i++) {
            char c = likePattern.charAt(i);
            // An escape character in the last position has nothing after it, so it is not an
            // escape and goes through the checks below.
            if (c == escapeChar && i + 1 < likePattern.length()) {
                regex.append(Pattern.quote(String.valueOf(likePattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Quoting each literal stops regex metacharacters such as . or ( from taking
                // effect.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks too, and UNICODE_CASE extends case folding beyond
        // ASCII.
        m_pattern = Pattern.compile(regex.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
    }

    /**
     * @return true when the whole value matches the pattern
     */
    public boolean compare(String value)
    {
        // matches() requires the whole value to match, as LIKE does; a null value never matches.
        return value != null && m_pattern.matcher(value).matches();
    }
}
