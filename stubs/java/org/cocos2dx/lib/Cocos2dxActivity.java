/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which no registry serves: it loads the
 * engine's native library (the stand-in of stubs/native), keeps the running activity for
 * getContext() and shows the GL view. It has no renderer.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dlua");
        sContext = this;
        setContentView(new Cocos2dxGLSurfaceView(this));
    }
}
