/*
 * Callback contract receiving a ClickEvent through one handle method.
 */
package unnamed;

public interface EventHandler {
    void handle(ClickEvent event);
}
