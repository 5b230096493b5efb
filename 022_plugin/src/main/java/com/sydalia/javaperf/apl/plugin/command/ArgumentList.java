/*
 * Wraps a linked list of argument strings, with constructors that copy from arrays, lists or other
 * ArgumentLists, optionally starting at a position and taking at most n items, plus methods to
 * read, edit and export them. Constructors and add copy elements in, and toList and toArguments
 * copy them out, so no caller holds the inner list.
 */
package com.sydalia.javaperf.apl.plugin.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ArgumentList {
    public ArgumentList() {
        super();
    }

    /**
     * A null array yields an empty list.
     */
    public ArgumentList(
                String[] argument) {
        if (null != argument) {
            this.arguments.addAll(Arrays.asList(argument));
        }
    }

    /**
     * Copies from position to the end; a position at or past the length yields an empty list.
     */
    public ArgumentList(
                String[] argument,
                int      position) {
        if (null != argument) {
            for (int i = position, c = argument.length; i < c; i++) {
                this.arguments.add(argument[i]);
            }
        }
    }

    public ArgumentList(
                List argument) {
        if (null != argument) {
            this.arguments.addAll(argument);
        }
    }

    public ArgumentList(
                ArgumentList argument) {
        this.arguments.addAll(argument.arguments);
    }

    public ArgumentList(
                ArgumentList argument,
                int          position) {
        for (int i = position, c = argument.arguments.size(); i < c; i++) {
            this.arguments.add(argument.arguments.get(i));
        }
    }

    /**
     * Takes at most n items from position, clamped to the source size. Example: source size 5,
     * position 3, n 4 gives min(5, 7) = 5, so items 3 and 4.
     */
    public ArgumentList(
                ArgumentList argument,
                int          position,
                int          n) {
        for (int i = position,
                 c = Math.min(argument.arguments.size(), position + n);
                i < c; i++) {
            this.arguments.add(argument.arguments.get(i));
        }
    }

    public int getArgumentCount() {
        return arguments.size();
    }

    public Iterator iterator() {
        return arguments.iterator();
    }

    /**
     * Out-of-range indexes, negative ones included, return null here, whereas set, remove and
     * indexed add rely on List and throw for them.
     */
    public String get(
                int index) {
        String argument = null;
        if ((0 <= index) && (index < arguments.size())) {
            argument = (String) arguments.get(index);
        }
        return argument;
    }

    public void set(
                int index, String element) {
        arguments.set(index, element);
    }

    public String remove(
                int index) {
        return (String) arguments.remove(index);
    }

    public void clear() {
        arguments.clear();
    }

    public void add(
                String argument) {
        arguments.add(argument);
    }

    public void add(
                String[] argument) {
        this.arguments.addAll(Arrays.asList(argument));
    }

    public void add(
                ArgumentList argument) {
        this.arguments.addAll(argument.arguments);
    }

    public void add(
                int index, String argument) {
        arguments.add(index, argument);
    }

    public void add(
                int index, String[] argument) {
        this.arguments.addAll(index, Arrays.asList(argument));
    }

    public void add(
                int index, ArgumentList argument) {
        this.arguments.addAll(index, argument.arguments);
    }

    /**
     * Returns a new array in list order.
     */
    public String[] toArguments() {
        return (String[]) arguments.toArray(new String[arguments.size()]);
    }

    public List toList() {
        return new ArrayList(arguments);
    }

    public String toString() {
        return arguments.toString();
    }

    private final List arguments = new LinkedList();
}
