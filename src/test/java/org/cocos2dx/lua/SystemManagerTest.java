/*
 * Drives SystemManager's static helpers against Robolectric's shadow services after launching
 * AppActivity, whose onCreate hands SystemManager the activity it works on. Each test puts a
 * shadow service into a known state and compares the helper's answer: signal and wifi levels,
 * vibration, clipboard, a wake lock that follows pause and resume, orientation codes, phone
 * identifiers with and without READ_PHONE_STATE, connectivity, Facebook page links and saving an
 * image to the gallery.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {
    private Application app;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh launch per test, so every helper sees an activity that is created and resumed.
        controller = StartedApp.launch();
        activity = controller.get();
    }

    private static SignalStrength gsmAsu(int asu) {
        // The builder takes an RSSI in dBm, 2 * asu - 113, e.g. asu 12 gives -89; asu 99 is given
        // no value at all (Integer.MAX_VALUE).
        int rssi = asu == 99 ? Integer.MAX_VALUE : 2 * asu - 113;
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build();
    }

    @Test
    public void signalLevelFollowsTheGsmAsuBands() {
        ShadowTelephonyManager tel = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Pairs of ASU and the level expected for it: 12 gives 4, 8 gives 3, 5 gives 2, 3 gives 1,
        // and both 2 and 99 give 0.
        int[][] asuToLevel = {{12, 4}, {8, 3}, {5, 2}, {3, 1}, {2, 0}, {99, 0}};
        for (int[] band : asuToLevel) {
            tel.setSignalStrength(gsmAsu(band[0]));
            assertEquals("asu " + band[0], band[1], SystemManager.getSingnalLevel());
        }
    }

    @Test
    public void wifiLevelFollowsTheRssiBands() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // RSSI in dBm paired with the expected level; -100 still counts as 1, while -101 drops to
        // 0.
        int[][] rssiToLevel = {{-50, 4}, {-70, 3}, {-80, 2}, {-100, 1}, {-101, 0}};
        for (int[] band : rssiToLevel) {
            shadowOf(info).setRssi(band[0]);
            assertEquals("rssi " + band[0], band[1], SystemManager.getWifiLevel());
        }
    }

    @Test
    public void vibratesCopiesAndHoldsTheScreen() {
        // The game passes seconds as text, so "0.5" must become a 500 ms vibration.
        SystemManager.vibrate("0.5");
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        SystemManager.copyText("fish");
        assertEquals("fish", activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        SystemManager.setWindowBright("1");
        // Asked twice in a row; the latest wake lock must still be held and let go by a single
        // pause.
        SystemManager.setWindowBright("1");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // While the game wants the screen on, the lock is released on pause and taken again on
        // resume.
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
        // After "0" the lock is released and stays off across a later pause and resume.
        SystemManager.setWindowBright("0");
        assertFalse(lock.isHeld());
        controller.pause().resume();
        assertFalse(lock.isHeld());
    }

    @Test
    public void orientationFollowsTheGame() {
        // Code 2 gives portrait, 1 sensor landscape and 3 the free sensor orientation; text that
        // is not a number must not throw, and sensor landscape is still requested after it.
        SystemManager.setOrientation("2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        SystemManager.setOrientation("1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        SystemManager.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        SystemManager.setOrientation("3");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void identityComesFromThePhoneWithPermission() throws Exception {
        ShadowTelephonyManager tel = shadowOf(activity.getSystemService(TelephonyManager.class));
        // One phone slot with an IMEI, so slot 1 has none and getImei(1) returns an empty string.
        tel.setPhoneCount(1);
        tel.setImei(0, "490154203237518");
        tel.setSubscriberId("452040123456789");
        tel.setDeviceId("A0000031FFFFFF");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowBuild.setModel("SM-G960F");
        // Every phone identifier below needs READ_PHONE_STATE, granted only after the values are
        // in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertEquals("490154203237518", SystemManager.getIMEI());
        assertEquals("", SystemManager.getImei(1));
        assertEquals("452040123456789", SystemManager.getIMSI());
        assertEquals("A0000031FFFFFF", SystemManager.getDeviceId());
        assertEquals("9774d56d682e549c", SystemManager.getAndroidID());
        assertEquals("SM-G960F", SystemManager.getDeviceType());
        assertEquals(Build.VERSION.SDK_INT, SystemManager.getSystemVersion());

        // The login info is JSON with string values; oaid and gaid are empty in this setup, and
        // mac is checked only for presence since the test sets no address.
        JSONObject info = new JSONObject(SystemManager.getLoginInfo());
        assertEquals("452040123456789", info.getString("imsi"));
        assertEquals("490154203237518", info.getString("imei"));
        assertEquals("", info.getString("oaid"));
        assertEquals("9774d56d682e549c", info.getString("androidid"));
        assertEquals("", info.getString("gaid"));
        assertEquals("0", info.getString("errorCode"));
        assertTrue(info.has("mac"));

        // A null subscriber ID comes back as an empty string, not null.
        tel.setSubscriberId(null);
        assertEquals("", SystemManager.getIMSI());
    }

    @Test
    public void phoneIdsAreEmptyWithoutPermission() {
        ShadowTelephonyManager tel = shadowOf(activity.getSystemService(TelephonyManager.class));
        tel.setImei(0, "490154203237518");
        tel.setSubscriberId("452040123456789");
        tel.setDeviceId("A0000031FFFFFF");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Without READ_PHONE_STATE each phone identifier is empty, while getDeviceId falls back to
        // the Android ID.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);

        assertEquals("", SystemManager.getIMEI());
        assertEquals("", SystemManager.getImei(0));
        assertEquals("", SystemManager.getIMSI());
        assertEquals("9774d56d682e549c", SystemManager.getDeviceId());
    }

    @Test
    public void networkIsAvailableOnlyWhenOneIsConnected() {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Removing the default networks leaves only the ones added here, so availability depends
        // on their states alone.
        cm.clearAllNetworks();
        cm.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertFalse(SystemManager.isNetworkAvalible());
        // One connected network among disconnected ones is enough.
        cm.addNetwork(ShadowNetwork.newInstance(2), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertTrue(SystemManager.isNetworkAvalible());

        // APK downloads go to the app's external files directory for Downloads.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                SystemManager.getApkDownloadPath());
    }

    @Test
    public void facebookPagesOpenInTheAppOrTheBrowser() {
        String page = "https://www.facebook.com/Fish-Hunter-104857262291535";
        SystemManager.openBrowserWithFacebook(page);
        // openBrowserWithFacebook opens the page URL exactly as given.
        assertEquals(Uri.parse(page), shadowOf(activity).getNextStartedActivity().getData());

        // Without com.facebook.katana installed, the fans page opens in a browser through
        // ACTION_VIEW.
        SystemManager.openFacebookFansPage(page);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(page), browser.getData());

        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebookApp);
        SystemManager.openFacebookFansPage(page);
        assertEquals(Uri.parse("fb://page/104857262291535"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void savesTheImageToTheGalleryAndScansIt() throws Exception {
        File image = new File(app.getCacheDir(), "qrcode.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8 by 8 PNG in the cache directory is the file to be saved.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Directory and file name are passed separately.
        SystemManager.saveImageToGallery(app.getCacheDir().getPath(), "qrcode.png");

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The latest insert into the content resolver must carry the file name, and the latest
        // broadcast must ask the media scanner to scan the source file.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("qrcode.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(image), scan.getData());
    }
}
