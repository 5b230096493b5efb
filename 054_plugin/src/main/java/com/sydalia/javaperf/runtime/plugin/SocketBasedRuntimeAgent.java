package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.lib.io.InputStreamUtilities;
import com.sydalia.javaperf.lib.io.OutputStreamUtilities;
import com.sydalia.javaperf.lib.net.SocketUtilities;
import com.sydalia.javaperf.runtime.ClientType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

class SocketBasedRuntimeAgent extends AbstractRemoteRuntimeAgent {

    private final InetAddress host;
    private final int port;

    SocketBasedRuntimeAgent(InetAddress host, int port, ClientType clientType) {
        super(clientType);
        this.host = host;
        this.port = port;
    }

    protected ServerConnection createServerConnection() throws IOException { return new ServerConnectionImpl(); }

    public void dumpOn(PrintWriter out, String indent) {
        out.print(getClass().getName());
	out.println(" {");
	out.print(indent);
        out.print("remote ");
        out.print("jvm://");
        // getHostName may perform a reverse name lookup when the address was built from a literal
        // IP.
        out.print(host.getHostName());
        out.print(":");
        out.print(port);
        out.println(";");
        out.print(indent);
        out.println("}");
    }

    private class ServerConnectionImpl extends ServerConnection {

        /**
         * These fields stay null until connect succeeds.
         */
        private Socket socket;
        private ObjectInputStream in;
        private ObjectOutputStream out;

        /**
         * Does no I/O, so creating a connection cannot fail on the network; failures surface in
         * connect.
         */
        ServerConnectionImpl() throws IOException {
        }

        public void connect() throws IOException {
            socket = new Socket(host, port);
            // The output stream is built first because the ObjectInputStream constructor blocks
            // until it reads the peer's header. If both ends built their input stream first, each
            // would wait forever.
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush(); // send the stream header before waiting for the peer's
            in = new ObjectInputStream(socket.getInputStream());
            // Called last, so both streams are already set when the inherited connect runs.
            super.connect();
        }

        public ObjectInputStream getInputStream() { return in; }

        public ObjectOutputStream getOutputStream() { return out; }

        /**
         * The streams are closed before the socket they wrap.
         */
        public void close() {
            InputStreamUtilities.close(in);
            OutputStreamUtilities.close(out);
            SocketUtilities.close(socket);
        }

    }

}
