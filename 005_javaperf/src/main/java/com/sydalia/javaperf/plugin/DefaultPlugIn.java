package com.sydalia.javaperf.plugin;

/**
 * The plug-in of a plug-in directory that names no plug-in class: activating it loads the
 * plug-ins that extend it.
 */
final class DefaultPlugIn extends AbstractPlugIn {
}
