/*
 * Encodes int and long values as short strings for use in file names and decodes them back. A
 * value is cut into 6-bit digits from the low end: 0-9 become '0'-'9', 10-35 'a'-'z', 36-60
 * 'A'-'Y', and 61-63 the two-character escapes "Z0", "Z1" and "Z2". A leading character, base plus
 * the character count minus one, tells the decoder how many characters follow. Each encoder has a
 * String-returning and a StringBuffer-appending form with identical bodies, and each decoder has a
 * String and a char[] form.
 */
package com.sydalia.javaperf.instrument.planner;

public class BaseFile64Codec {
    /**
     * Command-line check: the first argument names the direction (itof, ltof, ftoi, ftol), the
     * first character of the second is the base, and the third is the number or encoded string;
     * the result goes to standard error, and missing arguments for a named command throw.
     */
    public static void main(String[] arguments) {
        if(arguments[0].equals("itof")) {
            System.err.println(toFilename(arguments[1].charAt(0), Integer.parseInt(arguments[2])));
        }
        if(arguments[0].equals("ltof")) {
            System.err.println(toFilename(arguments[1].charAt(0), Long.parseLong(arguments[2])));
        }
        if(arguments[0].equals("ftoi")) {
            System.err.println(toInt(arguments[1].charAt(0), arguments[2]));
        }
        if(arguments[0].equals("ftol")) {
            System.err.println(toLong(arguments[1].charAt(0), arguments[2]));
        }
    }
    /**
     * With base 'a', 100 splits into the digits 36 then 1, so the characters are "1A", count is 2
     * and the result is "b1A"; 61 becomes "bZ0" because its escape counts as two characters.
     */
    public static String toFilename(char base, int value) {
        // Fourteen is enough: 32 bits need at most six digits of at most two characters each, plus
        // the prefix, which makes 13.
        final char[] chars = new char[14];

        int count = 0, i = chars.length;
        // A do-while, so zero still yields one digit, "0", after the prefix.
        do {
            final int v = value & 0x3f;

            if(v <= 0x9) {
                chars[--i] = (char)(((int)'0'-0x0)+(v-0x0));
                // Unsigned shift, so a negative value ends after at most six digits instead of
                // looping on sign bits.
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x23) {
                chars[--i] = (char)((int)'a'+(v-0xa));
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x3c) {
                chars[--i] = (char)((int)'A'+(v-0x24));
                value >>>= 6;
                ++count;
            }
            else if(v == 0x3d) {
                chars[--i] = '0';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3e) {
                chars[--i] = '1';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3f) {
                chars[--i] = '2';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
        } while (value != 0);
        // count holds characters, not digits, so the prefix gives the decoder the exact length of
        // what follows.
        chars[--i] = (char)(base+(count-1));

        return new String(chars, i, chars.length-i);
    }   
    /**
     * Same encoding as the String form, appended to out instead of returned.
     */
    public static void toFilename(char base, int value, StringBuffer out) {
        final char[] chars = new char[14];

        int count = 0, i = chars.length;
        do {
            final int v = value & 0x3f;

            if(v <= 0x9) {
                chars[--i] = (char)(((int)'0'-0x0)+(v-0x0));
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x23) {
                chars[--i] = (char)((int)'a'+(v-0xa));
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x3c) {
                chars[--i] = (char)((int)'A'+(v-0x24));
                value >>>= 6;
                ++count;
            }
            else if(v == 0x3d) {
                chars[--i] = '0';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3e) {
                chars[--i] = '1';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3f) {
                chars[--i] = '2';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
        } while (value != 0);
        chars[--i] = (char)(base+(count-1));

        out.append(chars, i, chars.length-i);
    }
    /**
     * A null string decodes as 0.
     */
    public static int toInt(char base, String string) {
        return toInt(base, string, 0, string != null ? string.length() : 0);
    }
    /**
     * length covers the prefix too; null or a length of one or less returns 0. The prefix claims
     * 1+(first-base) characters, capped at length-1 so a short string stops early.
     */
    public static int toInt(char base, String string, int offset, int length) {
        if(length > 1 && string != null) {
            int i = offset, count = 1+(string.charAt(i++)-base);
            count = Math.min(count, length-1);
            int value = 0;

            for(int j = 1; j <= count; ++j) {
                int v = 0;
                char c = string.charAt(i++);
                // A 'Z' consumes one more character and adds 61 to the digit, and ++j keeps the
                // loop counting characters as the encoder did; e.g. "bZ0" with base 'a' yields 61
                // in one pass.
                while(c == 'Z') {
                    c = string.charAt(i++); ++j;
                    v += 0x3d;
                }
                if(c >= '0' && c <= '9') {
                    v += c-'0';
                }
                else if(c >= 'a' && c <='z') {
                    v += (c-'a')+0xa;
                }
                else {
                    v += (c-'A')+0x24;
                }
                // Digits arrive most significant first; in an int, digits beyond the sixth shift
                // the high bits out.
                value = (value << 6) | v;
            }
            return value;
        }
        return 0;
    }
    public static int toInt(char base, char[] chars) {
        return toInt(base, chars, 0, chars != null ? chars.length : 0);
    }
    /**
     * Same as the String form; j counts from 0 here and from 1 there, giving the same number of
     * passes.
     */
    public static int toInt(char base, char[] chars, int offset, int length) {
        if(length > 1 && chars != null) {
            int i = offset, count = 1+(chars[i++]-base);
            count = Math.min(count, length-1);
            int value = 0;

            for(int j = 0; j < count; ++j) {
                int v = 0;
                char c = chars[i++];
                while(c == 'Z') {
                    c = chars[i++]; ++j;
                    v += 0x3d;
                }
                if(c >= '0' && c <= '9') {
                    v += c-'0';
                }
                else if(c >= 'a' && c <='z') {
                    v += (c-'a')+0xa;
                }
                else {
                    v += (c-'A')+0x24;
                }
                value = (value << 6) | v;
            }
            return value;
        }
        return 0;
    }
    /**
     * Long form of the int encoder; 64 bits need at most eleven digits, so 26 characters cover 22
     * plus the prefix.
     */
    public static String toFilename(char base, long value) {
        final char[] chars = new char[26];

        int count = 0, i = chars.length;
        do {
            final int v = (int)(value & 0x3f);

            if(v <= 0x9) {
                chars[--i] = (char)(((int)'0'-0x0)+(v-0x0));
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x23) {
                chars[--i] = (char)((int)'a'+(v-0xa));
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x3c) {
                chars[--i] = (char)((int)'A'+(v-0x24));
                value >>>= 6;
                ++count;
            }
            else if(v == 0x3d) {
                chars[--i] = '0';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3e) {
                chars[--i] = '1';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3f) {
                chars[--i] = '2';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
        } while (value != 0);
        chars[--i] = (char)(base+(count-1));

        return new String(chars, i, chars.length-i);
    }   
    /**
     * Appending form of the long encoder.
     */
    public static void toFilename(char base, long value, StringBuffer out) {
        final char[] chars = new char[26];

        int count = 0, i = chars.length;
        do {
            final int v = (int)(value & 0x3f);

            if(v <= 0x9) {
                chars[--i] = (char)(((int)'0'-0x0)+(v-0x0));
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x23) {
                chars[--i] = (char)((int)'a'+(v-0xa));
                value >>>= 6;
                ++count;
            }
            else if(v <= 0x3c) {
                chars[--i] = (char)((int)'A'+(v-0x24));
                value >>>= 6;
                ++count;
            }
            else if(v == 0x3d) {
                chars[--i] = '0';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3e) {
                chars[--i] = '1';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
            else if(v == 0x3f) {
                chars[--i] = '2';
                chars[--i] = 'Z';
                value >>>= 6;
                count += 2;
            }
        } while (value != 0);
        chars[--i] = (char)(base+(count-1));

        out.append(chars, i, chars.length-i);
    }
    public static long toLong(char base, String string) {
        return toLong(base, string, 0, string != null ? string.length() : 0);
    }
    /**
     * Same as the int decoder but builds a long, so up to eleven digits keep all their bits.
     */
    public static long toLong(char base, String string, int offset, int length) {
        if(length > 1 && string != null) {
            int i = offset, count = 1+(string.charAt(i++)-base);
            count = Math.min(count, length-1);
            long value = 0;

            for(int j = 1; j <= count; ++j) {
                int v = 0;
                char c = string.charAt(i++);
                while(c == 'Z') {
                    c = string.charAt(i++); ++j;
                    v += 0x3d;
                }
                if(c >= '0' && c <= '9') {
                    v += c-'0';
                }
                else if(c >= 'a' && c <='z') {
                    v += (c-'a')+0xa;
                }
                else {
                    v += (c-'A')+0x24;
                }
                value = (value << 6) | v;
            }
            return value;
        }
        return 0;
    }
    public static long toLong(char base, char[] chars) {
        return toLong(base, chars, 0, chars != null ? chars.length : 0);
    }
    /**
     * char[] form of the long decoder, with the same pass count as the String form.
     */
    public static long toLong(char base, char[] chars, int offset, int length) {
        if(length > 1 && chars != null) {
            int i = offset, count = 1+(chars[i++]-base);
            count = Math.min(count, length-1);
            long value = 0;

            for(int j = 0; j < count; ++j) {
                int v = 0;
                char c = chars[i++];
                while(c == 'Z') {
                    c = chars[i++]; ++j;
                    v += 0x3d;
                }
                if(c >= '0' && c <= '9') {
                    v += c-'0';
                }
                else if(c >= 'a' && c <='z') {
                    v += (c-'a')+0xa;
                }
                else {
                    v += (c-'A')+0x24;
                }
                value = (value << 6) | v;
            }
            return value;
        }
        return 0;
    }
}
