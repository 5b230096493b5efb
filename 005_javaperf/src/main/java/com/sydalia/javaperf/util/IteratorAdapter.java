package com.sydalia.javaperf.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A JavaTM Enumeration which converts a JavaTM Iterator.
 *
 */
public class IteratorAdapter implements Enumeration, Iterator {

    /**
     * Constructor.
     *
     * @param delegate Iterator this class wraps.
     */
    public IteratorAdapter(Iterator delegate) {
        this.delegate = delegate;
    }

    /**
     * Method to check if more elements are remaining.
     *
     * @return True if more elements are remaining.
     */
    public boolean hasNext() {
        // The next element is fetched lazily and cached, so repeated hasNext calls do not advance
        // the delegate.
        if (next == CONTINUE) {
            next = next0();
        }
        return (next != END);
    }

    /**
     * Method to get the next element in the iteration.
     *
     * @return The next element in the iteration.
     */
    public Object next() {
        // Once END has been seen, hasNext is false and next always throws.
        if (next == END) {
            throw new NoSuchElementException();
        }
        if (next == CONTINUE) {
            next = next0();
        }
        Object temp = next;
        // Clearing to CONTINUE makes the following call pull a new element.
        next = CONTINUE;

        return temp;
    }

    /**
     * Internal method to get the next value from the iterator.
     *
     * @return Next object from iterator.
     */
    private Object next0() {
        Object next = null;
        // Keeps pulling while filter returns CONTINUE, so filtered-out elements are skipped; a
        // null delegate behaves as an empty iteration.
        do {
            if (delegate != null && delegate.hasNext()) {
                next = filter(delegate.next());
            } else {
                next = END;
            }
        }
        while (next == CONTINUE);
        return next;
    }

    /**
     * Method to remove the current element from the iterator.
     */
    public void remove() {
        // remove acts on the delegate's last returned element, which after a lookahead in hasNext
        // may not be the element last returned here.
        if(null == delegate){
            throw new IllegalStateException();
        }
        delegate.remove();
    }

    /**
     * Method to check for more elements.
     *
     * @return True if more elements are in the iterator.
     */
    public boolean hasMoreElements() {
        return hasNext();
    }

    /**
     * Method to get the next element in the iteration.
     *
     * @return Next element in the iteration.
     */
    public Object nextElement() {
        return next();
    }

    /**
     * Method which is applied to every element in the iteration.
     * Can be used to do something to every element in the iteration, filter
     * Objects out of the iteration, or change the Object before it is being
     * returned.
     * <p>
     * This method can return CONTINUE to filter Objects out of the iteration
     * or END to short-circuit end the iterator.
     *
     * @param element Object in the interator.
     *
     * @return Object.
     */
    protected Object filter(Object element) {
        return element;
    }

    /** Token used for filter methods. */
    protected static final Object CONTINUE = new Object() {};

    /** Token used for filter methods. */
    protected static final Object END = new Object() {};
    /** The iterator we are wrapping. */
    protected Iterator delegate;

    /** Token holder. */
    private Object  next = CONTINUE;
}
