/*
 * Exposes an Android View and Bitmap and accepts RenderHints options.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

public interface Renderable {
    View getView();

    Bitmap getBitmap();

    void setOptions(RenderHints options);
}
