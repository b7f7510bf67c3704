/*
 * Single-method contract for anything that takes a Command as its style.
 */
package unnamed;

public interface StyleTarget {
    public void applyStyle(Command style);
}
