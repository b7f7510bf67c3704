/*
 * Declares an HTTP connection's operations: setting the request method and request properties,
 * reading the response code and header fields, and opening data streams for the exchanged bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An HTTP connection (http://).
 */
public interface HttpEndpoint extends ConnectionBase {
    String getHeaderField(String name);

    void setRequestProperty(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    int getResponseCode() throws IOException;

    DataInputStream openDataInputStream() throws IOException;

    DataOutputStream openDataOutputStream() throws IOException;
}
