package org.cocos2dx.lua;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Forwards each signal-strength update to the SystemManager passed to init, so init must run
 * before the listener is registered.
 */
public class MyPhoneStateListener extends PhoneStateListener {
    private SystemManager systemManager;

    public void init(SystemManager smanager) {
        systemManager = smanager;
    }

    /* Get the Signal strength from the provider, each time there is an update */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        int singnalLevel = signalStrength.getGsmSignalStrength();
        systemManager.onSignalStrengthsChanged(singnalLevel);
    }
}
