/*
 * Walks forward over an ArgumentList by position without changing the list: peek looks ahead, the
 * get methods consume, and cut copies everything from the current position into a new list.
 */
package com.sydalia.javaperf.apl.plugin.command;

public class ArgumentCursor {
    public ArgumentCursor(
                ArgumentList argumentList) {
        this.argumentList = argumentList;
    }

    /**
     * The offset is relative to the position; past the end gives null.
     */
    public String peek(int offset) {
        String value = null;
        if (position + offset < argumentList.getArgumentCount()) {
            value = argumentList.get(position + offset);
        }
        return value;
    }

    public String get() {
        String value = null;
        if (position < argumentList.getArgumentCount()) {
            value = argumentList.get(position);
            position++;
        }
        return value;
    }

    /**
     * All or nothing: with fewer than n arguments left it returns null and the position stays put.
     * Example: 5 arguments, position 3, n 3 gives 3 + 2 = 5, which is not below 5, so null.
     */
    public String[] get(int n) {
        String[] value = null;
        if (position + (n - 1) < argumentList.getArgumentCount()) {
            value = new String[n];
            for (int i = 0; i < n; i++) {
                value[i] = argumentList.get(position + i);
            }
            position += n;
        }
        return value;
    }

    public ArgumentList cut() {
        return new ArgumentList(argumentList, position);
    }

    private final ArgumentList      argumentList;
    private       int               position;
}
