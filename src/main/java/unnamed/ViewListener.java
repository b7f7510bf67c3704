package unnamed;

/**
 * The writing side of a stream connection; it adds no methods.
 */
public interface ViewListener extends ConnectionBase {
}
