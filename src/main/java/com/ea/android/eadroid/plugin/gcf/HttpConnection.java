/*
 * Wraps HttpURLConnection behind the HttpEndpoint interface. The constructor checks connectivity
 * first. If the URL's host starts with "10." and a colon follows, it sets a process-wide proxy;
 * otherwise it opens the connection at once with input, output and a 10 s connect timeout. In the
 * proxy case no connection object exists until setRequestProperty receives X-Online-Host, which
 * rebuilds the URL against that host and opens it. Header, stream and response calls all go
 * through the connection field.
 */
package com.ea.android.eadroid.plugin.gcf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Properties;

import unnamed.HttpEndpoint;

public final class HttpConnection implements HttpEndpoint {

    private URL url;
    /**
     * Set to 3 in the constructor; setRequestProperty only skips enabling output when it is 1.
     */
    private int accessMode;
    /**
     * Set true in the constructor; it makes a reopened connection use the 10 s connect timeout.
     */
    private boolean timeoutEnabled;
    private HttpURLConnection connection;

    public HttpConnection(String uri) throws IOException {
        try {
            // When no network is connected, or the address is malformed, the error is printed and
            // thrown on to the caller.
            if (!isNetworkAvailable()) {
                throw new IOException("No avaliable connection.");
            }

            accessMode = 3;
            timeoutEnabled = true;
            // addresses starting with 10. are treated as a gateway proxy "host:port"
            if (uri.startsWith("http://10.") && uri.indexOf(':', "http://".length()) != -1) {
                int pos1 = "http://".length();
                int pos2 = uri.indexOf(':', pos1);
                String host = uri.substring(pos1, pos2);
                String port = null;

                if (uri.indexOf('/', pos1) == -1) {
                    port = uri.substring(pos2 + 1);
                } else {
                    port = uri.substring(pos2 + 1, uri.indexOf('/', pos1));
                }
            
                // System properties are shared by the whole process, so this proxy setting
                // outlasts this connection.
                Properties property = System.getProperties();
                property.put("http.proxySet", "true");
                property.put("http.proxyHost", host);
                property.put("http.proxyPort", port);
                url = new URL(uri);
            } else {
                url = new URL(uri);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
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
    public final String getHeaderField(String s) {
        return connection.getHeaderField(s);
    }

    @Override
    public final void close() {
        // Relies on url and connection both being set; in the gateway case connection exists only
        // after X-Online-Host was given.
        Log.d("HTTPConnection", "Connection " + url.toString() + " disconnected.");
        connection.disconnect();
    }

    @Override
    public final void setRequestProperty(String s, String s1) throws IOException {
        if ("X-Online-Host".equals(s)) {
            String uri = url.toString();

            if (uri.startsWith("http://" + "10.")) {
                // reopen the connection directly against the given host
                if (uri.indexOf('/', "http://".length()) == -1) {
                    url = new URL("http://" + s1);
                } else {
                    String str = uri.substring(uri.indexOf('/', "http://".length()));
                    url = new URL("http://" + s1 + str);
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Repeats the constructor's settings on the new connection; with accessMode 3 and
                // timeoutEnabled true, output is on and the timeout is 10 s.
                if (accessMode != 1) {
                    connection.setDoOutput(true);
                }
                if (timeoutEnabled) {
                    connection.setConnectTimeout(10000);
                }
            }
        } else {
            connection.setRequestProperty(s, s1);
        }
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(connection.getInputStream());
    }

    @Override
    public final void setRequestMethod(String s) throws ProtocolException {
        connection.setRequestMethod(s);
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(connection.getOutputStream());
    }

    @Override
    public final int getResponseCode() throws IOException {
        Log.d("HTTPConnection", "Connection " + url.toString() + " established.");

        String ohost = connection.getRequestProperty("X-Online-Host");
        if (ohost != null) {
            Log.d("HTTPConnection", "Connection X-Online-Host is" + ohost + ".");
        }

        // connect() does nothing if the connection is already open, for example after a stream was
        // opened, and getResponseCode sends the request if it has not been sent.
        connection.connect();
        int code = connection.getResponseCode();

        Log.d("HTTPConnection", "Connection " + url.toString() + " response " + code);
        return code;
    }
}
