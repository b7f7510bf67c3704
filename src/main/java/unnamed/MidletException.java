package unnamed;

/**
 * The application refused a change of its state (start or destroy).
 */
public class MidletException extends Exception {
}
