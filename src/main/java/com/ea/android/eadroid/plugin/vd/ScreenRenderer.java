/*
 * Draws the virtual device's screen bitmap into the host canvas, using the offset, scales and
 * rectangles set up by DefaultVirtualDevice; nothing is drawn until a bitmap is present.
 */
package com.ea.android.eadroid.plugin.vd;

import android.graphics.Canvas;
import android.graphics.Rect;

import unnamed.DrawListener;

final class ScreenRenderer implements DrawListener {
    private final Rect clipBounds = new Rect();

    @Override
    public final void draw(final Canvas canvas, final Rect dirtyScreenRect) {
        if (DefaultVirtualDevice.screenBitmap != null) {
            canvas.save();
            canvas.translate(DefaultVirtualDevice.offsetX, DefaultVirtualDevice.offsetY);
            // The dirty rectangle is in bitmap pixels, so it is scaled to view pixels for the
            // clip: with scales 2 and 2.5, (10,20)-(50,60) becomes (20,50)-(100,150).
            if (dirtyScreenRect != null) {
                clipBounds.left = (int) (dirtyScreenRect.left * DefaultVirtualDevice.scaleX);
                clipBounds.top = (int) (dirtyScreenRect.top * DefaultVirtualDevice.scaleY);
                clipBounds.right = (int) (dirtyScreenRect.right * DefaultVirtualDevice.scaleX);
                clipBounds.bottom = (int) (dirtyScreenRect.bottom * DefaultVirtualDevice.scaleY);

                canvas.clipRect(clipBounds);
            }
            if (DefaultVirtualDevice.scaleX == 1 && DefaultVirtualDevice.scaleY == 1) {
                canvas.drawBitmap(DefaultVirtualDevice.screenBitmap, 0, 0, null);
            } else {
                canvas.drawBitmap(DefaultVirtualDevice.screenBitmap, null, DefaultVirtualDevice.screenRect,
                        DefaultVirtualDevice.smoothScale ? DefaultVirtualDevice.paint : null);
            }
            // Restoring undoes the translate and clip before the caller draws anything else.
            canvas.restore();
        }
    }
}
