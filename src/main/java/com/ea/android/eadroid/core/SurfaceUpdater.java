/*
 * Draws the runtime's frames on a SurfaceView. A frame is drawn only while the surface exists and
 * the view is attached. setOptions locks the canvas, clears it to black, lets VirtualDeviceManager
 * paint the whole screen or a region, and posts the result. The holder callbacks keep surfaceReady
 * current, attaching registers them and tries a first draw, and surfaceChanged redraws everything.
 */
package com.ea.android.eadroid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import unnamed.RenderHints;
import unnamed.Renderable;

/**
 * View displayed graphics by the Java application on Android system.
 * 
 */
public final class SurfaceUpdater extends SurfaceView implements SurfaceHolder.Callback, Renderable {

    private static final String TAG = "SurfaceUpdater";

    public SurfaceUpdater(Context context) {
        super(context);
        setId(268049792);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setLongClickable(true);

        holder = getHolder();

        // Tries hardware, then GPU, then normal surface types; result holds 1 for hardware and 2
        // for either fallback.
        byte result = 0x00;
        try {
            holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
            result = 0x01;
        } catch (Exception ex) {
            try {
                holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
                result = 0x02;
            } catch (Exception ex2) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                result = 0x02;
            }
        }

        switch (result)
        {
            case 0x01:
                Log.d(TAG, "Hardware surface");
                break;
            case 0x02:
                Log.d(TAG, "GPU surface");
                break;
            default:
                Log.d(TAG, "No hardware acceleration available");

        }
    }

    public final View getView() {
        return this;
    }

    /**
     * Update the graphics in screen according to the <code>options</code>
     * 
     * @param r
     *            Set the region to update. If <code>null</code>, the whole
     *            screen will be redrawn.
     */
    public final void setOptions(RenderHints r) {
        if (surfaceReady && attached) {
            drawing = false;
            // Locking on holder keeps two setOptions calls on different threads from drawing into
            // the surface at the same time.
            synchronized (holder) {
                // lockCanvas can return null when the surface is not available, and then nothing
                // is drawn.
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(0xff000000);
                    Rect src = null;

                    // A null r leaves src null, meaning the whole screen. Otherwise the hint edges
                    // become the source rectangle: left 0, top 0, right 240 and bottom 320 give a
                    // 240 by 320 region.
                    if (r != null)
                        src = new Rect(r.left, r.top, r.right, r.bottom);

                    VirtualDeviceManager.dispatchDraw(canvas, src);
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            drawing = true;
        }
    }

    private SurfaceHolder holder;
    /**
     * Cleared while a frame is being drawn.
     */
    private boolean drawing = true;

    private boolean attached = false;

    private boolean surfaceReady = false;

    /**
     * Static and shared across instances; getBitmap returns it, and this class only reads it.
     */
    public static Bitmap frame;

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Callbacks are registered on attach and removed on detach. The draw just below does
        // nothing until surfaceCreated has set surfaceReady.
        holder.addCallback(this);
        attached = true;

        setOptions(null);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holder.removeCallback(this);
        attached = false;
    }

    @Override
    public final boolean onTrackballEvent(MotionEvent ev) {
        return VirtualDeviceManager.dispatchMotionEvent(ev);
    }

    public final Bitmap getBitmap() {
        return frame;
    }

    /**
     * Any change of size or format redraws the whole screen.
     */
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setOptions(null);
    }

    /**
     * Only marks the surface usable; the framework calls surfaceChanged after creation, and that
     * call draws the first frame.
     */
    public final void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    /**
     * From here on, setOptions draws nothing until the surface is created again.
     */
    public final void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
