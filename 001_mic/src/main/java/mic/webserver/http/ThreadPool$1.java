/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package mic.webserver.http;

class ThreadPool$1 {}
