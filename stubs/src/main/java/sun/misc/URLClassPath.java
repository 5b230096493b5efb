/*
 * Stand-in for the JDK 8 internal class sun.misc.URLClassPath, for compiling only: javac's
 * release 8 does not show it. The runtime jar tool's RuntimeReporter names it in its method
 * signatures and runs only inside a JDK 8 runtime jar, where the real class stands.
 */
package sun.misc;

public class URLClassPath
{
}
