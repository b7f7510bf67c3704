package unnamed;

/**
 * Marks an IoAction as executable; it adds no methods.
 */
public interface ExecutableAction extends IoAction {

}
