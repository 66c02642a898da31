/*
 * Turns battery broadcasts into a percentage in a static field, so callers read it without a
 * receiver instance; it stays 0 until the first broadcast.
 */
package org.cocos2dx.lua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level, in percent, from each ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryBroadcastReceiver extends BroadcastReceiver {
    private static int batteryLevel = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer percent, e.g. level 30 of scale 60 gives 3000 / 60 = 50; a missing scale
            // defaults to 100, so the level is taken as a percentage.
            batteryLevel = level * 100 / scale;
        }
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }
}
