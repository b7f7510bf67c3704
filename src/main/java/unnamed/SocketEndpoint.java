package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A TCP connection (socket://host:port).
 */
public interface SocketEndpoint extends ConnectionBase {
    /**
     * Options: 0 no delay, 1 linger, 2 keep alive, 3 receive buffer size, 4 send buffer size.
     */
    void setSocketOption(byte option, int value) throws IOException;

    /**
     * Both streams use the big-endian encoding of java.io.DataInput and DataOutput.
     */
    DataInputStream openDataInputStream() throws IOException;

    DataOutputStream openDataOutputStream() throws IOException;
}
