/*
 * Pair of show and hide callbacks, each allowed to throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface LifecycleHooks {

    public abstract void onShow3() throws IOException;

    public abstract void onHide2() throws IOException;

}
