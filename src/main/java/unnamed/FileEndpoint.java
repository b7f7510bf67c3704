package unnamed;

/**
 * A file connection (file://path).
 */
public interface FileEndpoint extends ConnectionBase {
}
