/*
 * Opens a TCP socket to the host and port of a URL and exposes it as data streams. The constructor
 * throws an IOException when no network is connected or the URL cannot be parsed or reached. Every
 * such failure carries the same "URISyntaxException" message. The stream methods check mode before
 * opening, and setSocketOption maps numeric option codes onto Socket settings.
 */
package com.ea.android.eadroid.plugin.gcf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;

import unnamed.SocketEndpoint;

public final class SocketConnection implements SocketEndpoint {

    // 1 = read only, 2 = write only, 3 = read/write
    private int mode;
    private Socket socket;

    public SocketConnection(String url) throws IOException {
        // Read/write, so neither stream check below rejects a call.
        mode = 3;
        try {
            // This IOException is caught below and replaced, so callers see the same message as
            // for a bad URL.
            if (!isNetworkAvailable()) {
                throw new IOException("No avaliable connection.");
            }

            URI uri = new URI(url);
            socket = new Socket(uri.getHost(), uri.getPort());
            Log.d("SocketConnection", "Connection " + uri.toString() + " established.");
        } catch (Exception exception) {
            // The original exception is not attached, so its type and message are lost.
            throw new IOException("URISyntaxException");
        }
    }

    /**
     * Returns true only when the host's ConnectivityManager reports an active network that is
     * connected and in the CONNECTED state. A null manager, no active network or any exception
     * gives false.
     */
    private static boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = com.ea.android.eadroid.core.AppManager.getInstance().getHost().getConnectivityManager();

            if (manager != null) {
                NetworkInfo networkinfo = manager.getActiveNetworkInfo();
                if (networkinfo != null && networkinfo.isConnected() && networkinfo.getState() == android.net.NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception exception) {
            Log.v("error", exception.toString());
        }

        return false;
    }

    @Override
    public final void close() throws IOException {
        socket.close();
        // The address for this log is read after close. Because socket is then set to null, any
        // later call on this object throws NullPointerException.
        Log.d("SocketConnection", "Connection " + socket.getInetAddress().getHostAddress() + " close.");
        socket = null;
        System.gc();
    }

    @Override
    public final void setSocketOption(byte b, int i) throws SocketException {
        // b selects the option and i its value. Codes 0, 1 and 2 turn TCP_NODELAY, SO_LINGER and
        // SO_KEEPALIVE on when i is nonzero. Codes 3 and 4 set the receive and send buffer sizes
        // to i. Other codes are ignored.
        switch (b) {
            case 0: // '\0'
                boolean p1;
                if (i != 0) {
                    p1 = true;
                } else {
                    p1 = false;
                }
                socket.setTcpNoDelay(p1);
                break;
            case 1: // '\001'
                boolean p2;
                if (i != 0) {
                    p2 = true;
                } else {
                    p2 = false;
                }
                // Example: i = 5 enables linger for 5 seconds; i = 0 turns linger off.
                socket.setSoLinger(p2, i);
                break;
            case 2: // '\002'
                boolean p3;
                if (i != 0) {
                    p3 = true;
                } else {
                    p3 = false;
                }
                socket.setKeepAlive(p3);
                break;
            case 3: // '\003'
                // Socket throws IllegalArgumentException for a size of 0 or less, here and for the
                // send buffer.
                socket.setReceiveBufferSize(i);
                break;
            case 4: // '\004'
                socket.setSendBufferSize(i);
                break;
            default:
                break;
        }
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException {
        // Only write-only mode 2 is refused; read/write mode 3 passes.
        if (mode == 2) {
            throw new IOException("Connection is write only.");
        }

        Log.d("SocketConnection", "Connection " + socket.getInetAddress().getHostAddress() + " openInputStream.");
        // Each call wraps the socket's input stream again, and closing any wrapper closes the
        // socket itself.
        InputStream inputstream = socket.getInputStream();
        return new DataInputStream(inputstream);
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        if (mode == 1) {
            throw new IOException("Connection is read only.");
        }

        Log.d("SocketConnection", "Connection " + socket.getInetAddress().getHostAddress() + " openOutputStream.");
        OutputStream outputstream = socket.getOutputStream();
        return new DataOutputStream(outputstream);
    }
}
