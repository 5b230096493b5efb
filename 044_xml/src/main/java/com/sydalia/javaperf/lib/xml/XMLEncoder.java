/*
 * Escapes and unescapes the five characters that XML reserves, using two parallel arrays in which
 * CHARACTERS[i] is written as ENTITIES[i].
 */
package com.sydalia.javaperf.lib.xml;

/**
 * Escapes the characters that XML text and attribute values reserve, and back.
 */
public abstract class XMLEncoder {
    /**
     * Must stay in the same order as the string searched in encode, because the index found there
     * selects the entity.
     */
    private static final String[] CHARACTERS = {"&", "<", ">", "\"", "'"};
    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

    /**
     * Null gives null.
     */
    public static String encode(String string) {
        if (string == null) return null;
        StringBuffer buffer = new StringBuffer(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // The position in this string is the index into ENTITIES; e.g. '<' sits at 1 and
            // becomes "&lt;".
            int index = "&<>\"'".indexOf(c);
            if (index < 0) {
                buffer.append(c);
            }
            else {
                buffer.append(ENTITIES[index]);
            }
        }
        return buffer.toString();
    }

    /**
     * Replaces the entities that encode writes; any other text is kept. Null gives null.
     */
    public static String unencode(String string) {
        if (string == null) return null;
        StringBuffer buffer = new StringBuffer(string.length());
        next:
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == '&') {
                for (int j = 0; j < ENTITIES.length; j++) {
                    if (string.startsWith(ENTITIES[j], i)) {
                        buffer.append(CHARACTERS[j]);
                        // Moves i onto the last character of the entity, so the loop's increment
                        // steps past it; decoding is one pass, so "&amp;lt;" gives "&lt;", not
                        // "<".
                        i += ENTITIES[j].length() - 1;
                        continue next;
                    }
                }
            }
            // An '&' that starts none of the entities is copied as it is.
            buffer.append(string.charAt(i));
        }
        return buffer.toString();
    }
}
