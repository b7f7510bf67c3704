package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Opens the read stream for this connection; the returned DataInputStream reads typed values.
 */
public interface DataStreamSource extends ConnectionBase {
    /**
     * Obtiene el DataInputStream asociado a la conexion.
     * El DataInputStream es aquel a traves del cual se pueden realizar
     * operaciones de lectura de forma muy sencilla.
     * @return DataInputStream
     */
    public DataInputStream openStream() throws IOException;
}
