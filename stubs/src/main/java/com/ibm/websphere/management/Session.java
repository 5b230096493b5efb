/*
 * Stand-in for the WebSphere configuration session (no registry serves it). Only the members the
 * program calls.
 */
package com.ibm.websphere.management;

public class Session {
    public Session() {
    }
}
