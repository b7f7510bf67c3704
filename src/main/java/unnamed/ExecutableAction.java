package unnamed;

/**
 * Marks a connection as executable; it adds no methods.
 */
public interface ExecutableAction extends ConnectionBase {

}
