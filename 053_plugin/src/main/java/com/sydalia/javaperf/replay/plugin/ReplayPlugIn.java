/*
 * Declares the replay plug-in, taking all its behaviour from AbstractPlugIn.
 */
package com.sydalia.javaperf.replay.plugin;

import com.sydalia.javaperf.plugin.AbstractPlugIn;

public class ReplayPlugIn extends AbstractPlugIn {
}
