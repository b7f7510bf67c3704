package unnamed;

import java.io.IOException;

/**
 * A connection opened through Connector; close may fail with IOException.
 */
public interface ConnectionBase {

    /**
     * This is the one operation every connection shares. Other kinds are reached by casting the
     * result of Connector.open.
     */
    public void close() throws IOException;
}
