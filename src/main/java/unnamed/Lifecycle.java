/*
 * Three-method contract for starting, pausing and stopping, with no return values.
 */
package unnamed;

public interface Lifecycle
{
    public void start();

    public void pause();

    public void stop();

}
