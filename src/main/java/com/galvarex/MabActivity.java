/*
 * Keeps one shared holder for the host Activity. SetActivity stores the activity, then on the UI
 * thread moves the focused GLSurfaceView into a new ViewFlipper that becomes the content view.
 * Later callers post work to the UI thread or to the GL render thread through it.
 */
package com.galvarex;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

public class MabActivity {

    private static MabActivity sInstance = null;
    Activity activity = null;
    private ViewFlipper root_view = null;
    GLSurfaceView glview = null;

    static public void SetActivity( Activity act ) {
        getInstance().activity = act;
        // init runs on the UI thread because Android only allows view hierarchy changes there.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().init();
            }
        });
    }

    synchronized private void init( ) {
        root_view = new ViewFlipper( activity );
        glview = (GLSurfaceView) activity.getCurrentFocus();
        ((ViewGroup)glview.getParent()).removeView( glview );
        root_view.addView(glview);
        activity.setContentView(root_view);
    }

    static public MabActivity getInstance() {
        if( sInstance==null )
            sInstance = new MabActivity();
        return sInstance;
    }

    static public Activity getActivity() {
        return getInstance().activity;
    }

    synchronized public void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    // Run a Runnable on the render thread
    synchronized public boolean runOnRenderThread( Runnable action ) {

        // glview is set only after init has run on the UI thread, so earlier calls return false.
        if( glview==null ) {
            MabLog.msg( "Can't start a runnable on the render thread");
            return false;
        }

        glview.queueEvent(action);
        return true;
    }

    public ViewFlipper getViewFlipper() {
        return root_view;
    }
}
