/*
 * Exposes device and system services to the Lua side of the game, mostly through static methods
 * that read fields onCreate fills in, so onCreate must run before most of them are called.
 * Cellular strength arrives through MyPhoneStateListener, which passes each GSM value to
 * onSignalStrengthsChanged; the bucketed level waits in singnalLevel until getSingnalLevel reads
 * it, while the Wi-Fi level is computed on demand and the battery level is read through the
 * battery receiver. onPause and onResume stop and restart the signal listener, the battery
 * receiver and the screen wake lock, and setWindowBright records whether the screen should stay on
 * so onResume can take the lock again. Several getters collect device identifiers, and
 * getLoginInfo packs them into one JSON string, with the advertising ID filled in on a background
 * thread by getGAID.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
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
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemManager {
    /**
     * Static activity that every method needing a Context or an activity call relies on; it is set
     * only in onCreate.
     */
    private static AppActivity m_activity;
    private static Vibrator sVibrateService;
    private static TelephonyManager Tel;
    private static WifiManager wifiManager;
    /**
     * The same listener object is passed to listen with LISTEN_NONE in onPause and with
     * LISTEN_SIGNAL_STRENGTHS in onResume, so those calls switch this one registration off and on.
     */
    private MyPhoneStateListener MyListener;
    /**
     * Kept so onResume can register the receiver again for the same battery-changed action.
     */
    private IntentFilter filter = null;
    private static WifiInfo wifiInfo;
    /**
     * Holds one of the NETLEVEL constants and stays 0 (none or unknown) until the first signal
     * callback arrives.
     */
    public static int singnalLevel;
    public static int wifiLevel;
    static private ClipboardManager cm;
    private static InputMethodManager inputMethodManager;

    private static PowerManager powerManager;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Remembers the last setWindowBright request, because onPause always drops the lock and
     * onResume must know whether to take it back.
     */
    private static boolean windowBright;

    private static BatteryBroadcastReceiver receiver;

    /**
     * A shared 0 to 4 scale, so the cellular and Wi-Fi getters return values the Lua side can
     * compare directly.
     */
    public static final int NETLEVEL_STRENGTH_NONE_OR_UNKNOWN = 0;
    public static final int NETLEVEL_STRENGTH_POOR = 1;
    public static final int NETLEVEL_STRENGTH_MODERATE = 2;
    public static final int NETLEVEL_STRENGTH_GOOD = 3;
    public static final int NETLEVEL_STRENGTH_GREAT = 4;

    public static void setInputType(String strInput) {

    }

    public void onCreate(AppActivity activity) {
        m_activity = activity;
        MyListener = new MyPhoneStateListener();
        MyListener.init(this);
        Tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener has to be initialised with this manager before it is registered, or its
        // first callback would have no manager to forward to.
        Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        receiver = new BatteryBroadcastReceiver();
        filter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        // A failed registration is only logged, so onCreate still goes on to look up the remaining
        // services.
        try {
            activity.registerReceiver(receiver, filter);
        } catch (Exception exp) {
            Log.d("SystemManager", exp.getMessage());
        }
        sVibrateService = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; setWindowBright or onResume acquires it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock");
        // Without reference counting, one release undoes any number of acquires, so repeated
        // setWindowBright("1") calls never need matching releases.
        wakeLock.setReferenceCounted(false);

    }

    protected void onPause(AppActivity activity) {
        Tel.listen(MyListener, PhoneStateListener.LISTEN_NONE);
        // Bright mode holds the screen only while the game is in front; onResume takes it again.
        wakeLock.release();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which happens if registration failed earlier; it is caught and logged so the pause
            // continues.
            activity.unregisterReceiver(receiver);
        } catch (Exception exp) {
            Log.d("SystemManager", exp.getMessage());
        }

    }

    protected void onResume(AppActivity activity) {
        Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if (windowBright) {
            wakeLock.acquire();
        }
        try {
            activity.registerReceiver(receiver, filter);
        } catch (Exception exp) {
            Log.d("SystemManager", exp.getMessage());
        }
    }

    /**
     * The value is the GSM strength from MyPhoneStateListener, where 99 is Android's value for an
     * unknown reading. Example: 10 fails the first three tests and meets 8 or more, so it gives
     * GOOD (3); 4 gives POOR (1); 1 or 99 gives NONE (0).
     */
    public void onSignalStrengthsChanged(int value) {
        if (value <= 2 || value == 99) {
            singnalLevel = NETLEVEL_STRENGTH_NONE_OR_UNKNOWN;
        } else if (value >= 12) {
            singnalLevel = NETLEVEL_STRENGTH_GREAT;
        } else if (value >= 8) {
            singnalLevel = NETLEVEL_STRENGTH_GOOD;
        } else if (value >= 5) {
            singnalLevel = NETLEVEL_STRENGTH_MODERATE;
        } else {
            singnalLevel = NETLEVEL_STRENGTH_POOR;
        }
    }

    /**
     * lua调用
     * @return 信号强度
     */
    public static int getSingnalLevel() {
        return singnalLevel;
    }

    /**
     * Maps the current Wi-Fi RSSI in dBm onto the same 0 to 4 scale. The top of each band is
     * inclusive: -50 is GREAT, -65 is GOOD, -75 is MODERATE and -85 is POOR, while any positive
     * value or anything below -100 gives NONE. The result is also cached in wifiLevel.
     */
    public static int getWifiLevel() {
        wifiInfo = wifiManager.getConnectionInfo();
        int iRssi = wifiInfo.getRssi();

        if (iRssi <= 0 && iRssi >= -50) //最强
        {
            wifiLevel = NETLEVEL_STRENGTH_GREAT;
        } else if (iRssi < -50 && iRssi >= -70) //较强
        {
            wifiLevel = NETLEVEL_STRENGTH_GOOD;
        } else if (iRssi < -70 && iRssi >= -80) //较弱
        {
            wifiLevel = NETLEVEL_STRENGTH_MODERATE;
        } else if (iRssi < -80 && iRssi >= -100) //微弱
        {
            wifiLevel = NETLEVEL_STRENGTH_POOR;
        } else {
            wifiLevel = NETLEVEL_STRENGTH_NONE_OR_UNKNOWN;
        }

        return wifiLevel;
    }

    public static int getBatteryLevel() {
        return BatteryBroadcastReceiver.getBatteryLevel();
    }

    /**
     * The time is seconds as text, for example "0.5" becomes 500 ms. The long cast truncates, so
     * "0.0004" becomes 0 ms, and text that is not a number throws NumberFormatException back to
     * the caller.
     */
    public static void vibrate(String time) {
        float duration = Float.parseFloat(time);
        sVibrateService.vibrate((long) (duration * 1000));

    }

    public static void copyText(String strText) {
        // Plain text with a null label, which replaces whatever is on the primary clipboard.
        ClipData clipData = ClipData.newPlainText(null, strText);
        cm.setPrimaryClip(clipData);
    }

    private static String[] publisherList = {"CPL_zk", "CPL_mtsj", "CPL_xw", "CPL_daili"};

    // 是否开启OAID
    public static Boolean isUseOAID() {
        return false;
    }

    /**
     * Returns "" unless READ_PHONE_STATE is granted. Below Lollipop it uses the telephony device
     * ID; from Lollipop on it asks getImei for SIM slot 0.
     */
    public static String getIMEI() {
        String strDeviceID = "";
        if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                strDeviceID = Tel.getDeviceId();
            } else if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                strDeviceID = getImei(0);
            }
        }
        return strDeviceID;
    }

    public static String getAndroidID() {
        ContentResolver cr = m_activity.getContentResolver();
        String android_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        return android_id;
    }


    /**
     * Works through a fallback chain and stops at the first non-empty ID: OAID when isUseOAID
     * allows it on Android 10 or later, then the telephony device ID if the permission is granted,
     * then the Android ID on Android 10 or later. Below Android 10 without the permission the
     * result is "". Any exception anywhere in the chain returns the Android ID, whatever the API
     * level.
     */
    public static String getDeviceId() {
        try {
            String deviceID = "";
            //android10先获取OAID, 如果OAID获取不到再进行普通的处理。
            if (isUseOAID() && getSystemVersion() >= Build.VERSION_CODES.Q) {
                deviceID = getOAID();
            }

            if (TextUtils.isEmpty(deviceID)) {
                if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceID = Tel.getDeviceId();
                }
            }

            if (TextUtils.isEmpty(deviceID)) {
                //android10用androidID
                if (getSystemVersion() >= Build.VERSION_CODES.Q) {
                    deviceID = Settings.Secure.getString(m_activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }
            return deviceID;
        } catch (Exception e) {
            String deviceID = Settings.Secure.getString(m_activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return deviceID;
        }
    }

    /**
     * "1" takes the lock and any other integer releases it, while text that is not an integer
     * throws before windowBright changes. The flag is stored first so that onResume follows the
     * latest request.
     */
    public static void setWindowBright(String strIsWindowBright) {
        int isWindowBright = Integer.parseInt(strIsWindowBright);
        windowBright = isWindowBright == 1;

        if (windowBright) {
            wakeLock.acquire();
        } else {
            wakeLock.release();
        }

    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    /**
     * Returns the subscriber ID only with READ_PHONE_STATE. A null ID or any exception gives "",
     * so callers always get a string.
     */
    public static String getIMSI() {
        try{
            String imsi = "";
            if(ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imsi = Tel.getSubscriberId();
            }
            if(imsi == null){
                return "";
            }
            return imsi;
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Scans the network interfaces for one named wlan0, ignoring case, and formats its hardware
     * address. It returns "" when there is no such interface, it has no address, or anything
     * throws.
     */
    private static String getMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints each byte as two unsigned upper-case hex digits followed by a
                    // colon, so bytes 0x0A, 0xAB give "0A:AB:" before the trim.
                    res1.append(String.format("%02X:", b));
                }
                // Removes the trailing colon; the check covers an empty address array, which
                // yields "".
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Written by the thread getGAID starts and read by getLoginInfo on another thread; volatile
     * makes the written value visible. Until that thread succeeds, the value stays "".
     */
    private static volatile String gaid = "";

    /**
     * Each identifier getter already turns its failures into "" or a value, so the JSON always
     * carries every key. errorCode is always the string "0". On a JSONException the method logs
     * and returns "".
     */
    public static String getLoginInfo(){
        String strImsi = getIMSI();
        String strMac = getMac();
        String strImei = getIMEI();
        String strOAID = getOAID();
        String strAndroidID = getAndroidID();
        String result = "";
        try {
            JSONObject loginInfo = new JSONObject();
            loginInfo.put("imsi", strImsi);
            loginInfo.put("mac", strMac);
            loginInfo.put("imei", strImei);
            loginInfo.put("oaid", strOAID);
            loginInfo.put("androidid", strAndroidID);
            loginInfo.put("gaid", gaid);
            loginInfo.put("errorCode", String.valueOf(0));

            result = loginInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("getLoginInfo", result);
        return result;
    }

    /**
     * In "1" and "3" the second call replaces the first, so the final request is sensor landscape
     * or full sensor rotation. Any other string leaves the orientation unchanged.
     */
    public static void setOrientation(String orientation) {

        if (orientation.equals("1")) { //横屏
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation.equals("2")) { //竖屏
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation.equals("3")) { //自动旋转
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True as soon as any network reports CONNECTED. From Lollipop on it walks Network handles and
     * skips those whose info is null; older versions walk the NetworkInfo array.
     */
    public static boolean isNetworkAvalible() {
        ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networkInfos = cm.getAllNetworks();
            for (Network n : networkInfos) {
                NetworkInfo info = cm.getNetworkInfo(n);
                if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo info : networkInfos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * slotIndex is a SIM slot index, and a slot at or beyond the phone count gives "". O and later
     * call getImei directly. M through N read the count directly but fetch the IMEI by reflection.
     * Below M, both go through reflection. Any exception gives "".
     */
    public static String getImei(int slotIndex) {
        String str;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With a single SIM the phone count is 1, so slot 0 is read and slot 1 gives "".
                if (Tel.getPhoneCount() > slotIndex) {
                    if (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        str = Tel.getImei(slotIndex);
                    } else {
                        str = "";
                    }
                } else {
                    str = "";
                }
            } else {
                int count = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    count = Tel.getPhoneCount();
                } else {
                    Class<?> returnClass = Tel.getClass();
                    Method method = returnClass.getMethod("getPhoneCount");
                    // Below M getPhoneCount is called by reflection, and the boxed Integer result
                    // is unboxed into count.
                    count = (Integer) method.invoke(Tel);
                }
                if (count > slotIndex) {
                    str = getImeiInvoke(slotIndex);
                } else {
                    str = "";
                }
            }
        } catch (Exception e) {
            str = "";
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Looks up getImei(int) by reflection on the runtime class of the telephony manager;
     * Integer.TYPE matches the primitive int parameter. A missing method, a refused permission or
     * any other failure gives "".
     */
    private static String getImeiInvoke(int slotIndex) {
        String str;
        try {
            Class<?> returnClass = Tel.getClass();
            str = (String) returnClass.getMethod("getImei", Integer.TYPE).invoke(Tel, slotIndex);
        } catch (Exception e) {
            str = "";
        }
        return str;
    }
    /**
     * Takes the first entry of the Downloads app-specific directories, which is the one on primary
     * external storage.
     */
    public static String getApkDownloadPath(){
        File[] files = m_activity.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
        String apkDownLoadPath = files[0].getAbsolutePath();
        return apkDownLoadPath;
    }
    /**
     * ACTION_VIEW lets the system choose an app that can handle the URL.
     */
    public static void openBrowserWithFacebook(String strURL) {
        Uri uri = Uri.parse(strURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        m_activity.startActivity(intent);
    }

    public static void openFacebookFansPage(String strURL) {
        String tmpstrURL[] = strURL.split("-");

        try {

            if (tmpstrURL.length > 0) {
                PackageInfo packageInfo = m_activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                if ("com.facebook.katana".equals(packageInfo.packageName)) {

                    Intent openFbAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + tmpstrURL[tmpstrURL.length - 1]));
                    m_activity.startActivity(openFbAppIntent);

                } else {
                    openBrowserWithFacebook(strURL);
                }
            }

        } catch (Exception e) {
            openBrowserWithFacebook(strURL);
        }
    }

    /**
     * Inserts imgPath/strFileName into the media store under the file name as its title. A
     * FileNotFoundException is only logged, and the media-scan broadcast is still sent afterwards.
     */
    public static void saveImageToGallery(String imgPath, String strFileName) {
        //打开文件流
        File filecur = new File(imgPath, strFileName);

        // 保存到系统相册
        try {
            MediaStore.Images.Media.insertImage(m_activity.getContentResolver(), filecur.getAbsolutePath(), strFileName, "vnpay qrcode");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 通知图库更新
        Uri uri = Uri.fromFile(new File(filecur.getPath()));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        m_activity.sendBroadcast(intent);
    }
    public static String getOAID() {
        return "";
    }

    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread, so each call starts a new
     * thread. Every failure is logged and leaves gaid unchanged; only a non-null result replaces
     * it.
     */
    public void getGAID(){
        Runnable GetGAIDRun = new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity);
                } catch (IOException e) {
                    Log.e("getGAID","IOException");
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e("getGAID","GooglePlayServicesNotAvailableException");
                } catch (Exception e){
                    Log.e("getGAID","Exception:" + e.toString());
                }
                if(idInfo != null) {
                    gaid = idInfo.getId();
                    Log.w("getGAID", "gaid:" + gaid);
                }
            }
        };
        new Thread(GetGAIDRun).start();
    }

}
