/*
 * Callback that receives a selected index and may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface SelectListener {
    void onSelect(int index) throws IOException;
}
