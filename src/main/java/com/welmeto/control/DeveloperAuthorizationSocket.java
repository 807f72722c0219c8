/*
 * Binds a LocalSocket to the given name and wraps its descriptor in a LocalServerSocket whose
 * accept() hands out incoming connections. close() tears down the bound socket (input, output,
 * then close) before closing the server, and only the first call does anything.
 */
package com.welmeto.control;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.Closeable;
import java.io.IOException;

/** Local server socket on a bound name; closing shuts the bound socket down before the server. */
final class DeveloperAuthorizationSocket implements Closeable {
    private final LocalSocket owner;
    private final LocalServerSocket server;
    private boolean closed;

    /**
     * If binding or wrapping fails, the bound socket is shut down and closed before the original
     * exception is rethrown, so the name is not left held.
     */
    DeveloperAuthorizationSocket(String name) throws IOException {
        LocalSocket owner = new LocalSocket();
        try {
            owner.bind(new LocalSocketAddress(name));
            server = new LocalServerSocket(owner.getFileDescriptor());
            this.owner = owner;
        } catch (IOException | RuntimeException failure) {
            closeConnection(owner);
            throw failure;
        }
    }

    LocalSocket accept() throws IOException {
        return server.accept();
    }

    @Override public synchronized void close() {
        // Together with synchronized, this flag turns every later close() into a no-op.
        if (closed) return;
        closed = true;
        // Shut down the bound socket before closing the server.
        closeConnection(owner);
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Each step runs even if an earlier one throws, because each IOException is swallowed on its
     * own. A null connection is ignored.
     */
    static void closeConnection(LocalSocket connection) {
        if (connection == null) return;
        try {
            connection.shutdownInput();
        } catch (IOException ignored) {
        }
        try {
            connection.shutdownOutput();
        } catch (IOException ignored) {
        }
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }
}
