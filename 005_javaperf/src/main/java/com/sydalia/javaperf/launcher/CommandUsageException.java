package com.sydalia.javaperf.launcher;

/**
 * Marks a failure caused by missing or wrong launcher input. Each constructor passes straight to
 * the matching CommandException one.
 */
class CommandUsageException extends CommandException {

    private static final long serialVersionUID = 1L;

    /*
     ******************************************************
     * Constructor
     ******************************************************
     */

    /**
     * Create a new instance
     */
    CommandUsageException(String key) {
        super(key);
    }

    /**
     * Create a new instance
     */
    CommandUsageException(String key, Object arg) {
        super(key, arg);
    }

    /**
     * Create a new instance
     */
    CommandUsageException(String key, Object[] args) {
        super(key, args);
    }

    /**
     * Create a new instance
     * @param nested nested error object
     */
    CommandUsageException(Throwable nested) {
        // As in the parent, the nested error becomes a message parameter and is not kept as the
        // cause.
        super(nested);
    }

    /**
     * Create a new instance
     */
    CommandUsageException(Throwable nested, String key) {
        super(nested, key);
    }

    /**
     * Create a new instance
     */
    CommandUsageException(Throwable nested, String key, Object arg) {
        super(nested, key, arg);
    }

    /**
     * Create a new instance
     */
    CommandUsageException(Throwable nested, String key, Object[] args) {
        super(nested, key, args);
    }

}
