package unnamed;

import java.io.IOException;

/**
 * Action whose run may fail with IOException.
 */
public interface IoAction {

    public void run() throws IOException;
}
