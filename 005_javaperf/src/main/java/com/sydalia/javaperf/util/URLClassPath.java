package com.sydalia.javaperf.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

/**
 * Finds the resources of a list of directory and jar URLs, with the code source and manifest that
 * a class loader needs to define a class. It takes the place of the JDK's private
 * sun.misc.URLClassPath, which javac for release 8 does not show and Java 9 and later do not have.
 */
public final class URLClassPath {
    /**
     * A class path of the given URLs.
     */
    public URLClassPath(URL[] urls) {
        // With a null parent only the bootstrap loader sits above; getResource uses findResource,
        // which reads only these URLs.
        this(new URLClassLoader(urls, null));
    }

    /**
     * The class path of a loader, as it grows: only the loader's own URLs, not its parent's.
     */
    public URLClassPath(URLClassLoader loader) {
        this.loader = loader;
    }

    public URL[] getURLs() {
        return loader.getURLs();
    }

    /**
     * Returns the resource of that name on this class path only (no parent loader), or null.
     * @param check unused; kept for the callers' form.
     */
    public Resource getResource(String name, boolean check) {
        // Unlike getResource, findResource never asks the parent loader.
        URL url = loader.findResource(name);
        if (url == null) {
            return null;
        }
        URL[] urls = loader.getURLs();
        URL codeSourceURL = null;
        String found = url.toExternalForm();
        // The first listed URL that prefixes the resource is its code source; it stays null when
        // none matches.
        for (int i = 0; i < urls.length && codeSourceURL == null; i++) {
            String base = urls[i].toExternalForm();
            // A directory resource starts with its base URL; a jar entry comes back as "jar:" +
            // base + "!/" + name.
            if (found.startsWith(base) || found.startsWith("jar:" + base + "!/")) {
                codeSourceURL = urls[i];
            }
        }
        return new Resource(url, codeSourceURL);
    }

    private final URLClassLoader loader;

    /**
     * A resource found on a {@link URLClassPath}.
     */
    public static final class Resource {
        Resource(URL url, URL codeSourceURL) {
            this.url = url;
            this.codeSourceURL = codeSourceURL;
        }

        public URL getURL() {
            return url;
        }

        public URL getCodeSourceURL() {
            return codeSourceURL;
        }

        public InputStream getInputStream() throws IOException {
            return getConnection().getInputStream();
        }

        /**
         * The manifest of the jar that holds the resource, or null for a directory.
         */
        public Manifest getManifest() throws IOException {
            URLConnection connection = getConnection();
            return connection instanceof JarURLConnection ? ((JarURLConnection) connection).getManifest() : null;
        }

        public byte[] getBytes() throws IOException {
            InputStream in = getInputStream();
            try {
                byte[] bytes = new byte[4096];
                int count = 0;
                // The buffer doubles as soon as it fills, so read is never asked for zero bytes,
                // which would return 0 and loop forever.
                for (int n; (n = in.read(bytes, count, bytes.length - count)) >= 0;) {
                    count += n;
                    if (count == bytes.length) {
                        byte[] more = new byte[bytes.length * 2];
                        System.arraycopy(bytes, 0, more, 0, count);
                        bytes = more;
                    }
                }
                // Trims the buffer to the bytes actually read; an empty resource gives an empty
                // array.
                byte[] result = new byte[count];
                System.arraycopy(bytes, 0, result, 0, count);
                return result;
            } finally {
                in.close();
            }
        }

        /**
         * The signers of a jar entry, known once its bytes have been read; null for a directory.
         */
        public Certificate[] getCertificates() {
            try {
                URLConnection connection = getConnection();
                // A jar entry's signers are known only after its bytes were read through this same
                // connection, so call getBytes first.
                return connection instanceof JarURLConnection ? ((JarURLConnection) connection).getCertificates() : null;
            } catch (IOException e) {
                // A connection that cannot be opened gives null, the same as a directory.
                return null;
            }
        }

        /**
         * One connection per resource, shared by the stream, manifest and certificates;
         * synchronized so that concurrent callers open only one.
         */
        private synchronized URLConnection getConnection() throws IOException {
            if (connection == null) {
                connection = url.openConnection();
            }
            return connection;
        }

        private final URL url;

        private final URL codeSourceURL;

        private URLConnection connection;
    }
}
