/*
 * Creates the virtual device that matches the screen and relays input and drawing from the
 * renderer's view to registered listeners. createVirtualDevice picks a raw property resource by
 * screen size, loads it, instantiates the named plugin class or the default one, and binds
 * INSTANCE as the view's key and touch listener. Key and touch events go newest-first to handlers
 * until one consumes them. Motion and draw dispatch reach every listener. recycle clears all
 * listener lists and unbinds the view, so createVirtualDevice must run again before view input is
 * relayed.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import unnamed.DrawListener;
import unnamed.KeyHandler;
import unnamed.ResIds;
import unnamed.TouchListener;
import unnamed.TouchListener2;
import unnamed.VirtualDevice;

/**
 * VDManager:
 * 1.Resolve screen resolution type;
 * 2.Load device config;
 * 3.Create virtual device instance; 
 * 4.Dispatch MotionEvent;
 * 5.Dispatch KeyEvent;
 * 6.Dispatch draw;
 **/
public final class VirtualDeviceManager implements View.OnKeyListener, View.OnTouchListener
{
	/**
	 * Set by createVirtualDevice and left at its previous value, null at first, when creation
	 * fails. dispatchDraw, dispatchMotionEvent and onKey skip their listeners while it is null.
	 */
	public static VirtualDevice virtualDevice;
	
    /**
     * Shared object that is set as key and touch listener on the bound view; the gesture detector
     * and sensor manager are stored on it.
     */
    private static final VirtualDeviceManager INSTANCE = new VirtualDeviceManager();

    /**
     * Simple class name used when the configuration lacks virtualdevice.class or could not be
     * read.
     */
    private static String defaultDeviceClass = "DefaultVirtualDevice";
    
    private static final ArrayList keyListeners = new ArrayList();
    private static final ArrayList touchListeners = new ArrayList();
    private static final ArrayList motionListeners = new ArrayList();
    /**
     * Package-visible list; within this class it is only cleared, by recycle.
     */
    static final ArrayList pendingList = new ArrayList();
    private static final ArrayList drawListeners = new ArrayList();

    private View boundView; 

    private GestureFlingListener gestureListener;
    private GestureDetector gestureDetector;
    private SensorManager sensorManager;

    /** 
     * Loads the virtual device configuration matching the screen resolution,
     * creates the VirtualDevice object and binds the listeners to the device view.
     */
    public static VirtualDevice createVirtualDevice(Activity activity)    {   	
    	Properties deviceConfig = new Properties();   	
    	int drawableId = resolveLayoutRes(activity);
    	
    	if (activity != null) {
    		if (drawableId != 0) {
    			try {
    				InputStream stream = activity.getResources().openRawResource(drawableId);
    	    		
    				if ( stream != null ) {	    			
    					// A read failure is only logged and leaves deviceConfig empty or partly
    					// filled. Creation then falls back to the default class unless
    					// virtualdevice.class was read.
    					deviceConfig.load(stream);
    					stream.close();
    					Log.d("VDManager", "The virtual device property file " + activity.getString(drawableId) + " loaded.");
    				} 
    				else {
    		    		throw new IOException();
    		    	}
    			}
    			catch(IOException ioe) {
    	    		Log.w("VDManager", "The virtual device property file " + activity.getString(drawableId) + " is not valid.");
    	    	}
    		}
    	}
    	else {
    		Log.w("VDManager", "Activity is null.");
    	}
    	
        try
        {
        	// For example, virtualdevice.class=X instantiates com.ea.android.eadroid.plugin.vd.X
        	// through its no-argument constructor, and the result must implement VirtualDevice.
        	if (!deviceConfig.isEmpty() && deviceConfig.containsKey("virtualdevice.class") ) {
        		String className = deviceConfig.getProperty("virtualdevice.class");
        		
        		virtualDevice = (VirtualDevice) Class.forName("com.ea.android.eadroid.plugin.vd." + className).newInstance();
        		Log.d("VDManager", "VirtualDevice " + className + " created.");
        	}
        	else  {
        		virtualDevice = (VirtualDevice) Class.forName("com.ea.android.eadroid.plugin.vd." + defaultDeviceClass).newInstance();
        		Log.d("VDManager", "Default VirtualDevice created.");
        	}
        	
            // initialize runs once, right after instantiation, and before any listener is bound to
            // the view.
            virtualDevice.initialize();
            Log.d("VDManager", "VirtualDevice initilized complete .");
            
        }
        catch (Resources.NotFoundException e) {
            Log.w("VDManager", e.toString());
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            Log.w("VDManager", e.toString());
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            Log.w("VDManager", e.toString());
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            Log.w("VDManager", e.toString());
            e.printStackTrace();
        }
        
        // DeviceManager.deviceInstance and its renderer must already exist here. When there is no
        // view, no listeners, gesture detector or sensor manager are set up.
        INSTANCE.boundView = DeviceManager.deviceInstance.getRenderer().getView();
        if (INSTANCE.boundView != null) {           
            INSTANCE.boundView.setOnKeyListener(INSTANCE); //Registers KeyListener
            Log.d("VDManager", "OnKeyListener is binded .");
            
            INSTANCE.boundView.setOnTouchListener(INSTANCE); //Registers TouchListener
            Log.d("VDManager", "OnTouchListener is binded .");
            
            INSTANCE.gestureListener = new GestureFlingListener();
            // onTouch feeds each touch event to this detector before the TouchListener2 chain.
            INSTANCE.gestureDetector = new GestureDetector(activity, INSTANCE.gestureListener);
            Log.d("VDManager", "GestureDetector is binded .");
            
            //Sets the sensor manager
            INSTANCE.sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        }
        
        return virtualDevice;
    }

    /**
     * Unregisters all the listeners and unbinds the view.
     */
    public static final void recycle() {
        // Only the lists are emptied; virtualDevice, the gesture detector and the bound view
        // reference stay set.
        drawListeners.clear();
        pendingList.clear();
        touchListeners.clear();
        motionListeners.clear();
        keyListeners.clear();
        
        if (INSTANCE.boundView != null) {
        	// Unbinding stops the view from calling onKey and onTouch.
        	INSTANCE.boundView.setOnKeyListener(null);
        	INSTANCE.boundView.setOnTouchListener(null);
        }
        
        Log.d("VDManager", "VD Manager is recycled." );
    }

    /**
     * Dispatches the drawing to registered listeners.
     */
    public static void dispatchDraw(Canvas canvas, Rect displayRect) {
    	// Draw listeners run in registration order, unlike key, touch and motion listeners, which
    	// run newest first.
    	if (!drawListeners.isEmpty() && virtualDevice != null) {    		   
            for (Iterator it = drawListeners.iterator(); it.hasNext();) {
                ((DrawListener)it.next()).draw(canvas, displayRect);
            }
        }
    }

    /**
     * Registers the given listener in front of the already registered ones.
     */
    public static final void addMotionListener(TouchListener listener) {
        motionListeners.add(0, listener);
    }

    /**
     * Registers the given key handler in front of the already registered ones.
     */
    public static final void addKeyListener(KeyHandler listener) {
        keyListeners.add(0, listener);
    }

    /**
     * Registers the given draw listener.
     */
    public static final void addDrawListener(DrawListener listener) {
        drawListeners.add(listener);
    }

    public static final void addTouchListener(TouchListener2 listener) {
    	// Adding at the front gives the newest TouchListener2 the first chance to consume a touch
    	// in onTouch.
    	touchListeners.add(0, listener);
    }

    /**
     * Passes the given event to every registered motion listener.
     * The event is never reported as consumed.
     */
 	public static boolean dispatchMotionEvent(MotionEvent event) {

         if (!motionListeners.isEmpty() && virtualDevice != null) {
             // Every listener receives the event whatever it does with it, because onTouch here
             // returns nothing that could stop the loop.
             for (Iterator it = motionListeners.iterator(); it.hasNext();) {
                 ((TouchListener)it.next()).onTouch(event);
             }
         }
      	
         return false;
     }

    /**
     * Resolves the raw resource id of the device configuration that
     * matches the screen resolution, or 0 if there is none.
     */
    private static int resolveLayoutRes(Activity activity) {
    	// Index 0 holds the shorter side and index 1 the longer, so portrait and landscape map to
    	// the same entry. For example, 800x480 becomes {480, 800} and selects device_wvga.
    	int screenResolution[] = new int[2];     	
        Display display = activity.getWindowManager().getDefaultDisplay();
        
        int width = display.getWidth();          
        int height = display.getHeight();                    
        
        screenResolution[0] = Math.min(width, height);
        screenResolution[1] = Math.max(width, height);
        
        Log.d("VDManager", "Screen full width is " + screenResolution[0] + "px and height is " + screenResolution[1] + "px.");
        
        String deviceId = null;
        if (screenResolution[0] == 480 && screenResolution[1] == 854) { // FWVGA  
    		deviceId = "device_fwvga";
    	}
        else if (screenResolution[0] == 480 && screenResolution[1] == 800) { // WVGA
    		deviceId = "device_wvga";
    	}
        else if (screenResolution[0] == 360 && screenResolution[1] == 640) { // nHD
    		deviceId = "device_nhd";
    	}
        else if (screenResolution[0] == 320 && screenResolution[1] == 480) { // HVGA
    		deviceId = "device_hvga";
    	}
        else if (screenResolution[0] == 240 && screenResolution[1] == 320) { // QVGA
    		deviceId = "device_qvga";
    	}
        else if (screenResolution[0] == 240 && screenResolution[1] == 400) { // WQVGA
    		deviceId = "device_wqvga";
    	}
    	else if (screenResolution[0] == 480 && screenResolution[1] == 640) { // VGA
    		deviceId = "device_vga";
    	}
    	else if (screenResolution[0] == 600 && screenResolution[1] == 800) { // SVGA
    		deviceId = "device_svga";
    	}
    	else if (screenResolution[0] == 600 && screenResolution[1] == 1024) { // WSVGA
    		deviceId = "device_wsvga";
    	}
        else if (screenResolution[0] == 640 && screenResolution[1] == 960) {
    		deviceId = "device_qhd10";
    	}
        else if (screenResolution[0] == 540 && screenResolution[1] == 960) {
    		deviceId = "device_qhd9";
    	}
    	else if (screenResolution[0] == 800 && screenResolution[1] == 1280) { // WXGA
    		deviceId = "device_wxga";
    	}
    	else {
    		// An unlisted size leaves deviceId null, so 0 is returned and the default device class
    		// is used.
    		Log.w("VDManager", "Unkown screen resolution:" + screenResolution[0] + "x" + screenResolution[1]);
    	}    	
    	
        int rawId = 0;
        if (deviceId != null) {
        	try {
        		// An IOException from the lookup is logged as a missing resource and leaves rawId
        		// at 0, which makes createVirtualDevice skip loading.
        		rawId = ResIds.getRawId(deviceId);
        	}
        	catch(IOException e) {
        		Log.w("VDManager", deviceId + " doesn't exist.");
        	}
        }
        
        return rawId;
    }

    /**
     * KeyListener handler. Passes the event to the registered key handlers
     * until one of them consumes it.
     */
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
   	
        boolean consume = false;

        // Handlers are tried newest first, and the loop stops at the first one returning true.
        // Returning true tells the view that the key event is consumed. The keyCode argument is
        // not read; handlers get only the event.
        if (!keyListeners.isEmpty() && virtualDevice != null) {
            for (Iterator it = keyListeners.iterator(); it.hasNext();) {

            	if (((KeyHandler)it.next()).handleKey(event) ) {
                	consume = true;
                	break;
                }            	
            }
        }
        
        return consume;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
    	boolean consume = false;
    	// When present, the detector sees every touch, and its return value is ignored, so a fling
    	// alone never consumes a touch. Unlike onKey, this method makes no virtualDevice check.
    	if (gestureDetector != null) {
    		gestureDetector.onTouchEvent(event);
    	}
    	
    	if (!touchListeners.isEmpty()) {
            for (Iterator it = touchListeners.iterator(); it.hasNext();) {
                // The first TouchListener2 that returns true ends the loop, and the later ones
                // never see the event.
                if (((TouchListener2)it.next()).onTouchEvent(event)) {
                    consume = true;
                    break;
                }
            }
        }
    	
    	return consume;
    }

}
