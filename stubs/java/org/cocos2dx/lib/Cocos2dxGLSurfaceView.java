/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView, which no registry serves. The
 * stand-in has no GL thread, so queueEvent runs the event at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mCocos2dxGLSurfaceView = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mCocos2dxGLSurfaceView;
    }

    @Override
    public void queueEvent(Runnable r) {
        r.run();
    }
}
