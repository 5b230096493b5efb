/*
 * Parses a version pattern into parts, splitting on '.' and keeping '*', '-' and '+' as separate
 * one-character parts. matches checks a Version against those parts. A trailing "+" makes the
 * pattern a lower bound and a trailing "-" an upper bound; otherwise each pattern part must equal
 * the version's part. Parts are compared by the private compare, which orders digit strings
 * numerically and ranks them above text.
 */
package com.sydalia.javaperf.plugin;

import java.util.ArrayList;
import java.util.List;

public class VersionPattern {
    public VersionPattern(String version) {
        int length = version.length();
        // Tracing "1.2+": the scan stops at '.' and adds "1". The next scan starts past the
        // period, stops at '+', and adds "2" and then "+". The result is [1, 2, +]. Setting pos to
        // end lets the loop's ++pos step over the delimiter.
        for(int pos = 0; pos < length; ++pos) {
            char ch = version.charAt(pos);
            int end = pos;
            for(; end < length; ++end) {
                ch = version.charAt(end);
                if(ch == '.' || ch == '*' || ch == '-' || ch == '+') {
                    break;
                }
            }
            // Adjacent delimiters, as in "1..2", add no empty part.
            if(end > pos) {
                parts.add(version.substring(pos, end));
            }
            // Periods are dropped. When the scan reaches the end without meeting a delimiter, ch
            // is the last ordinary character, so nothing extra is added.
            if(ch == '*' || ch == '-' || ch == '+') {
                parts.add(version.substring(end, end + 1));
            }
            pos = end;
        }
    }
    public boolean isLowerBound() {
        return parts.size() > 0 && "+".equals(parts.get(parts.size() - 1));
    }
    public boolean isUpperBound() {
        return parts.size() > 0 && "-".equals(parts.get(parts.size() - 1));
    }
    public boolean matches(Version version) {
        boolean result = true;
        // The trailing "+" is left out. The first version part above its pattern part accepts the
        // version, one below rejects it, and equal parts move on. So "1.2+" accepts 1.3 and 1.2.5
        // but rejects 1.1.9 and 1.
        if(isLowerBound()) {
            for(int current = 0; result && current < parts.size() - 1; ++current) {
                String part = version.getPart(current);
                if(part == null) {
                    result = false;
                }
                else {
                    int difference = compare(part, ((String)parts.get(current)));
                    if(difference > 0) {
                        break;
                    }
                    if(difference < 0) {
                        result = false;
                    }
                }
            }
        }
        else if(isUpperBound()) {
            for(int current = 0; result && current < parts.size() - 1; ++current) {
                String part = version.getPart(current);
                if(part == null) {
                    result = false;
                }
                else {
                    int difference = compare(part, ((String)parts.get(current)));
                    if(difference < 0) {
                        break;
                    }
                    if(difference > 0) {
                        result = false;
                    }
                }
            }
        }
        else {
            // Only the pattern's own parts are checked, so "1.2" also matches 1.2.7, acting as a
            // prefix.
            for(int current = 0; result && current < parts.size(); ++current) {
                String part = version.getPart(current);
                if(part == null) {
                    result = false;
                }
                else {
                    int difference = compare(part, ((String)parts.get(current)));
                    if(difference != 0) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
    private int compare(String lhs, String rhs) {
        int difference;
        if(isInteger(lhs)) {
            if(isInteger(rhs)) {
                // Both parts are numeric, so "10" minus "9" gives 1. A digit string beyond int
                // range makes parseInt throw NumberFormatException.
                difference = Integer.parseInt(lhs) - Integer.parseInt(rhs);
            }
            else {
                // A numeric part ranks above a non-numeric one, so "10" is greater than "beta".
                difference = 1;
            }
        }
        else {
            if(isInteger(rhs)) {
                difference = -1;
            }
            else {
                difference = lhs.compareTo(rhs);
            }
        }
        return difference;
    }
    private boolean isInteger(String string) {
        int length = string.length();
        // An empty part, such as the one produced by an empty version string, counts as text, not
        // as a number.
        if(length == 0) {
            return false;
        }
        for(int current = 0; current < length; ++current) {
            if(!Character.isDigit(string.charAt(current))) {
                return false;
            }
        }
        return true;
    }
    public String toString() {
        return parts.toString();
    }
    private final List parts = new ArrayList();
}
