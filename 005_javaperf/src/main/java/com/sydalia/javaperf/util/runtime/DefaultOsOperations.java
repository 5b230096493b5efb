package com.sydalia.javaperf.util.runtime;

/**
 * The OS operations of every platform but Windows, which the base class already provides.
 */
class DefaultOsOperations extends OsOperations {
}
