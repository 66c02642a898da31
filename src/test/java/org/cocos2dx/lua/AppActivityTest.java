/*
 * Checks that the manifest makes AFApplication the application and AppActivity the launcher, that
 * launching hands the activity and a callback manager to FbManager, and that SystemManager follows
 * battery and signal strength only while the activity is resumed. Battery readings are taken only
 * after the broadcast has been delivered on the main looper.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.elvavex.cocos2dx.AFApplication;
import cn.jalroria.cocos2dx.FbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Sends a battery broadcast with the given level and scale; receivers run on the main looper,
     * so it is idled before any read.
     */
    private static void battery(Application app, int level, int scale) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsUnderTheManifestAndFollowsPauseAndResume() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AFApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<AppActivity> controller = StartedApp.launch();
        assertSame(controller.get(), FbManager.activity);
        assertNotNull(FbManager.getCallbackManager());
        battery(app, 30, 60);
        // 30 of 60 reads as 50 percent.
        assertEquals(50, SystemManager.getBatteryLevel());

        ShadowTelephonyManager tel = shadowOf(controller.get().getSystemService(TelephonyManager.class));
        // Pausing drops the signal-strength listener and stops battery updates, so the 10 percent
        // broadcast leaves 50 in place.
        controller.pause();
        assertEquals(PhoneStateListener.LISTEN_NONE, tel.getEventFlags());
        battery(app, 10, 100);
        assertEquals(50, SystemManager.getBatteryLevel());

        // Resuming registers both again, and the next broadcast of 10 of 100 is read as 10.
        controller.resume();
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, tel.getEventFlags());
        battery(app, 10, 100);
        assertEquals(10, SystemManager.getBatteryLevel());
    }
}
