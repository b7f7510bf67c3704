/*
 * Passes flings to the virtual device's pending items in list order and consumes the gesture at
 * the first item whose handle returns true. With no items or no virtual device, the fling is not
 * consumed.
 */
package com.ea.android.eadroid.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

import unnamed.PendingItem;

final class GestureFlingListener extends GestureDetector.SimpleOnGestureListener {
    
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        if (!VirtualDeviceManager.pendingList.isEmpty() && VirtualDeviceManager.virtualDevice != null) {
            for (Object pendItem : VirtualDeviceManager.pendingList) {
                if (((PendingItem) pendItem).handle()) return true;
            }
        }
        return false;
    }
}
