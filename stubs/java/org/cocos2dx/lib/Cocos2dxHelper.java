/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper, which no registry serves: only the member
 * that the project calls.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(final Runnable r) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(r);
    }
}
