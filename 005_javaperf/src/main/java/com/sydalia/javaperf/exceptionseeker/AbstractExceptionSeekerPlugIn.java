/*
 * Gives subclasses in any package a protected constructor that reaches ExceptionSeekerPlugIn's
 * package-private one.
 */
package com.sydalia.javaperf.exceptionseeker;

public abstract class AbstractExceptionSeekerPlugIn extends ExceptionSeekerPlugIn {

    protected AbstractExceptionSeekerPlugIn() {
    }

}
