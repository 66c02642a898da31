/*
 * Starts attribution tracking when the app launches and reports custom events from the game back
 * to native code. On creation it registers a conversion listener, which only logs attribution data
 * and failures, then initialises and starts the tracking SDK. The static trackEvent takes an event
 * name and a JSON parameter string and copies selected fields into a map according to the event
 * name. It then logs the event with the SDK and, once the request finishes, queues
 * OnAppFlyerNotify on the GL thread with code "0" on success or the SDK error code. trackEvent
 * needs a live Cocos2dxActivity context and GL surface view.
 */
package cn.elvavex.cocos2dx;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class AFApplication extends Application {
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static String TAG = "appsflyer";
    @Override
    public void onCreate() {
        super.onCreate();
        // The listener keeps no state; every callback only writes the received attributes or the
        // error text to the log.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));

            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.d(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };
        // init hands the key and listener to the SDK and must run before start, which begins
        // tracking for this application.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, this);
        AppsFlyerLib.getInstance().start(this);
    }

    /**
     * Implemented in native code; it receives the caller's eventId, a result code ("0" on success,
     * otherwise the SDK error code as text), and the original name and parameter strings
     * unchanged.
     */
    static private native void OnAppFlyerNotify(String eventId,String code,String eventName,String eventParam);

    public static void trackEvent(final String strEventName,final String strEventParam,final String eventID){
        Map<String, Object> eventValue = new HashMap<String, Object>();
        Log.d(TAG,"trackEvent: eventName="+strEventName+" EventParam="+strEventParam);
        // strEventParam must not be null because equals is called on it; an empty string skips
        // parsing and the event is logged with an empty map.
        if(!strEventParam.equals("")) {
            try {
                JSONObject eventParam = new JSONObject(strEventParam);
                // Branches are chosen by name: prefixes for purchase and pay events, exact names
                // for login failures and withdrawal. A name such as "af_purchase_gold" takes the
                // first branch, and a name matching none is logged with an empty map.
                if(strEventName.startsWith("af_purchase")){
                    // Revenue is read as an int and stored as a float, so "af_revenue":50000
                    // becomes 50000.0.
                    float af_revenue = eventParam.getInt("af_revenue");
                    int  af_quantity = eventParam.getInt("af_quantity");
                    String af_order_id = eventParam.getString("af_order_id");
                    String af_content_id = eventParam.getString("af_content_id");
                    eventValue.put("af_revenue",af_revenue);
                    // The currency is fixed here and not read from the parameters.
                    eventValue.put("af_currency","VND");
                    eventValue.put("af_quantity",af_quantity);
                    eventValue.put("af_order_id",af_order_id);
                    eventValue.put("af_content_id",af_content_id);
                }else if(strEventName.equals("af_login_facebook_fail") || strEventName.equals("af_login_google_fail")){
                    eventValue.put("af_fail_info",eventParam.getString("af_fail_info"));
                }
                else if(strEventName.startsWith("af_pay_cancel") || strEventName.startsWith("af_pay_fail") || strEventName.startsWith("af_pay_creat")){
                    int af_price = eventParam.getInt("af_price");
                    int af_quantity = eventParam.getInt("af_quantity");
                    String af_order_id = eventParam.getString("af_order_id");
                    String af_content_id = eventParam.getString("af_content_id");
                    String af_payment_info_available = "";
                    // Create events carry no payment info field, so the empty string is stored;
                    // each of these three event kinds still gets the key.
                    if(!strEventName.startsWith("af_pay_creat"))
                        af_payment_info_available = eventParam.getString("af_payment_info_available");
                    eventValue.put("af_price",af_price);
                    eventValue.put("af_quantity",af_quantity);
                    eventValue.put("af_order_id",af_order_id);
                    eventValue.put("af_content_id",af_content_id);
                    eventValue.put("af_payment_info_available",af_payment_info_available);
                }else if(strEventName.equals("af_withdrawal")){
                    // Withdrawal reads the same "af_price" key as the pay events and sends it
                    // under the same name.
                    int af_withdraw_price = eventParam.getInt("af_price");
                    eventValue.put("af_price",af_withdraw_price);
                }
            } catch (JSONException e) {
                Log.d(TAG,"parse eventParam failed!");
                e.printStackTrace();
                return;
            }
        }else{
            Log.d(TAG,"eventName is empty!");
        }

        // logEvent is asynchronous; one of the listener methods below runs later with the result.
        AppsFlyerLib.getInstance().logEvent(Cocos2dxActivity.getContext().getApplicationContext(),
                strEventName,
                eventValue,
                new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG,"onSuccess");
                        // queueEvent defers the native call to the GL thread, so the game code
                        // receives it on its render thread.
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable(){
                            @Override
                            public void run(){
                                OnAppFlyerNotify(eventID,"0",strEventName,strEventParam);
                            }
                        });
                    }

                    @Override
                    public void onError(final int errCode, String errMsg) {
                        Log.d(TAG,"onError");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable(){
                            @Override
                            public void run(){
                                // The numeric SDK error code is passed to native code as a decimal
                                // string, so it never equals the success code only if the SDK
                                // never reports 0.
                                OnAppFlyerNotify(eventID,String.valueOf(errCode),strEventName,strEventParam);
                            }
                        });
                    }
                });
    }
}
