package unnamed;

import java.io.IOException;

/**
 * A URI that the host cannot open.
 */
public class ScriptException extends IOException {
    public ScriptException(String uri) {
        // The exception message is the URI itself.
        super(uri);
    }
}
