/*
 * Combines DataStreamSource and ViewListener into one type without adding members.
 */
package unnamed;

public interface InputHandler extends DataStreamSource, ViewListener {

}
