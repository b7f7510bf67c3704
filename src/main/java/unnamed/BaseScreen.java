/*
 * Abstract Node subtype that only passes its label to the Node constructor.
 */
package unnamed;

public abstract class BaseScreen extends Node {
    public BaseScreen(String label) {
        super(label);
    }
} // BaseScreen
