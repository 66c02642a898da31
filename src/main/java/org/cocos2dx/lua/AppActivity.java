/*
 * Ties the game's platform helpers to the activity lifecycle: super.onCreate runs first so the
 * engine context and view exist, then the one SystemManager is created, started on this activity
 * and asked for the advertising ID, and FbManager is initialised. The pause, resume and result
 * hooks all rely on onCreate having set these up.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import cn.jalroria.cocos2dx.FbManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: drives SystemManager with its lifecycle, sets up FbManager and hands
 * activity results to FbManager's callback manager.
 */
public class AppActivity extends Cocos2dxActivity {
    private SystemManager systemManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        systemManager = new SystemManager();
        systemManager.onCreate(this);
        systemManager.getGAID();
        FbManager.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        systemManager.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        systemManager.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook dialogs started by FbManager report back here, so every result is passed on and
        // its callback manager picks out the request codes it handles.
        FbManager.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
