package unnamed;

/**
 * Opens a URI outside the application; throws when the scheme is not supported.
 */
public interface UriListener {
    /**
     * Callers must catch ScriptException as well as check the returned flag.
     */
    boolean launchUri(String uri) throws ScriptException;
}
